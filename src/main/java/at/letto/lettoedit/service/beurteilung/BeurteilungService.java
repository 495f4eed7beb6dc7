/*
 * Builds and edits the grade book of a teaching assignment (Lk): tests, test attempts, individual
 * and class-wide assessments, sub-assessments and final grades for each student. Every remote read
 * or write goes through the data service client that data(token) returns. Grading schemas come
 * from BeurtConfigCache, and the default schema of each school is kept in a map. loadBeurteilungen
 * is the central path: it loads the raw DTOs, links sub-items to their parents, attaches
 * everything to the students, then recomputes sums and sorts. The editing methods (changeBeurt,
 * recalc, saveInKlassenBeurteilung, saveInBeurteilung) change one assessment, push its percentage
 * up to the parent, and then persist it through save.
 */
package at.letto.lettoedit.service.beurteilung;

import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.PairIntString;
import at.letto.data.dto.beurteilung.AlleBeurteilungenDTO;
import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenInfoDTO;
import at.letto.data.dto.beurteilung.KompetenzBeurteilungsDTO;
import at.letto.data.dto.beurteilung.LehrerInfoDTO;
import at.letto.data.dto.beurteilung.NoteDTO;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.beurteilung.StudentGroupDto;
import at.letto.data.dto.beurteilung.SubBeurteilung;
import at.letto.data.dto.beurteilung.TestDTO;
import at.letto.data.dto.beurteilung.TestDtoDateComparator;
import at.letto.data.dto.beurteilung.TestPunkteDTO;
import at.letto.data.dto.beurteilung.TestversuchDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.data.restclient.data.FindBeurteilungsart;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.config.ConfigService;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;
import at.letto.tools.rest.MsgType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

/**
 * Alle Aktionen die im Zusammenhang mit Beurteilungen stehen
 */
@Service
public class BeurteilungService {

    private ConfigService configService;

    /**
     * Supplies the per-token data service client used by every remote call in this class; it is
     * also handed to the schema cache.
     */
    private MicroServiceConfiguration microServiceConfiguration;

    /**
     * Public so callers share the same cached schemas; loadData(id, token) is called here both
     * with schema ids (save, saveIn…) and with Lk ids (getSchema).
     */
    public BeurtConfigCache<BeurteilungsconfigDTO> beurtConfigCache;

    /**
     * Default schema per school name, filled lazily by getDefaultSchema and never removed in this
     * class; a concurrent map because the singleton service bean is used by parallel requests.
     */
    private Map<String, BeurteilungsconfigDTO> defaultSchemas = new ConcurrentHashMap<>();

    public BeurteilungService(ConfigService configService, MicroServiceConfiguration microServiceConfiguration) {
        this.configService = configService;
        this.microServiceConfiguration = microServiceConfiguration;
        beurtConfigCache = new BeurtConfigCache<>(500, microServiceConfiguration);
    }

    /**
     * On the first request for a school the default schema is loaded remotely and stored; later
     * requests for the same school reuse the stored instance.
     */
    public BeurteilungsconfigDTO getDefaultSchema(LettoToken token) {
        if (!defaultSchemas.containsKey(token.getSchool())) {
            defaultSchemas.put(token.getSchool(), DtoAndMsg.get(data(token).beurtConfig.loadDefaultSchema()));
        }
        return defaultSchemas.get(token.getSchool());
    }

    public RestLettoDataService data(LettoToken token) {
        return microServiceConfiguration.getDataService(token);
    }

    /**
     * Looks up the schema through the cache, resolves the assessment type that matches the DTO,
     * and stores its id before saving. If no type matches, it throws MsgException with the message
     * key before anything is sent. The returned DTO is the one the data service saved.
     */
    public BeurteilungDTO save(BeurteilungDTO beurteilungDTO, int idSchema, LettoToken token) {
        BeurteilungsconfigDTO schema = this.beurtConfigCache.loadData(idSchema, token);
        BeurteilungsartDTO baDTO = schema.getBeurteilungsart(beurteilungDTO);
        if (baDTO == null) {
            throw new MsgException("err.beurt.nofound");
        }
        beurteilungDTO.setIdBeurteilungsart(baDTO.getId());
        if (schema != null) beurteilungDTO.mark(schema);
        return DtoAndMsg.get(data(token).beurteilung.saveBeurteilung(beurteilungDTO));
    }

    /**
     * Same type resolution as the single-assessment save, but without calling mark on the DTO
     * before sending it.
     */
    public KlassenBeurteilungDTO save(KlassenBeurteilungDTO kbDTO, int idSchema, LettoToken token) {
        BeurteilungsconfigDTO schema = this.beurtConfigCache.loadData(idSchema, token);
        BeurteilungsartDTO baDTO = schema.getBeurteilungsart(kbDTO);
        if (baDTO == null) {
            throw new MsgException("err.beurt.nofound");
        }
        kbDTO.setIdBeurteilungsart(baDTO.getId());
        return DtoAndMsg.get(data(token).beurteilung.saveKlassenBeurteilung(kbDTO));
    }

    /**
     * prüft ob alle unbedingten Beurteilungen gesetzt wurden
     *
     * @param b
     * @param beurtConf
     */
    public void setMissingBewertung(BeurteilungDTO b, BeurteilungsconfigDTO beurtConf, LettoToken token) {
        // Sets fehlendeUnterbeurteilung or forced from the mandatory sub-assessments. Entries of
        // the type's comma-separated sub definition that start or end with '!' are mandatory and
        // are matched by position to the sub list. Example: with the definition "Theorie!,Praxis",
        // a first sub with note null or with 40% sets fehlend; a first sub with note "*3" sets
        // forced. The first hit ends the check.
        if (b.getSubBeurteilungen().size() > 0) {
            BeurteilungsartDTO ba = FindBeurteilungsart.get(beurtConf, b);
            // A type without a sub definition has nothing mandatory, so the flags stay unchanged.
            if (ba.getSubBeurteilungen() == null || ba.getSubBeurteilungen().isEmpty()) return;
            String subBew[] = ba.getSubBeurteilungen().split(",");
            int i = 0;
            for (String bew : subBew) {
                if (bew.trim().startsWith("!") || bew.trim().endsWith("!")) {
                    // If the student has fewer subs than the definition has entries, the missing
                    // positions are skipped without setting a flag.
                    if (b.getSubBeurteilungen().size() > i) {
                        if (b.getSubBeurteilungen().get(i).getNote() == null) {
                            b.setFehlendeUnterbeurteilung(true);
                            return; // Stop
                        } else {
                            // A note starting with '*' is an override: it returns before the 50%
                            // check, so later mandatory entries are not examined.
                            if (b.getSubBeurteilungen().get(i).getNote().startsWith("*")) {
                                b.setForced(true);
                                return;
                            }
                            if (b.getSubBeurteilungen().get(i).getProzent() < 50.0) {
                                b.setFehlendeUnterbeurteilung(true);
                                return; // Stop
                            }
                        }
                    }
                }
                // i counts definition entries, not only mandatory ones, so it stays aligned with
                // the sub list index.
                i++;
            }
        }
    }

