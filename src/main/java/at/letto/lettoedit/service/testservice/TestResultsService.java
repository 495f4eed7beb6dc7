/*
 * Builds the result table for one test: the test content, its attempts, the class's students, the
 * stored answer details and the grading schema are loaded, then merged into per-group lists of
 * attempts whose detail cells line up with the group's header columns. The main loader calls
 * getTestNote for each attempt, loadHeader for the columns, addGruppenInfo to add student-group
 * names and apply the class's group filter, and mapTo to turn each answer detail into a cell.
 * Details with no stored answer JSON get their latest answer loaded, and that answer is saved
 * back. The static collator is shared by all calls, and its strength is set on every call before
 * names are sorted.
 */
package at.letto.lettoedit.service.testservice;

import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.beurteilung.StudentGroupDto;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.beuteilungsschema.NoteAndSymbol;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.edit.FeedbackVersuch;
import at.letto.edit.dto.testresult.DetailResultlDto;
import at.letto.edit.dto.testresult.FrageResultDto;
import at.letto.edit.dto.testresult.HeaderResultsDto;
import at.letto.edit.dto.testresult.TestGruppeResultsDto;
import at.letto.edit.dto.testresult.TestResultsDto;
import at.letto.edit.dto.testresult.VersuchResultDto;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.LehrerKlasseService;
import at.letto.lettoedit.service.beurteilung.BeurteilungService;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.JSON;
import at.letto.tools.rest.DtoAndMsg;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestResultsService {

    @Autowired TestsService testsService;
    @Autowired BeurteilungService beurteilungService;

    /**
     * Supplies the data-service client, the image-service URLs and the project path that mapTo
     * uses.
     */
    @Autowired
    MicroServiceConfiguration microServiceConfiguration;

    @Autowired LehrerKlasseService lkService;

    // collator für deutsches Alphabet
    private static Collator collator = Collator.getInstance( Locale.GERMAN );

    /**
     * Parses request values and delegates. The keys idTest, allStudents, inputTable and
     * showNoGroups must all be present: a missing key makes equals fail with a
     * NullPointerException, and a non-numeric idTest throws NumberFormatException. Only the exact
     * text "true" sets a flag.
     */
    public TestResultsDto loadTestResults(Map<String,String> vals, LettoToken token) {
        int idTest = Integer.parseInt(vals.get("idTest"));
        boolean allStudents = vals.get("allStudents").equals("true");
        boolean inputTable = vals.get("inputTable").equals("true");
        boolean showNoGroups = vals.get("showNoGroups").equals("true");
        return loadTestResults(idTest, allStudents, inputTable, showNoGroups, token);
    }

    public TestResultsDto loadTestResults(int idTest, boolean allStudents, boolean inputTable, boolean showNoGroups, LettoToken token) {

        // Test laden
        TestInhaltDto t = testsService.loadTestInhaltFromDatabase(idTest, token);
        // finde IdLk
        TestEigenschaftsDto test = t.getTestEigenschaften();
        // A test with no idLk of its own but with a class grading gets its idLk resolved and
        // written back into the test properties, so the later call to addGruppenInfo with
        // t.getTestEigenschaften().getIdLk() uses the resolved value.
        int idLk = test.getIdLk();
        if (idLk <= 0 && test.getIdKlassenbeurteilung() > 0) {
            idLk = beurteilungService.findIdLk(test.getIdKlassenbeurteilung(), token);
            test.setIdLk(idLk);
        }

        // Beurteilungschema holen
        BeurteilungsconfigDTO schema = beurteilungService.getSchema(idLk, token);

        // Details heraufladen aus db
        List<TestVersuchDto> versuche = DtoAndMsg.get(data(token).tests.loadTestVersucheSimple(idTest));
        // Prozent is stored as a fraction, e.g. 15 of 20 points gives 0.75, while getTestNote
        // works with 75.0. Any exception here, such as null points being unboxed, leaves Prozent
        // at 0.
        versuche.forEach( v->{
            try {
                if (v.getPunkteSoll() <= 0) v.setProzent(0.0);
                else v.setProzent(v.getPunkteIst() / v.getPunkteSoll());
                v.setNoteAndSymbol(getTestNote(v, t.getTestEigenschaften(), schema, token));
            } catch (Exception e) {
                v.setProzent(0.0);
            }
        });



        // wenn Heftübung bei den Studenten nur studenten anzeigen die auch im Test vertreten sind
        // bei Test über Klassengruppe alle Studenten anzeigen
        List<StudentDto> students = DtoAndMsg.get(data(token).beurteilung.loadStudents(idLk));
        // Keeps only attempts whose user is among the class's students and copies each into a
        // result row with an empty detail vector. The student list is scanned for every attempt.
        List<VersuchResultDto> vers = versuche
             .stream()
             .filter(v-> students.stream().anyMatch(s-> s.getId()==v.getIdUser()))
             .map( v-> {
                 Optional<StudentDto> s = students.stream().filter(st-> st.getId()==v.getIdUser()).findFirst();
                 if (s.isPresent())
                     return new VersuchResultDto(v.getId(), v.getIdLk(), v.getIdUser(), v.getIdTestGruppe(), v.getFullname(), v.getSokratesId(), "",
                        v.getSchuelergruppe(), v.isFinished(), v.getPunkteIst(), v.getPunkteSoll(), v.getProzent(), v.getNote(),
                        Datum.formatDateTime(v.getStartDatum()), Datum.formatDateTime(v.getStopDatum()), v.isFocusLost(), v.isFocusLostCleared(),
                        v.getFocusLostProtokoll(), v.getIndexStartQuestion(), v.getReihenfolge(), new Vector<>(), v.getLastSelection()
                 );
                return null;
             })
             .filter(v->v!=null)
             .collect(Collectors.toList());

        // TestDetails Laden
        List<TestDetailDto> tds = DtoAndMsg.get(data(token).td.loadTestDetailsByTestId(idTest));

        // wenn die Submission fehlt aus irgendeinem Grund die TestAntwort laden
        tds.stream().filter(td->!Cmd.isEmpty(td.getTestAntwortJson()))
            .forEach(td->td.getTestAntwort());
        // Collects the ids of details whose answer JSON is empty, so that their latest answers are
        // fetched in one request.
        Set<Integer> idsMissingAnswers = tds.stream().filter(td->Cmd.isEmpty(td.getTestAntwortJson())).map(TestDetailDto::getId).collect(Collectors.toSet());
        List<TestAntwortDto> answers = DtoAndMsg.get(data(token).td.loadLastTestAnswers(idsMissingAnswers));
        // Zurückgeben in tds
        System.out.println(answers.size()+" Testantworten geladen");
        // toMap throws IllegalStateException if two details share an id.
        Map<Integer,TestDetailDto> tdMapId = tds.stream().collect(Collectors.toMap(TestDetailDto::getId, td->td));
        // Each fetched answer is attached to its detail, serialized to JSON and saved via
        // saveTestDetailAnswer, so that later loads find it stored. Null answers, and answers for
        // detail ids not in this test, are skipped.
        for (TestAntwortDto answer : answers) {
            if (answer!=null) {
                TestDetailDto td = tdMapId.get(answer.getIdDetail());
                if (td != null) {
                    td.setTestAntwort(answer);
                    String jsonAnswer = JSON.objToJson(answer);
                    jsonAnswer = jsonAnswer.replaceAll("'", "\\'");
                    td.setTestAntwortJson(jsonAnswer);
                    DtoAndMsg.check(data(token).td.saveTestDetailAnswer(td.getId(), jsonAnswer));
                }
            }
        }


        // Header Laden
        List<TestGruppeResultsDto> gruppenListe = loadHeader(t,showNoGroups);

        // Map mit den Gruppen aus teststruktur erstellen mit Gruppenname
        Map<Integer,TestGruppeResultsDto> mapGroupById = gruppenListe.stream().collect(Collectors.toMap(TestGruppeResultsDto::getIdGruppe, g->g));

        // In Gruppenvektor die Versuche einfügen (nur ausgefüllte Versuche)
        // Test für jeden berechtigten anzeigen
        for (VersuchResultDto v : vers) {
            // Attempts whose group id is not a group of this test are kept in vers but belong to
            // no group list.
            if (mapGroupById.containsKey(v.getIdGruppe()))
                mapGroupById.get(v.getIdGruppe()).getVersuche().add(v);
        }

        // leere ergebnisse zum löschen von resultaten
        TestGruppeResultsDto firstGroup = gruppenListe.get(0);
        // Adds a placeholder row to the first group for each class student with no attempt at all,
        // so the table shows everyone.
        if (allStudents && allStudents && firstGroup !=null) {
            // Test für jeden berechtigten anzeigen
            List<VersuchResultDto> leereVersuche =  students.stream()
                // wenn student nicht in versuchen
                .filter(s-> versuche.stream().noneMatch(v->v.getIdUser()==s.getId()))
                // map Versuch auf Schüler
                .map(s->{
                    VersuchResultDto v = new VersuchResultDto();
                    v.setIdUser(s.getId());
                    v.setFullname(s.getFullName2());
                    v.setSokratesId(s.getSokratesID());
                    // For the input table, the placeholder gets one blank detail per header column
                    // that has questions, built from that column's first question. Columns without
                    // questions add no entry.
                    if (inputTable) {
                        // leere Liste von Details
                        v.setDetails(firstGroup
                            .getHeader()
                            .stream()
                            .filter( h -> h.getFragen()!=null && h.getFragen().size()>0)
                            .map( h -> {
                                FrageResultDto tf = h.getFragen().get(0);
                                return new DetailResultlDto(0, 0, tf.getIdFrage(), h.getIdGruppeFragen(), "", 0.0, 0, tf.getFragenName(), "", new Vector<>(), new Vector<>(), new Vector<>(), v.getFullname());
                            })
                             // Details einbauen
                             .collect(Collectors.toList())
                        );
                    }
                    return v;
                 })
                .collect(Collectors.toList());
            // in Gruppenliste speichern
            firstGroup.getVersuche().addAll(leereVersuche);
            // in versuchsliste einfügen
            vers.addAll(leereVersuche);
            System.out.println(leereVersuche.size() + " Leere Versuche angelegt");
        }

        // Gruppeninformation ergänzen
        boolean gruppenInfo = addGruppenInfo(t.getTestEigenschaften().getIdLk(), vers, token);
        // der Schülergruppenfilter gilt auch für die Versuche in den Gruppen
        gruppenListe.forEach(g -> g.getVersuche().retainAll(vers));


        // Details einbauen
        System.out.println("Beginn Einbauen der TestDetails in die Testversuche");



        // vorbereiten der leeren Listen
        vers.forEach(v -> {
            // Sizes each attempt's detail list to its group's header, so a column index from
            // findFragenPos addresses a slot directly. Slots are later tested for null to see
            // whether they are free.
            TestGruppeResultsDto gruppe = mapGroupById.get(v.getIdGruppe());
            if (gruppe!=null)
                v.setDetails( testsService.getEmptyList( gruppe.getHeader().size()));
        } );

        // For duplicate ids the first attempt wins. Placeholder rows never get an id set, so they
        // all share the same key and at most one of them enters the map.
        Map<Integer,VersuchResultDto> mapVersuche = vers.stream().collect(Collectors.toMap( VersuchResultDto::getId, v->v, (v1,v2)->v1));

        System.out.println(mapVersuche.size()+"TestVersuchsMap");
        Map<Integer, List<TestDetailDto>> mapIdVersuchToTds = tds.stream().collect(Collectors.groupingBy( d->d.getIdTestVersuch()));
        // sortiere den Vektor nach den Positionen
        mapVersuche.values().forEach( v -> {
            // antwortliste
            List<TestDetailDto> d = mapIdVersuchToTds.get(v.getId());
            // Reorders an attempt's details into the student's order. The Reihenfolge text, e.g.
            // "[2, 0, 1]", is stripped of brackets, split on commas, and each index picks from the
            // unsorted list, so [A,B,C] becomes [C,A,B]. Non-numeric or out-of-range parts are
            // dropped by the empty catch.
            if (d!=null) {
                List<TestDetailDto> sorted = new Vector<>();
                for (String p : v.getReihenfolge().replaceAll("\\[", "").replaceAll("\\]", "").split(",")) {
                    try {
                        int x = Integer.parseInt(p.trim());
                        if (d.get(x) != null) {
                            sorted.add(d.get(x));
                        }
                    } catch (Exception e) {
                    }
                }
                mapIdVersuchToTds.put(v.getId(), sorted);
            }
        });

        tds.forEach( td->{
            if (mapVersuche.containsKey(td.getIdTestVersuch())) {
                VersuchResultDto v = mapVersuche.get(td.getIdTestVersuch());
                TestGruppeResultsDto gruppe = mapGroupById.get(v.getIdGruppe());
                if (gruppe!=null) {
                    // Finds the header column of the answered question; a negative position means
                    // the question has no column, and the detail is not placed. The detail's
                    // 1-based position in the student's order is also recorded, which is 0 when
                    // indexOf finds nothing.
                    int pos = gruppe.findFragenPos(td.getIdTestFrage());
                    // Position der Antwort in der Reihenfolge des Schülers
                    td.setBpNrSchueler(mapIdVersuchToTds.get(v.getId()).indexOf(td)+1);
                    // submission bereits in tds vorhanden !!!

                    if (pos >= 0) {
                        DetailResultlDto tdRes = mapTo(td, token);
                        tdRes.setUser(  v.getFullname() );
                        // Grouped questions can put several answers onto the same column. A taken
                        // slot therefore moves the cell to the next free slot to the right, e.g.
                        // with columns 3 and 4 filled it lands in 5. If no slot is free, the cell
                        // is dropped.
                        if (v.getDetails().get(pos)==null)
                            v.getDetails().set(pos, tdRes);
                        else {
                            // durch gruppierung komme zu mehrfach antworten auf eine Frage
                            // es wird nur nach rechts gespeichert Frage doppelt etc
                            for (;pos<v.getDetails().size();pos++)
                                if (v.getDetails().get(pos)==null) break;
                            if (pos<v.getDetails().size())
                                v.getDetails().set(pos, tdRes);
                        }
                    }
                }
            }
        });
        // Sortiere ergebnisse nach Vor Zuname
        collator.setStrength(Collator.SECONDARY);

        // Sorts each group's rows by full name with the German collator. SECONDARY strength
        // ignores case differences but still orders by accents and umlauts.
        gruppenListe.stream().forEach(
                g -> g.setVersuche(
                    g.getVersuche().stream()
                        .sorted(Comparator.comparing(VersuchResultDto::getFullname, collator))
                        .collect(Collectors.toList())
                )
        );

        return new TestResultsDto( gruppenListe, t.getTestEigenschaften().getName(), gruppenInfo);
    }

    /**
     * ergänzt die Liste von Versuchen um die Gruppeninformation und filtert die Anzahl der Versuche auf die angezeigten Gruppen
     * @param idLk Klasse
     * @param versuche die Liste von Ergebnissen
     * @param token davorheriger Konkrete Login Info
     * @return Flag ob die Gruppen in der LK gespeichert sind
     */
    private boolean addGruppenInfo(int idLk, List<VersuchResultDto> versuche, LettoToken token)  {

        // Beurteilungsschema laden
        BeurteilungsconfigDTO schema = beurteilungService.getSchema(idLk, token);

        // Without a schema, no group names are added and no filter is applied.
        if (schema==null)
            return false;

        // config auslesen
        LehrerKlasseDto lk = lkService.loadLehrerKlasseDto(idLk, token);

        // Example: a config "[groups, grSel:A]" is stripped of its brackets, split on commas and
        // trimmed to ["groups","grSel:A"], which turns group information on and sets the filter to
        // "A". An empty config takes the flag from the schema's grouping setting and sets no
        // filter.
        String lkConf = lk!=null ? lk.getConfig() : "";
        boolean gruppenInfo = false;
        String groupFilter = "";
        if (!Cmd.isEmpty(lkConf)) {
            lkConf = lkConf.replaceAll("^\\[","").replaceAll("\\]$","");
            List<String> showTestModes = Arrays.asList(lkConf.split(",")).stream().map(m -> m.trim()).collect(Collectors.toList());
            gruppenInfo = showTestModes.contains("groups");
            groupFilter = showTestModes.stream().filter( c -> c.startsWith("grSel:")).findFirst().orElse("").replaceAll("grSel:","").trim();
        } else
            gruppenInfo = schema.isGruppierung();

        if (gruppenInfo) {
            // Gruppeninformation
            List<StudentGroupDto> schuelerGruppen = DtoAndMsg.get(data(token).beurteilung.loadStudentGroups(idLk));
            // The merge function keeps the last entry, so a user listed in several groups gets the
            // last group name.
            Map<Integer, StudentGroupDto> mapGruppen = schuelerGruppen == null ? new HashMap<Integer, StudentGroupDto>()
                    : schuelerGruppen.stream().collect(Collectors.toMap(g -> g.getIdUser(), g -> g, (g1,g2)->g2));
            versuche.forEach(v->{
                if (mapGruppen.containsKey(v.getIdUser()))
                    v.setSchuelergruppe(mapGruppen.get(v.getIdUser()).getGruppenName());
            });
        }

        // Schülergruppenfilter für LK einbauen:
        // filter anwenden
        if (!Cmd.isEmpty(groupFilter)) {
            // Removes, from the caller's list, each attempt whose group name is not a prefix of
            // the filter. With filter "A", group "A" stays and group "B" goes. An exception, such
            // as one from a null group name, keeps the attempt.
            Iterator<VersuchResultDto> iter = versuche.iterator();
            while (iter.hasNext()) {
                if (iter.hasNext()) {
                    VersuchResultDto v = iter.next();
                    try {
                        // entferne Versuch wenn groupFilter nicht mit der Schülergruppe beginnt
                        if (!groupFilter.startsWith(v.getSchuelergruppe())) {
                            iter.remove();
                        }
                    } catch (Exception e) {}
                }
            }
        }
        return gruppenInfo;
    }

    /**
     * ergänzt einen Versuch um die Gruppeninformation
     * @param v der Versuch
     * @param idTest die dazugehörige testID
     * @param token davorheriger Konkrete Login Info
     * @return Flag ob die Gruppen in der LK gespeichert sind
     */
    private boolean addGruppenInfo(VersuchResultDto v, int idTest, LettoToken token)  {

        // Test laden
        TestInhaltDto t = testsService.loadTestInhaltFromDatabase(idTest, token);

        // finde IdLk
        TestEigenschaftsDto test = t.getTestEigenschaften();
        int idLk = test.getIdLk();
        if (idLk <= 0 && test.getIdKlassenbeurteilung() > 0) {
            idLk = beurteilungService.findIdLk(test.getIdKlassenbeurteilung(), token);
            test.setIdLk(idLk);
        }

        // Beurteilungsschema laden
        BeurteilungsconfigDTO schema = beurteilungService.getSchema(idLk, token);

        if (schema==null)
            return false;

        // config auslesen
        LehrerKlasseDto lk = lkService.loadLehrerKlasseDto(idLk, token);
        String lkConf = lk!=null ? lk.getConfig() : "";
        boolean showGroups = false;
        if (!Cmd.isEmpty(lkConf)) {
            lkConf = lkConf.replaceAll("^\\[","").replaceAll("\\]$","");
            List<String> showTestModes = Arrays.asList(lkConf.split(",")).stream().map(m -> m.trim()).collect(Collectors.toList());
            showGroups = showTestModes.contains("groups");
        } else
            showGroups = schema.isGruppierung();

        // The returned flag always comes from the schema's grouping setting, while showGroups,
        // which is read from the class config when present, only decides whether this attempt's
        // group name is filled in.
        boolean gruppenInfo = schema.isGruppierung();
        if (showGroups) {
            // Gruppeninformation
            List<StudentGroupDto> schuelerGruppen = DtoAndMsg.get(data(token).beurteilung.loadStudentGroups(idLk));
            Map<Integer, StudentGroupDto> mapGruppen = schuelerGruppen == null ? new HashMap<Integer, StudentGroupDto>()
                                                    : schuelerGruppen.stream().collect(Collectors.toMap(g -> g.getIdUser(), g -> g, (g1,g2)-> g2));
            if (mapGruppen.containsKey(v.getIdUser()))
                v.setSchuelergruppe(mapGruppen.get(v.getIdUser()).getGruppenName());
        }

        return gruppenInfo;
    }

    /**
     * Turns a stored detail into a table cell. It also rewrites the detail's own file list in
     * place to full paths.
     */
    private DetailResultlDto mapTo(TestDetailDto td, LettoToken token) {
        DetailResultlDto res = new DetailResultlDto();
        res.setId(td.getId());
        res.setIdTestVersuch(td.getIdTestVersuch());
        res.setIdTestFrage(td.getIdTestFrage());
        res.setFragenName(td.getFragenname());

        // Feedback Document
        if (!Cmd.isEmpty(td.getFeedbackFilename())) {
            // speichere das Dokument nicht im Testdetail sondern im Ergebnis
            // Setze den filename auf die URL
            res.setFeedbackDocument(microServiceConfiguration.getImageService().getURL(td.getFeedbackFilename()));
        }

        // Project path with a trailing slash, then the school from the token, e.g. "/data" and
        // school "abc" give "/data/abc/".
        String path = completePath(microServiceConfiguration.getPathProjekte())+ token.getSchool()+"/";

        // Files ersetzen dass die Bilder gezeigt werden können
        td.setFiles(td.getFiles().stream().map(f -> {
            // Backslashes become slashes before the prefix is added, so "img\a.png" becomes
            // "/data/abc/img/a.png".
            f = f.replaceAll("\\\\","/");
            return path+f;
        }).collect(Collectors.toList()));

        res.setFiles( td.getFiles() );
        res.setBpNr( td.getBpNrSchueler() );
        res.setColorClass( FeedbackVersuch.getFeedbackColor(td.getTestAntwort()) );
        // Points stay null when the detail has no answer object.
        res.setPoints( td.getTestAntwort()!=null ? td.getTestAntwort().getPoints() : null);
        return res;
    }

    // Macht aus "" -> "/"
    // aus "abc" --> "abc/"
    // aus "abc/" --> "abc/"
    public static String completePath(String pathFromProp) {
        // A null path is treated like an empty one and becomes "/".
        String p = pathFromProp;
        if (p==null) p = "";
        if (!p.endsWith("/")) p = p + "/";
        return p;
    }

    /**
     * Ermittle die Test Note aufgrund des Schemas
     * @param v  Der Versuch
     * @param test der Test zu dem der Versuch gehört
     * @return Note
     */
    public  NoteAndSymbol getTestNote(TestVersuchDto v, TestEigenschaftsDto test, BeurteilungsconfigDTO schema, LettoToken token) {
        NoteAndSymbol symbol = new NoteAndSymbol("","");
        if (v == null) return symbol;
        // Missing points, or a target of -1, give an empty grade. A target of 0 or any other
        // negative value gives the "-- X --" marker.
        if (v.getPunkteIst() == null || v.getPunkteSoll() == null || v.getPunkteSoll() == -1) return symbol;
        if (v.getPunkteSoll() <= 0) return new NoteAndSymbol("-- X --","-- X --");
        double proz;
        try {
            // Percentage on a 0–100 scale, e.g. 15 of 20 points gives 75.0.
            proz = v.getPunkteIst().doubleValue() / v.getPunkteSoll().doubleValue() * 100.0;
        } catch (Exception e) {
            proz = 0;
        }
        try {
            // The grading type is looked up by the test's mode in the class schema, falling back
            // to the default schema. Any failure, such as a null schema or the mode missing from
            // both schemas, yields the "no gradings defined" message instead of a grade.
            BeurteilungsartDTO ba = schema.getBeurteilungsartHash().get(test.getMode());
            if (ba==null) {
                BeurteilungsconfigDTO schDef = beurteilungService.getDefaultSchema(token);
                ba = schDef.getBeurteilungsartHash().get(test.getMode());
            }
            symbol = ba.getNoteAndSymbol(proz);

        } catch (Exception e) {
            symbol = new NoteAndSymbol("Keine Beurteilungen für diesen Test definiert!","Keine Beurteilungen für diesen Test definiert!");
        }
        return symbol;
    }

    /**
     * Creates one result group per test group and numbers its header columns consecutively with i
     * across all areas; the numbering restarts for each test group.
     */
    private List<TestGruppeResultsDto> loadHeader(TestInhaltDto t, boolean showNoGroups) {
        List<TestGruppeResultsDto> gruppen = new Vector<>();
        t.getTestGruppen().forEach( g ->{
            TestGruppeResultsDto gr = new TestGruppeResultsDto();
            gr.setName(g.getGruppenName());
            gr.setIdGruppe(g.getId());
            int i=0;
            int countGroup = 0;
            for ( TestBereichDto b : g.getBereiche()) {
                for (FragenGruppierung fg : b.getGruppierungen()) {
                    // Ungrouped settings (getAnz 0), or any setting when showNoGroups is set, get
                    // one column per question. Otherwise getAnz block columns are added, tagged
                    // with the running group counter and a sub-index from 1 to getAnz. Example:
                    // after three single questions, a grouping with getAnz 2 adds columns 3 and 4
                    // as group 1, items 1 and 2.
                    if (fg.getAnz()==0 || showNoGroups) {
                        // Testsetting für bestimmte Fragen
                        for (TestFrageDto tf : fg.getTestFragen())
                            gr.getHeader().add(new HeaderResultsDto(tf, i++));
                    } else {
                        // gruppierte Fragen
                        countGroup++;
                        // legt die Fragen als Blöcke mit Gruppierung countGruppen
                        for(int j=0; j<fg.getAnz(); j++) {
                            gr.getHeader().add(new HeaderResultsDto(fg,i++,countGroup,j+1));
                        }
                    }
                }
            }
            gruppen.add(gr);
        });
        return gruppen;
    }

    /**
     * Fetches the data-service client for the given token from the configuration on every call.
     */
    public RestLettoDataService data(LettoToken token) { return microServiceConfiguration.getDataService(token); }


}