    /**
     * Beurteilungen des Studenten nachrechnen
     *
     * @param b
     * @param conf
     */
    public BeurteilungDTO recalc(BeurteilungDTO b, BeurteilungsconfigDTO conf) {
        // Weighted mean of the sub percentages. Subs whose note is null, empty or starts with '*'
        // add neither weight nor value. Example: 80% with weight 1 and 50% with weight 2 give (80
        // + 100) / 3 = 60, so the note becomes the type's symbol for 60 and the input becomes
        // "60.0%".
        double sum = 0;
        double anz = 0;
        for (BeurteilungDTO sub : b.getSubBeurteilungen()) {
            String note = sub.getNote();
            if (note != null && !note.startsWith("*") && !note.isEmpty()) {
                anz += sub.getGewicht();
                sum += sub.getProzent() * sub.getGewicht();
            }
        }
        if (anz > 0) {
            b.setProzent(sum / anz);
            // Beurteilungsart suchen
            BeurteilungsartDTO ba = FindBeurteilungsart.get(conf, b);
            b.setNote(ba.getSymbol(b.getProzent()));
            b.setInput(String.format("%2.1f", b.getProzent()) + "%");
        } else {
            // Subs exist but none counts: the note is cleared and the percentage set to -1, which
            // later code (for example the >= 0.0 check in loadBeurteilungen) treats as not
            // computable. Without any subs, b is returned unchanged.
            if (b.getSubBeurteilungen().size() > 0) {
                b.setNote("");
                b.setProzent(-1.0);
            }
        }
        return b;
    }

    /**
     * Grade input: optional '+', a digit from 1 to 5, optionally followed by a bare '-' or by '-
     * digit'; for example "2", "+3", "2-" and "2-3" all match.
     */
    private static Pattern inpNote = Pattern.compile("^\\+?[1-5]((\\s*\\-\\s*[1-5])|(\\s*\\-))?$");
    /**
     * Percentage input: an unsigned number with optional decimals and an optional trailing '%',
     * for example "75" or "62.5%"; group 1 holds the number.
     */
    private static Pattern inpProzent = Pattern.compile("^((\\d+)(\\.\\d+)?)%?$");

    /**
     * validiert den Input
     */
    public String validate(String inp, BeurteilungsartDTO ba) {
        // Decimal commas become dots so that "62,5" matches the percentage pattern. Null counts as
        // empty. The method returns "" for valid input and a German message otherwise.
        inp = inp == null ? "" : inp.replaceAll(",", ".");
        BeurteilungsconfigDTO beurtConf = ba.getBeurteilungsConfig();
        Matcher m = inpNote.matcher(inp);
        if (m.matches()) {
            // Input in grade form is valid only if the assessment type can turn it into a
            // percentage.
            Double p = ba.getProz(inp);
            return p == null ? "Diese Noteneingabe konnte nicht korrekt aufgelöst werden!" : "";
        } else {
            m = inpProzent.matcher(inp);
            // Input in percentage form is valid only if the type has a symbol for that value.
            if (m.matches()) {
                Double proz = Double.parseDouble(m.group(1));
                String symb = ba.getSymbol(proz);
                return symb.equals("") ? "Für diese Prozenteingabe konnte keine Note gefunden werden!" : "";
            } else {
                // Empty input (clear the entry) and input starting with '*' (override) are
                // accepted without conversion.
                if (inp == null || inp.isEmpty()) return "";
                if (inp.startsWith("*")) return "";
                return "Falsche Noten- oder Prozenteingabe";
            }
        }
    }

    /**
     * Eingabe analysieren und gegebenenfalls ausrechnen
     *
     * @param b
     * @param inp
     * @param ba
     */
    public ObjAndMsg<BeurteilungDTO> changeBeurt(BeurteilungDTO b, String inp, BeurteilungsartDTO ba) {
        inp = inp == null ? "" : inp.replaceAll(",", ".");
        if (ba == null) {
            System.out.println("Error NullPointer");
        }
        BeurteilungsconfigDTO beurtConf = ba.getBeurteilungsConfig();
        // The grade path is tried first through getProz. Any input the type resolves counts as a
        // grade here, not only input matching inpNote.
        Double p = ba.getProz(inp);
        if (p != null) {
            b.setNote(inp);
            b.setProzent(p);
            // For a sub-assessment the parent is recomputed and returned in place of b, so the
            // caller gets the updated aggregate. The same holds for every success branch below.
            if (b.getParent() != null) {
                this.recalc(b.getParent(), beurtConf);
                return new ObjAndMsg<BeurteilungDTO>(b.getParent(), "", MsgType.OK);
            }
            return new ObjAndMsg<BeurteilungDTO>(b, "", MsgType.OK);
        } else {
            Matcher m = inpProzent.matcher(inp);
            if (m.matches()) {
                // Percentage path: the stored note is the symbol derived from the percentage, for
                // example "75" becomes the symbol for 75.0. If the type has no symbol, an error is
                // returned and b is not changed.
                Double proz = Double.parseDouble(m.group(1));
                String symb = ba.getSymbol(proz);
                if (symb.equals("")) {
                    return new ObjAndMsg<BeurteilungDTO>(null, "Für diese Prozenteingabe konnte keine Note gefunden werden!", MsgType.ERROR);
                }
                b.setNote(symb);
                b.setProzent(proz);
                if (b.getParent() != null) {
                    this.recalc(b.getParent(), beurtConf);
                    return new ObjAndMsg<BeurteilungDTO>(b.getParent(), "", MsgType.OK);
                }
                return new ObjAndMsg<BeurteilungDTO>(b, "", MsgType.OK);
            } else {
                if (inp == null || inp.isEmpty()) {
                    // A cleared entry keeps note null, so recalc leaves it out of the parent's
                    // weighted mean.
                    b.setNote(null);
                    b.setProzent(0.0);
                    if (b.getParent() != null) {
                        this.recalc(b.getParent(), beurtConf);
                        return new ObjAndMsg<BeurteilungDTO>(b.getParent(), "", MsgType.OK);
                    }
                    return new ObjAndMsg<BeurteilungDTO>(b, "", MsgType.OK);
                }
                if (inp.startsWith("*")) {
                    // An override is stored as the plain "*"; recalc skips notes starting with
                    // '*', so it adds no weight to the parent.
                    b.setNote("*");
                    b.setProzent(0.0);
                    if (b.getParent() != null) {
                        this.recalc(b.getParent(), beurtConf);
                        return new ObjAndMsg<BeurteilungDTO>(b.getParent(), "", MsgType.OK);
                    }
                    return new ObjAndMsg<BeurteilungDTO>(b, "", MsgType.OK);
                }
                // Any other input is rejected with a null object and b stays unchanged.
                return new ObjAndMsg<BeurteilungDTO>(null, "Falsche Noten- oder Prozenteingabe", MsgType.ERROR);
            }
        }
    }


    /**
     * READ: Schema, KlassenInfo, alleBeurteilungen
     *
     * @param dto
     * @param token
     * @return
     */
    public AlleBeurteilungenDTO loadBeurteilungenAll(HashMap<String, String> dto, LettoToken token) {
        // Request parameters arrive as strings. A missing idLk raises NumberFormatException, and a
        // missing or unknown sem fails in Semestrierung.valueOf. global is true only for the exact
        // string "true".
        int idLk = Integer.parseInt(dto.get("idLk"));
        boolean global = "true".equals(dto.get("global"));
        Semestrierung sem = Semestrierung.valueOf(dto.get("sem"));
        String anzeigeConf = dto.get("anzeigeConf");

        // The schema cache is keyed with the Lk id here.
        BeurteilungsconfigDTO schema = getSchema(idLk, token);
        KlassenInfoDTO klassenInfo = findKlassenInfo(idLk, token);
        AlleBeurteilungenDTO alleBeurteilungen = loadBeurteilungen(idLk, global, sem, anzeigeConf, schema, klassenInfo, token);
        return alleBeurteilungen;
    }

    /**
     * Beurteilungen eines einzelnen Studenten
     *
     * @param dto
     * @param token
     * @return
     */
    public StudentDto loadBeurteilungenStudent(HashMap<String, String> dto, LettoToken token) {
        // The whole class is loaded and its sums recomputed, then one student is picked. The
        // result is null if the user is not in the student map, which includes the case where the
        // group filter removed the user.
        int idUser = Integer.parseInt(dto.get("idUser"));
        AlleBeurteilungenDTO alleBeurteilungen = loadBeurteilungenAll(dto, token);
        alleBeurteilungen.recalcSum();
        return alleBeurteilungen.getStudentsHash().get(idUser);
    }

    // READ: Schema, KlassenInfo
    public AlleBeurteilungenDTO loadBeurteilungen(int idLk, boolean global, Semestrierung sem, String anzeigeConf, BeurteilungsconfigDTO schema, LettoToken token) {
        // Convenience overload that loads the class info itself before delegating.
        KlassenInfoDTO klassenInfo = findKlassenInfo(idLk, token);
        return loadBeurteilungen(idLk, global, sem, anzeigeConf, schema, klassenInfo, token);
    }

    /**
     * Alle Beurteilungen eines Lehrauftrags (LK) laden
     *
     * @param idLk
     * @param global
     * @param sem
     * @param anzeigeConf
     * @param schema
     * @param klassenInfo
     * @param token
     * @return
     */
    public AlleBeurteilungenDTO loadBeurteilungen(int idLk, boolean global, Semestrierung sem, String anzeigeConf, BeurteilungsconfigDTO schema, KlassenInfoDTO klassenInfo, LettoToken token) {
        // Config-Einstellungen
        String lkConf = DtoAndMsg.get(data(token).beurteilung.loadLehrerKlasseConfig(idLk));
        // A configuration stored for the Lk wins over the passed display configuration whenever it
        // is non-empty.
        anzeigeConf = Cmd.isEmpty(lkConf) ? anzeigeConf : lkConf;
        // AlleBeurteilungen anlegen
        AlleBeurteilungenDTO alleBeurteilungen = new AlleBeurteilungenDTO(klassenInfo, global, sem, schema, anzeigeConf);
        // Lehrer ID
        Integer lehrerId = DtoAndMsg.get(data(token).beurteilung.loadLehrerID(idLk));
        alleBeurteilungen.setSchema(schema);
        // TESTS
        // Nur Tests im angegeben Zeitraum
        Map<Integer, String> testPathes = getFolders(idLk, klassenInfo.getSemester(), sem, global, token);
        final Semestrierung finalSem = sem;
        // Tests of the result folders, keyed by test id. Only tests whose date fits the class
        // semester window for sem are kept, in the order the server returned them. No remote call
        // is made when there are no folders.
        Map<Integer, TestDTO> testMap =
                testPathes.isEmpty() ? new HashMap<>() :
                        DtoAndMsg.get(data(token).beurteilung.loadTestsByAct(testPathes.keySet())).stream()
                                .filter(t -> klassenInfo.fitsDate(t.getDatum(), finalSem))
                                .collect(LinkedHashMap::new, (map, t) -> map.put(t.getIdTest(), t), Map::putAll);
        // Fehlende Beurteilungsarten der Tests global nachladen
        Set<String> testarten = testMap.values().stream().map(t -> t.getBeurteilungsart()).collect(Collectors.toSet());
        // Assessment types used by tests but missing from the schema are loaded globally and added
        // to both the schema's hash and its list. This changes the passed schema object itself.
        testarten.removeAll(schema.getBeurteilungsartHash().keySet());
        testarten.forEach(ta -> {
            BeurteilungsartDTO x = DtoAndMsg.get(data(token).beurtConfig.loadGlobalBeurteilungsart(ta));
            if (x != null) {
                schema.getBeurteilungsartHash().put(ta, x);
                if (!schema.getBeurteilungsarten().contains(x)) {
                    schema.getBeurteilungsarten().add(x);
                }
            }
        });
        // Map mit allen Tests, die keine Haupttests sind fuellen
        Map<Integer, Integer> mainTests = new HashMap<>();
        // Tests sharing an idGruppe form a group whose first test id is the main test; every other
        // member maps to it. Example: group [12, 15, 17] gives 15→12 and 17→12. Single-test groups
        // add no entry.
        testMap.values().stream()
                .collect(Collectors.groupingBy(TestDTO::getIdGruppe, Collectors.mapping(TestDTO::getIdTest, Collectors.toList())))
                .values().stream()
                .filter(l -> l.size() > 1)
                .forEach(g -> {
                    int mainTest = g.get(0);
                    for (int j = 1; j < g.size(); j++) mainTests.put(g.get(j), mainTest);
                });
        // Maximale Punkte in Test speichern
        if (!testPathes.isEmpty()) {
            // Maximum points per test, set only on tests that survived the date filter. An entry
            // with a question group counts points × questions in the group, any other entry counts
            // its sumPoints. Example: 2 points × 3 questions plus one plain entry of 4 gives 10.
            Map<Integer, List<TestPunkteDTO>> mapTestPoints =
                    DtoAndMsg.get(data(token).beurteilung.loadTestPoints(testPathes.keySet())).stream()
                            .collect(Collectors.groupingBy(TestPunkteDTO::getIdTest));
            mapTestPoints.keySet().forEach(id -> {
                if (testMap.containsKey(id)) {
                    double points = mapTestPoints.get(id).stream()
                            .collect(Collectors.summingDouble(dto -> dto.getIdFragengruppe() > 0 ? dto.getPoints() * dto.getAnzFragenInGruppe() : dto.getSumPoints()));
                    testMap.get(id).setPunkteSoll(points);
                }
            });
        }
        // TEST VERSUCHE
        List<TestversuchDTO> testversuche = testPathes.isEmpty() ? new ArrayList<>() : DtoAndMsg.get(data(token).beurteilung.loadTestVersuche(testPathes.keySet()));
        // Idlk in testversuch aus Test holen
        testversuche.stream()
                .filter(v -> testMap.containsKey(v.getIdTest()))
                .forEach(v -> v.setIdLk(testMap.get(v.getIdTest()).getIdLk()));
        // STUDENTEN und GRUPPEN
        List<StudentDto> students = DtoAndMsg.get(data(token).beurteilung.loadStudents(idLk));
        String grSel = alleBeurteilungen.getGroupSelection();
        // Unfiltered student map; toMap throws IllegalStateException if the same student id
        // appears twice.
        Map<Integer, StudentDto> studentHashTemp = students.stream().collect(Collectors.toMap(s1 -> s1.getId(), s1 -> s1));
        List<StudentGroupDto> groupDtos = DtoAndMsg.get(data(token).beurteilung.loadStudentGroups(idLk));
        // User Gruppen setzen und Filter
        groupDtos.forEach(g -> {
            // Group name and id are written onto the student; a student with several group rows
            // keeps the last one.
            if (studentHashTemp.containsKey(g.getIdUser())) {
                StudentDto student = studentHashTemp.get(g.getIdUser());
                student.setGruppenName(g.getGruppenName());
                student.setGruppenId(g.getId());
            }
        });
        // '*' in the group selection becomes the regex '.*', so "A*" matches "A1" and "AB". Other
        // characters are used as regex as they stand.
        String finalGrSel = grSel.replace("*", ".*");
        // Students are filtered only when the display configuration contains "groups" and a
        // selection is set; students without a group are then dropped.
        Map<Integer, StudentDto> studentHash = alleBeurteilungen.getAnzeigeConfig().contains("groups") && !Cmd.isEmpty(grSel) ?
                students.stream().filter(u -> !Cmd.isEmpty(u.getGruppenName()) && u.getGruppenName().matches(finalGrSel)).collect(Collectors.toMap(s1 -> s1.getId(), s1 -> s1))
                : studentHashTemp;
        // Zuordnung der Testversuche zu den Usern
        testversuche.forEach(v -> {
            // Attempts of students outside the (possibly filtered) map are ignored. Attempts on
            // group members are booked under the main test id, so with several attempts of one
            // user in one group the last one processed replaces the earlier ones.
            if (studentHash.get(v.getIdUser()) != null) {
                StudentDto s1 = studentHash.get(v.getIdUser());
                if (mainTests.containsKey(v.getIdTest())) v.setIdMainTest(mainTests.get(v.getIdTest()));
                else v.setIdMainTest(v.getIdTest());
                TestDTO t = testMap.get(v.getIdMainTest());
                if (t != null) {
                    v.setTest(t);
                }
                // The grade is computed after the test is attached, because the attempt may need
                // the test data, such as the maximum points.
                v.setNote(v.getNoteTestVersuch(schema));
                s1.getTestErgebnisse().put(v.getIdMainTest(), v);
            }
        });
        testMap.values().forEach(t -> t.setParentFolder(testPathes.get(t.getIdTest())));
        // The display configuration is a list such as "[Test, Schularbeit, FolderSort]". Brackets
        // are stripped and the entries trimmed, giving both assessment type names to show and mode
        // flags like FolderSort.
        String anz = anzeigeConf;
        if (anz == null) anz = "";
        anz = anz.replaceAll("^\\[", "").replaceAll("\\]$", "");
        List<String> showTestModes = Arrays.asList(anz.split(",")).stream().map(m -> m.trim()).collect(Collectors.toList());
        // Kategorisierung (LISTE, nach Art oder nach Folder)
        Function<TestDTO, String> collectFunction =
                showTestModes.contains("FolderSort") ? TestDTO::getParentFolder : TestDTO::getBeurteilungsart;
        // Shown are tests whose type appears in the mode list, and only main tests. They are
        // sorted by date and grouped by parent folder in FolderSort mode, otherwise by assessment
        // type; each group keeps the date order.
        Map<String, List<TestDTO>> angezeigteTests = testMap.values().stream()
                .filter(t -> showTestModes.contains(t.getBeurteilungsart()))
                .filter(t -> !mainTests.containsKey(t.getIdTest()))// nur Haupttests anzeigen
                .sorted(new TestDtoDateComparator())
                .collect(Collectors.groupingBy(collectFunction));
        // Name fuer Foldernamen
        if (showTestModes.contains("FolderSort")) {
            // In FolderSort mode the groups are reordered to follow the activity order of the Lk.
            // Each key is shortened to its last path segment, so "Kurs/Tests/SA1" becomes "SA1".
            Map<String, List<TestDTO>> sortedTests = new LinkedHashMap<>();
            Map<String, List<TestDTO>> finalAngezeigteTests = angezeigteTests;
            DtoAndMsg.get(data(token).beurteilung.loadActivitiesInKlasse(idLk)).forEach(o1 -> {
                List<TestDTO> x = finalAngezeigteTests.remove(o1);
                if (x != null && x.size() > 0) sortedTests.put(o1.replaceAll(".*\\/([^\\/]*$)", "$1"), x);
            });
            // Folder groups that match no activity are merged into one group named "main", placed
            // last.
            if (angezeigteTests.size() > 0)
                sortedTests.put("main", angezeigteTests.values().stream().
                        flatMap(Collection::stream).
                        collect(Collectors.toList()));
            angezeigteTests = sortedTests;
        }
        alleBeurteilungen.setTests(angezeigteTests);
        // The modes offered for selection are the distinct assessment types of all tests loaded
        // for the period, including sub-tests and tests not shown.
        alleBeurteilungen.setTestModes(testMap.values().stream().map(t -> t.getBeurteilungsart()).collect(Collectors.toSet()).stream().collect(Collectors.toList()));
        // Beurteilungen
        List<BeurteilungDTO> beurteilungen =
                global ?
                        DtoAndMsg.get(data(token).beurteilung.loadGlobalByLK(idLk)) :
                        DtoAndMsg.get(data(token).beurteilung.loadByLK(idLk));
        // Prozente, wenn eingabe nicht gerechnet wurde
        beurteilungen.stream()
                .filter(b -> b.getProzent() == null)
                .forEach(b -> {
                    // Assessments without a stored percentage are recomputed from their raw input.
                    // Parents are linked only further down, so changeBeurt works on b itself here;
                    // only note and percentage are copied back, and only when the input parsed.
                    if (schema != null) b.mark(schema);
                    BeurteilungsartDTO ba = schema.getBeurteilungsart(b);
                    if (ba != null) {
                        ObjAndMsg<BeurteilungDTO> ret = changeBeurt(b, b.getInput(), ba);
                        if (ret.isOk()) {
                            b.setNote(ret.object.getNote());
                            b.setProzent(ret.object.getProzent());
                        }
                    }
                });
        // SubBeurteilungen dazuhaengen;
        Map<Integer, BeurteilungDTO> ids = beurteilungen.stream().collect(Collectors.toMap(b -> b.getId(), b -> b));
        // Sub-assessments are loaded for all top-level ids and linked both ways; a sub whose
        // parent is not in the map is dropped.
        List<BeurteilungDTO> subBeurteilungen = DtoAndMsg.get(data(token).beurteilung.loadSubBeurteilungen(ids.keySet()));
        subBeurteilungen.stream()
                .forEach(b -> {
                    if (ids.get(b.getIdParent()) != null) {
                        BeurteilungDTO parent = ids.get(b.getIdParent());
                        parent.getSubBeurteilungen().add(b);
                        b.setParent(parent);
                    }
                });
        // Must run after the subs are linked, since marking works on the complete assessment.
        setBeurteilungsMarkierungen(schema, ids);
        // FremdBeurteilungen
        DtoAndMsg.get(data(token).beurteilung.loadFremdLehrer(ids.keySet())).forEach(b -> {
            if (ids.containsKey(b.getIdBeurteilung())) {
                // Shown as "Nachname Vorname" of the teacher who entered the assessment.
                ids.get(b.getIdBeurteilung()).setFremdLehrer(b.getNachname() + " " + b.getVorname());
                ids.get(b.getIdBeurteilung()).setIdFremdLehrer(b.getIdUser());
            }
        });
        // Kompetenzen setzen der Einzelbeurteilungen/ Klassenbeurteilungen
        Map<Integer, List<KompetenzBeurteilungsDTO>> kompetenzen = DtoAndMsg.get(data(token).beurteilung.loadKompetenzen(ids.keySet())).stream()
                .collect(Collectors.groupingBy(k -> k.getIdBeurteilung(), Collectors.mapping(k -> k, Collectors.toList())));
        // Competencies are grouped by assessment id; groups for unknown ids are ignored.
        kompetenzen.keySet().forEach(k -> {
            if (ids.containsKey(k)) {
                ids.get(k).setKompetenzen(kompetenzen.get(k));
            }
        });
        // KlassenBeurteilungen einlesen
        List<KlassenBeurteilungDTO> kbs =
                global ?
                        DtoAndMsg.get(data(token).beurteilung.loadGlobalKlassenBeurteilungen(idLk)) :
                        DtoAndMsg.get(data(token).beurteilung.loadKlassenBeurteilungen(idLk));
        // Class-wide assessments by id; sub class assessments are linked to their parent only when
        // such parents exist.
        Map<Integer, KlassenBeurteilungDTO> klassenbeurteilungsMap = kbs.stream().collect(Collectors.toMap(s1 -> s1.getId(), s1 -> s1));
        if (klassenbeurteilungsMap.keySet().size() > 0) {
            DtoAndMsg.get(data(token).beurteilung.loadSubKlassenBeurteilungen(klassenbeurteilungsMap.keySet())).forEach(sub -> {
                KlassenBeurteilungDTO par = klassenbeurteilungsMap.get(sub.getIdParent());
                if (par != null) {
                    sub.setParent(par);
                    par.getSubKlassenbeurteilungen().add(sub);
                }
            });
        }
        // Studenten markieren
        int maxAnzBeurt = 0;
        for (BeurteilungDTO b : beurteilungen) {
            if (studentHash.get(b.getIdUser()) != null) {
                StudentDto s = studentHash.get(b.getIdUser());
                boolean dateOK = klassenInfo.fitsDate(b.getDatum(), sem);
                b.setDateOK(dateOK);
                // Members of a class-wide assessment are attached regardless of date and take the
                // class assessment's weight. Individual assessments are attached only when their
                // date fits the period, with weight 1.
                if (b.getIdKlassenbeurteilung() > 0) {
                    KlassenBeurteilungDTO kb = klassenbeurteilungsMap.get(b.getIdKlassenbeurteilung());
                    b.setKlassenbeurteilung(kb);

                    // If the class assessment's type has changed, the member takes it over and its
                    // note is redrawn from the stored percentage; -1 (not computable) and null are
                    // left as they are.
                    if (kb != null && !b.getBeurteilungsart().equals(kb.getBeurteilungsart())) {
                        b.setBeurteilungsart(kb.getBeurteilungsart());
                        b.setBezeichnerBeurteilungsart(kb.getBezeichnerBeurteilungsart());
                        // Neu Drucken
                        if (b.getProzent() != null && b.getProzent() >= 0.0) {
                            BeurteilungsartDTO ba = schema.getBeurteilungsart(b);
                            b.setNote(ba.getSymbol(b.getProzent()));
                        }
                    }
                    // Zu Klassenbeurteilung hinzufuegen
                    if (kb != null) {
                        b.setGewicht(kb.getGewichtung());
                        s.getKlassenBeurteilungen().put(kb.getId(), b);
                        kb.getBeurteilungen().add(b);
                    }
                } else if (dateOK) {
                    b.setGewicht(1.0);
                    s.getIndivBeurteilungen().add(b);
                    // Tracks the largest number of individual assessments of one student, which
                    // sets the number of individual columns (at least 3).
                    if (maxAnzBeurt < s.getIndivBeurteilungen().size())
                        maxAnzBeurt = s.getIndivBeurteilungen().size();
                }

            }
        }
        // Noten
        List<NoteDTO> noten = DtoAndMsg.get(data(token).beurteilung.loadNoten(idLk));
        // Grades of the winter semester go to noteWS; every other semester value goes to noteSS.
        noten.forEach(n -> {
            if (studentHash.containsKey(n.getIdUser())) {
                StudentDto s = studentHash.get(n.getIdUser());
                if (n.getSemestrierung() == Semestrierung.Wintersemester) s.setNoteWS(n);
                else s.setNoteSS(n);
            }
        });
        // Note Berechnen
        if (schema.isCalcNote()) {
            List<?> list = schema.getBeurteilungsarten().stream()
                    .map(ba -> ba.getBeurtGruppe()).collect(Collectors.toSet())
                    .stream().collect(Collectors.toList());
        }
        List<Integer> testIds = testPathes.keySet().stream().collect(Collectors.toList());
        // Students and class assessments are stored on the result before the class assessment list
        // is built and the sums are recomputed.
        alleBeurteilungen.setStudentsHash(studentHash);
        alleBeurteilungen.setKlassenBeurteilungen(klassenbeurteilungsMap);
        alleBeurteilungen.loadKlassenBeurteilungsList();
        alleBeurteilungen.setIndividalSpalten(maxAnzBeurt < 3 ? 3 : maxAnzBeurt);
        if (schema.isCalcNote()) {
            alleBeurteilungen.recalcSum();
        }
        // The per-teacher sum columns are built only in the global view and only when the schema
        // enables teacher sums.
        if (global && schema.isSummeLehrer()) {
            calcSummenModus(alleBeurteilungen);
        }
        // Student Sortieren
        if (schema.isGruppierung()) {
            // Students are ordered by group when the schema asks for grouping, otherwise by name.
            alleBeurteilungen.sortByGroup();
        } else {
            alleBeurteilungen.sortByName();
        }
        return alleBeurteilungen;
    }


    /**
     * set Lk Gewicht
     *
     * @param idLk
     */
    public void changeLehrerGewicht(int idLk, double gewicht, AlleBeurteilungenDTO alleBeurteilungen, LettoToken token) {
        // The new weight is sent to the data service first; the local weighting and the sums are
        // updated afterwards.
        DtoAndMsg.check(data(token).beurteilung.changeLehrerKlasseGewicht(idLk, gewicht));
        alleBeurteilungen.defineGewichtungLehrer(idLk, gewicht);
        alleBeurteilungen.recalcSum();
    }

    /**
     * set Kb Gewicht
     *
     * @param kb
     */
    public void changeKlassenbeurteilungsGewicht(KlassenBeurteilungDTO kb, AlleBeurteilungenDTO alleBeurteilungen, boolean recalc, LettoToken token) {
        // The weight is persisted and the class assessment registered with the grade book; recalc
        // lets callers defer the sum recalculation when changing several weights.
        DtoAndMsg.check(data(token).beurteilung.changeKlassenbeurteilungsGewicht(kb.getId(), kb.getGewichtung()));
        kb.setGewichtung(kb.getGewichtung());
        alleBeurteilungen.addKlassenbeurteilung(kb);
        if (recalc) alleBeurteilungen.recalcSum();
        // A "Summe" class assessment is one built by calcSummenModus, whose id and idLk are the
        // teacher's Lk, so its weight is also stored as that Lk's teacher weight.
        if (kb.getBeurteilungsart().equals("Summe")) {
            this.changeLehrerGewicht(kb.getIdLk(), kb.getGewichtung(), alleBeurteilungen, token);
        }
    }

    public String setUserGruppe(StudentDto student, int idLk, String gruppe, LettoToken token) {
        // Returns "" once the data service has accepted the group change.
        DtoAndMsg.check(data(token).beurteilung.setUserGruppe(student, idLk, gruppe));
        return "";
    }


    private void setBeurteilungsMarkierungen(BeurteilungsconfigDTO schema, Map<Integer, BeurteilungDTO> ids) {
        // Maps each assessment type name whose sub definition contains '!' to its mandatory sub
        // names, then marks every loaded assessment with that map.
        Map<String, List<String>> x = schema.getBeurteilungsartHash().values().stream()
                .filter(b -> b.getSubBeurteilungen() != null && b.getSubBeurteilungen().contains("!"))
                .collect(Collectors.toMap(
                        b -> b.getName(),
                        b -> erzwungeneBeurteilung(b.getSubBeurteilungen())));
        ids.values().forEach(b -> {
            b.mark(x);
        });
    }

    private static List<String> erzwungeneBeurteilung(String subDefinition) {
        // Keeps the entries containing '!', removes '!' and '*', then strips trailing digits and
        // spaces. Example: "Theorie!2,Praxis 1,*Labor!" gives ["Theorie", "Labor"].
        return Stream.of(subDefinition.split(",")).filter(s -> s.contains("!"))
                .map(s -> s.replaceAll("[!\\*]", "")
                        .replaceAll("\\d*\\s*$", "")).collect(Collectors.toList());
    }


    /**
     * Beurteilungs Schema laden
     *
     * @param idLk
     */
    public BeurteilungsconfigDTO getSchema(int idLk, LettoToken token) {
        // The Lk id is the cache key, so each Lk resolves to its own schema entry.
        return beurtConfigCache.loadData(idLk, token);
    }

    /**
     * Note zu Prozent
     *
     * @param proz
     * @param beurteilungsart
     * @param schema
     */
    public String getNote(double proz, String beurteilungsart, BeurteilungsconfigDTO schema) {
        // Any failure, such as an unknown type or no grade for the percentage, yields the
        // placeholder "---XXX---" instead of an exception.
        try {
            BeurteilungsartDTO x = schema.getBeurteilungsartHash().get(beurteilungsart);
            return x.getBewertung(proz).getSymbol();
        } catch (Exception e) {
            return "---XXX---";
        }
    }

    /**
     * Klasse ->Tests -> ErgebnisPfade
     *
     * @param idLk
     * @param d
     * @param sem
     * @param global
     */
    public Map<Integer, String> getFolders(int idLk, Date d, Semestrierung sem, boolean global, LettoToken token) {
        List<PairIntString> x;
        // The query depends on the view and the semester: winter and summer queries use the date
        // d, every other semester value loads all tests of the Lk, globally or for this Lk only.
        if (global) {
            switch (sem) {
                case Wintersemester:
                    x = DtoAndMsg.get(data(token).beurteilung.loadTestsGlobalFullPathWinterSemester(idLk, d));
                    break;
                case Sommersemester:
                    x = DtoAndMsg.get(data(token).beurteilung.loadTestsGlobalFullPathSommerSemester(idLk, d));
                    break;
                default:
                    x = DtoAndMsg.get(data(token).beurteilung.loadTestsGlobalWithFullPath(idLk));
                    break;
            }

        } else {
            switch (sem) {
                case Wintersemester:
                    x = DtoAndMsg.get(data(token).beurteilung.loadTestsFullPathWinterSemester(idLk, d));
                    break;
                case Sommersemester:
                    x = DtoAndMsg.get(data(token).beurteilung.loadTestsFullPathSommerSemester(idLk, d));
                    break;
                default:
                    x = DtoAndMsg.get(data(token).beurteilung.loadTestsWithFullPath(idLk));
                    break;
            }
        }
        // Maps each test id to its folder, the full path without its last segment:
        // "Mathe/Tests/SA1" gives "Mathe/Tests". A path without '/' is kept whole and null becomes
        // "". Duplicate test ids make toMap throw.
        Map<Integer, String> tests =
                x.stream().collect(Collectors.toMap(PairIntString::getVal1, p -> {
                    String path = p.getVal2();
                    if (path != null && path.contains("/")) {
                        return path.replaceAll("/[^/]*$", "");
                    } else {
                        return path != null ? path : "";
                    }
                }));
        return tests;
    }

    /**
     * KlassenAnzeigeAll laden
     *
     * @param idLk
     */
    public KlassenInfoDTO findKlassenInfo(int idLk, LettoToken token) {
        // Klasseninfo laden
        KlassenInfoDTO ki = DtoAndMsg.get(data(token).beurteilung.loadKlassenInfo(idLk));
        // Returns null when the Lk has no class info; the teacher lists are loaded only when it
        // exists.
        if (ki == null) return null;
        // LehrerInfo laden
        List<LehrerInfoDTO> l = DtoAndMsg.get(data(token).beurteilung.loadLehrerInKlasse(idLk));
        // The teachers get the colour class names col0, col1, … in the order they were loaded.
        for (int i = 0; i < l.size(); i++) {
            l.get(i).setColorClass("col" + i);
        }
        ki.setUnterrichtendeLehrer(l);
        ki.setFremdLehrer(DtoAndMsg.get(data(token).beurteilung.loadFremdLehrerInKlasse(idLk)));
        return ki;
    }


    /**
     * Klassenbeurteilung lesen
     *
     * @param id
     * @param schema
     */
    public KlassenBeurteilungDTO findKlassenBeurteilung(int id, BeurteilungsconfigDTO schema, LettoToken token) {
        // The loaded class assessment gets the assessment type object from the schema attached.
        KlassenBeurteilungDTO kb = DtoAndMsg.get(data(token).beurteilung.loadKlassenbeurteilung(id));
        BeurteilungsartDTO ba = schema.getBeurteilungsart(kb);
        kb.setBeurteilungsart(ba);
        return kb;
    }

    /**
     * Darf der Lehrer die Beurteilung bearbeiten?
     *
     * @param idLehrer
     * @return
     */
    public boolean checkRights(BeurteilungDTO b, int idKlassenlehrer, int idLehrer) {
        // The class teacher may edit everything, and a null assessment (not yet created) is
        // editable. Otherwise only the teacher stored as its foreign teacher may edit it; for
        // example, with class teacher 7 and foreign teacher 9, teacher 9 may and teacher 5 may
        // not.
        if (idLehrer == idKlassenlehrer) return true;
        if (b == null) return true;
        if (b.getIdFremdLehrer() == idLehrer) return true;
        return false;
    }

    /**
     * Kann die Klassenbeurteilung gelöscht werden?
     *
     * @param idLehrer
     * @return
     */
    public String checkRightsDelete(KlassenBeurteilungDTO kb, int idKlassenlehrer, int idLehrer) {
        // "" means deletion is allowed; any other result is the message to show. A teacher other
        // than the class teacher must have created the class assessment, and every assessment in
        // it must pass checkRights for that teacher.
        if (idLehrer == idKlassenlehrer) return "";
        if (kb == null) return "Klassenbeuteilung leer!";
        if (kb.getIdFremdlehrer() != idLehrer) {
            return "Sie dürfen diese Klassenweise Beurteilung nicht löschen: Sie wurde vom Hauptverantwortlichen Lehrer angelegt";
        }
        if (kb.getBeurteilungen().stream()
                .anyMatch(b1 -> !this.checkRights(b1, idKlassenlehrer, idLehrer))) {
            return "Sie dürfen diese Klassenweise Beurteilung nicht löschen, weil es Beurteilungen vom Hauptverantwortlichen Lehrer gibt.";
        }
        return "";
    }

    /**
     * löscht einen Onlinetest
     *
     * @param kb
     */
    public KlassenBeurteilungDTO delOnlineTest(KlassenBeurteilungDTO kb, BeurteilungsconfigDTO schema, LettoToken token) {
        // Deletion is done by the data service; the returned DTO is its answer.
        return DtoAndMsg.get(data(token).beurteilung.delOnlineTest(kb));
    }

    public NoteDTO saveNote(NoteDTO n, LettoToken token) {
        return DtoAndMsg.get(data(token).beurteilung.saveNote(n));
    }

    public void delKlassenBeurteilung(KlassenBeurteilungDTO kb, LettoToken token) {
        DtoAndMsg.check(data(token).beurteilung.delKlassenBeurteilung(kb.getId()));
    }

    public void delBeurteilung(BeurteilungDTO b, LettoToken token) {
        DtoAndMsg.get(data(token).beurteilung.delBeurteilung(b.getId()));
    }

    public void delBeurteilungenTestversuch(int idTest, LettoToken token) {
        DtoAndMsg.check(data(token).beurteilung.delBeurteilungenTestversuch(idTest));
    }

    /**
     * Im konkreten Fall die Semestrierung umrechnen auf das aktuelle Semester oder Schuljahr
     *
     * @param sem
     * @param klassenInfoDTO
     * @return
     */
    public static Semestrierung adaptSemestrierung(Semestrierung sem, KlassenInfoDTO klassenInfoDTO) {
        // Turns a configured semester mode into a concrete period. Non-semestered and alternating
        // modes become the whole year. A value not covered by the switch returns null.
        switch (sem) {
            case Wintersemester:
                return Semestrierung.Wintersemester;
            case Sommersemester:
                return Semestrierung.Sommersemester;
            case GanzesJahr:
                return Semestrierung.GanzesJahr;
            case NichtSemestriert:
                return Semestrierung.GanzesJahr;
            case AktuellesSemester:
                if (klassenInfoDTO.getSemestrierung() == Semestrierung.NichtSemestriert) return Semestrierung.GanzesJahr;
                // The current semester is summer once today is after the class info's semester
                // date, otherwise winter; classes that are not semestered use the whole year.
                return (new Date()).after(klassenInfoDTO.getSemester()) ? Semestrierung.Sommersemester : Semestrierung.Wintersemester;
            case wechselnd:
                return Semestrierung.GanzesJahr;
        }
        return null;
    }

    /**
     * Up to two decimals without trailing zeros, for example 73.456 gives "73.46" and 80.0 gives
     * "80".
     */
    private static DecimalFormat dec = new DecimalFormat("#.##");

    /**
     * Deaktivert den Summemodus
     *
     * @param alleBeurteilungen
     */
    public void deactivateSummenModus(AlleBeurteilungenDTO alleBeurteilungen) {
        // Rebuilds the class assessment list from the loaded data, which replaces the synthetic
        // sum columns of calcSummenModus.
        alleBeurteilungen.loadKlassenBeurteilungsList();
        alleBeurteilungen.setSummeGlobal(false);
    }

    /**
     * setzt den Modus auf Summenmodus (Summe ueber die globalen Beurteilungen)
     * aller Lehrer unterrichten eine Klasse
     *
     * @param alleBeurteilungen
     */
    public void calcSummenModus(AlleBeurteilungenDTO alleBeurteilungen) {
        // Adds one synthetic "Summe" class assessment per teaching teacher, with id and idLk set
        // to that teacher's Lk, named "∑ <teacher>" plus "-<subject>" if a subject is given. These
        // replace the class assessment list of the grade book.
        KlassenInfoDTO klassenInfo = alleBeurteilungen.getKlassenInfoDTO();
        // Klasseninfodto fuer summenlehereinrichten
        List<KlassenBeurteilungDTO> kbList = new Vector<>();
        klassenInfo.getUnterrichtendeLehrer().forEach(l -> {
            KlassenBeurteilungDTO kb = new KlassenBeurteilungDTO();
            kb.setIdLk(l.getIdLk());
            kb.setId(l.getIdLk());
            String name = "∑ " + l.getLehrer();
            if (!Cmd.isEmpty(l.getFachbez())) name += "-" + l.getFachbez();
            kb.setName(name);
            kb.setGewichtung(l.getGewichtung());
            kb.setBeurteilungsart("Summe");
            alleBeurteilungen.getStudentsHash().values().forEach(s -> {
                BeurteilungDTO b = new BeurteilungDTO();
                // The per-teacher result is a fraction, so it is scaled to percent: 0.734 gives
                // 73.4 and the note "73.4%".
                b.setProzent(s.getErgebnisseNachLehrern().get(l.getIdLk()).getProzent() * 100);
                b.setIdUser(s.getId());
                b.setIdLk(l.getIdLk());
                b.setNote(dec.format(b.getProzent()) + "%");
                b.setId(1);
                b.setDateOK(true);
                b.setFehlendeUnterbeurteilung(false);
                kb.getBeurteilungen().add(b);
                b.setKlassenbeurteilung(kb);
                b.setIdKlassenbeurteilung(kb.getId());
                // Stored under the teacher's Lk id, which is also the synthetic class assessment's
                // id.
                s.getKlassenBeurteilungen().put(kb.getId(), b);
            });
            kbList.add(kb);
        });
        alleBeurteilungen.setKbList(kbList);
        alleBeurteilungen.setSummeGlobal(true);
    }

    /**
     * Erstellt eine neue Klassenbeurteilung
     * @param kb
     * @param idUser
     * @param b
     * @param schema
     * @return
     */
    public static BeurteilungDTO createKlassenbeurteilung(KlassenBeurteilungDTO kb, int idUser, BeurteilungDTO b, BeurteilungsconfigDTO schema) {
        // Makes sure b has one sub per entry of the type's sub definition, where ';' and ',' both
        // separate entries. Existing subs are reused by position and new ones appended with a link
        // to b. Each sub gets the type, a caption "name (factor)" and the factor as weight.
        BeurteilungsartDTO ba = schema.getBeurteilungsart(kb);
        if (b == null) {
            b = new BeurteilungDTO();
        }
        b.setIdKlassenbeurteilung(kb.getId());
        b.setIdLk(kb.getIdLk());
        b.setIdUser(idUser);
        b.setDatum(new Date());
        b.setBeurteilungsart(ba);
        int anzSub = 0;
        if (!ba.getSubBeurteilungen().isEmpty()) {
            int i = 0;
            String subText = ba.getSubBeurteilungen().replaceAll(";", ",").trim();
            String det[] = subText.split(",");
            anzSub = det.length;
            BeurteilungDTO subBeurt;
            for (String sub : det) {
                SubBeurteilung s1 = new SubBeurteilung(sub);
                if (b.getSubBeurteilungen().size() > i) subBeurt = b.getSubBeurteilungen().get(i);
                else {
                    subBeurt = new BeurteilungDTO();
                    subBeurt.setIdKlassenbeurteilung(0);
                    subBeurt.setParent(b);
                    b.getSubBeurteilungen().add(subBeurt);
                }
                subBeurt.setBeurteilungsart(ba);
                subBeurt.setFragetext(String.format("%s (%2.1f)", s1.getName(), s1.getFaktor()));
                subBeurt.setGewicht(s1.getFaktor());
                try {
                    // The activity is copied from the sub class assessment at the same position;
                    // if there is none, the exception is swallowed and the activity stays as it
                    // was.
                    subBeurt.setIdActivity(kb.getSubKlassenbeurteilungen().get(i).getIdActivity());
                    subBeurt.setActivityName(kb.getSubKlassenbeurteilungen().get(i).getActivityName());
                } catch (Exception e) {
                }
                i++;
            }
        }
        // Subs beyond the definition's count are removed only if they have no note; graded surplus
        // subs are kept. With an empty definition (anzSub = 0) every sub without a note is
        // removed.
        Iterator<BeurteilungDTO> iter = b.getSubBeurteilungen().iterator();
        int i = 0;
        while (iter.hasNext()) {
            BeurteilungDTO s1 = iter.next();
            if (i >= anzSub && (s1.getNote() == null || s1.getNote().isEmpty()))
                iter.remove();
            i++;
        }
        // Kompetenzen
        b.getKompetenzen().clear();
        // The competency list is rebuilt from scratch and holds one link at most, added only when
        // the class assessment names a competency.
        if (kb.getIdKompetenz() > 0) {
            KompetenzBeurteilungsDTO link = new KompetenzBeurteilungsDTO(b.getId(), kb.getIdKompetenz(), kb.getKompetenzen(), kb.getLevel());
            b.getKompetenzen().add(link);
        }
        return b;
    }

    /**
     * Lesen der Id des Lehrauftrags
     *
     * @param idKlassenbeurteilung
     */
    public int findIdLk(int idKlassenbeurteilung, LettoToken token) {
        // The Lk is taken from the top-level class assessment that loadParentKlassenbeurteilung
        // returns.
        KlassenBeurteilungDTO kb = DtoAndMsg.get(data(token).beurteilung.loadParentKlassenbeurteilung(idKlassenbeurteilung));
        return kb.getIdLk();
    }

    /**
     * Lesen der Id des Lehrauftrags
     * @param idBeurteilung
     * @return
     */
    public int findIdLkForBeurt(int idBeurteilung, LettoToken token) {
        Integer ret = DtoAndMsg.get(data(token).beurteilung.loadIdLkBeurteilung(idBeurteilung));
        // 0 stands for "no Lk found".
        return ret != null ? ret : 0;
    }

    /**
     * Eintrag in die Klassenbeurteilung
     *
     * @param note
     * @param proz
     * @param idUser
     * @param idKlassenbeurteilung
     */
    public String saveInKlassenBeurteilung(String note, double proz, int idUser, int idKlassenbeurteilung, int idSchema, LettoToken token) {
        // Uebergeordnete Klassenbeurteilung laden
        KlassenBeurteilungDTO parent = DtoAndMsg.get(data(token).beurteilung.loadParentKlassenbeurteilung(idKlassenbeurteilung));
        // parent is the top-level class assessment; idKlassenbeurteilung may be that assessment
        // itself or one of its subs.
        if (parent == null) {
            throw new MsgException("Zugehörige Klassenbeurteilung wurde nicht gefunden");
        }
        // pos is the index of the target among the parent's sub class assessments, and -1 when the
        // target is the parent itself or is not among them.
        int pos = -1;
        if (parent.getId() != idKlassenbeurteilung) {
            int i = 0;
            for (KlassenBeurteilungDTO sub : parent.getSubKlassenbeurteilungen()) {
                if (sub.getId() == idKlassenbeurteilung) {
                    pos = i;
                    break;
                }
                i++;
            }
        }

        // Beurteilung des Users zur Klassenbeurteilung laden
        BeurteilungDTO b = DtoAndMsg.get(data(token).beurteilung.loadBeurteilungFromKlassenbeurteilungAndUser(parent.getId(), idUser));
        // If the stored assessment is a sub, work continues on its parent, because subs are
        // rebuilt and recomputed from the parent.
        if (b != null && b.getParent() != null) b = b.getParent();

        // Create Beurteilung wenn nicht vorhanden
        b = createKlassenbeurteilung(parent, idUser, b, this.getSchema(idSchema, token));

        // Einfügen und ausrechnen der Beurteilung
        BeurteilungDTO change = pos >= 0 ? b.getSubBeurteilungen().get(pos) : b;
        if (change != null) {
            change.setInput("---");
            change.setNote(note);
            change.setProzent(proz * 100);
        }
        BeurteilungsconfigDTO schema = beurtConfigCache.loadData(idSchema, token);
        // The parent is recomputed from its subs before saving, so a new sub value changes the
        // parent's note and percentage.
        b = recalc(b, schema);
        save(b, schema.getId(), token);
        return "";
    }



    /**
     * Eintrag einer Noteneingabe in der Beurteilung
     *
     * @param note
     * @param proz
     * @param idUser
     * @param idBeurteilung
     */
    public String saveInBeurteilung(String note, double proz, int idUser, int idBeurteilung, int idSchema, LettoToken token) {
        // Beurteilung laden
        BeurteilungDTO b = DtoAndMsg.get(data(token).beurteilung.loadBeurteilung(idBeurteilung));
        if (b == null) {
            throw new MsgException("Zugehörige Beurteilung wurde nicht gefunden");
        }

        // Einfügen und ausrechnen der Beurteilung
        if (b != null) {
            // The value is written like an external entry, proz 0.85 becoming 85.
            b.setInput("---");
            b.setNote(note);
            b.setProzent(proz * 100);
        }
        BeurteilungsconfigDTO schema = beurtConfigCache.loadData(idSchema, token);
        // If b has sub-assessments, recalc replaces the note and percentage just written with
        // their weighted mean, or with "" and -1 if none counts; the written values persist only
        // when b has no subs.
        b = recalc(b, schema);
        save(b, schema.getId(), token);
        return "";
    }

    public List<Integer> loadLkIdsWithBeurteilungen(int idSj, int idStudent, LettoToken token) {
        return DtoAndMsg.get(data(token).beurteilung.loadLkIdsWithBeurteilungen(idSj, idStudent));
    }

    public String updateConfig(String config, int idLk, LettoToken token) {
        // Stores the display configuration of the Lk, which loadBeurteilungen then prefers over
        // the passed one; returns "" once accepted.
        DtoAndMsg.check(data(token).beurteilung.changeConfig(config, idLk));
        return "";
    }


}
