// Stand-in for the data service's assessment (Beurteilung) REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.PairIntString;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.FremdBeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenInfoDTO;
import at.letto.data.dto.beurteilung.KompetenzBeurteilungsDTO;
import at.letto.data.dto.beurteilung.LehrerInfoDTO;
import at.letto.data.dto.beurteilung.NoteDTO;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.beurteilung.StudentGroupDto;
import at.letto.data.dto.beurteilung.TestDTO;
import at.letto.data.dto.beurteilung.TestPunkteDTO;
import at.letto.data.dto.beurteilung.TestversuchDTO;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.user.UserDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.data.restclient.SchoolWorld;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.rest.DtoAndMsg;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.Stream;

import static at.letto.data.restclient.SchoolWorld.copy;
import static at.letto.data.restclient.SchoolWorld.err;
import static at.letto.data.restclient.SchoolWorld.nextId;
import static at.letto.data.restclient.SchoolWorld.ok;

public class RestBeurteilung {

    private final RestLettoDataService parent;

    public RestBeurteilung(RestLettoDataService parent) {
        this.parent = parent;
    }

    /** speichert die Beurteilung mit ihren Unterbeurteilungen (diese ersetzen die gespeicherten) */
    public DtoAndMsg<BeurteilungDTO> saveBeurteilung(BeurteilungDTO b) {
        return ok(store(b, b.getIdParent()));
    }

    /** speichert die Klassenbeurteilung mit ihren Unter-Klassenbeurteilungen (diese ersetzen die gespeicherten) */
    public DtoAndMsg<KlassenBeurteilungDTO> saveKlassenBeurteilung(KlassenBeurteilungDTO kb) {
        return ok(store(kb, kb.getIdParent()));
    }

    public DtoAndMsg<String> loadLehrerKlasseConfig(int idLk) {
        LehrerKlasseDto lk = lk(idLk);
        return lk == null ? err("err.lk.notFound") : ok(lk.getConfig());
    }

    public DtoAndMsg<String> changeConfig(String config, int idLk) {
        LehrerKlasseDto lk = lk(idLk);
        if (lk == null) return err("err.lk.notFound");
        lk.setConfig(config);
        return ok("");
    }

    public DtoAndMsg<Integer> loadLehrerID(int idLk) {
        LehrerKlasseDto lk = lk(idLk);
        return lk == null ? err("err.lk.notFound") : ok(lk.getIdLehrer());
    }

    public DtoAndMsg<List<TestDTO>> loadTestsByAct(Set<Integer> idTests) {
        return ok(new Vector<>(tests(t -> idTests.contains(t.getIdTest())).map(t -> {
            TestDTO dto = new TestDTO();
            dto.setIdTest(t.getIdTest());
            dto.setIdGruppe(idGruppe(t));
            dto.setIdLk(t.getTestEigenschaften().getIdLk());
            dto.setDatum(t.getTestEigenschaften().getTestStart());
            dto.setBeurteilungsart(t.getTestEigenschaften().getMode());
            return dto;
        }).toList()));
    }

    /** Punkte der Tests aus ihrer ersten Testgruppe: je Fragengruppierung eine Zeile, die ungruppierten Fragen als Summe */
    public DtoAndMsg<List<TestPunkteDTO>> loadTestPoints(Set<Integer> idTests) {
        List<TestPunkteDTO> erg = new Vector<>();
        tests(t -> idTests.contains(t.getIdTest()) && !t.getTestGruppen().isEmpty()).forEach(t ->
                t.getTestGruppen().getFirst().getBereiche().stream().flatMap(b -> b.getGruppierungen().stream()).forEach(fg -> {
                    TestPunkteDTO p = new TestPunkteDTO();
                    p.setIdTest(t.getIdTest());
                    p.setIdFragengruppe(fg.getIdGruppierung());
                    p.setPoints(punkteJeFrage(fg));
                    p.setAnzFragenInGruppe(fg.getAnz());
                    p.setSumPoints(fg.getTestFragen().stream().mapToDouble(TestFrageDto::getPoints).sum());
                    erg.add(p);
                }));
        return ok(erg);
    }

    /** die abgeschlossenen Versuche der Tests */
    public DtoAndMsg<List<TestversuchDTO>> loadTestVersuche(Set<Integer> idTests) {
        return ok(new Vector<>(world().testVersuche.stream()
                .filter(v -> idTests.contains(v.getIdTest()) && v.isFinished())
                .map(v -> {
                    TestversuchDTO dto = new TestversuchDTO();
                    dto.setIdTest(v.getIdTest());
                    dto.setIdUser(v.getIdUser());
                    dto.setPunkteIst(v.getPunkteIst());
                    dto.setPunkteSoll(v.getPunkteSoll());
                    return dto;
                }).toList()));
    }

    public DtoAndMsg<List<StudentDto>> loadStudents(int idLk) {
        KlasseDto k = klasse(idLk);
        if (k == null) return err("err.lk.notFound");
        return ok(new Vector<>(k.getIdStudents().stream().map(this::user).filter(u -> u != null).map(u -> {
            StudentDto s = new StudentDto();
            s.setId(u.getId());
            s.setFullName2(name(u));
            return s;
        }).toList()));
    }

    public DtoAndMsg<List<StudentGroupDto>> loadStudentGroups(int idLk) {
        return ok(copy(world().schuelerGruppen.stream().filter(g -> g.getIdLk() == idLk).toList()));
    }

    /** setzt die Gruppe des Schülers in der Lehrer-Klasse, eine leere Gruppe entfernt ihn aus seiner Gruppe */
    public DtoAndMsg<String> setUserGruppe(StudentDto student, int idLk, String gruppe) {
        if (lk(idLk) == null) return err("err.lk.notFound");
        world().schuelerGruppen.removeIf(g -> g.getIdLk() == idLk && g.getIdUser() == student.getId());
        if (gruppe != null && !gruppe.isBlank()) {
            StudentGroupDto g = new StudentGroupDto();
            g.setId(nextId(world().schuelerGruppen, StudentGroupDto::getId));
            g.setIdUser(student.getId());
            g.setIdLk(idLk);
            g.setGruppenName(gruppe.trim());
            world().schuelerGruppen.add(g);
        }
        return ok("");
    }

    /** die Ordner der Lehrer-Klasse: ihre Aktivitäten */
    public DtoAndMsg<List<String>> loadActivitiesInKlasse(int idLk) {
        return ok(new Vector<>(world().activities.stream().filter(a -> a.getIdLk() == idLk).map(ActivityDto::getName).toList()));
    }

    public DtoAndMsg<List<BeurteilungDTO>> loadByLK(int idLk) {
        return ok(copy(world().beurteilungen.stream().filter(b -> b.getIdParent() == 0 && b.getIdLk() == idLk).toList()));
    }

    /** die Beurteilungen aller Lehrer-Klassen der Klasse */
    public DtoAndMsg<List<BeurteilungDTO>> loadGlobalByLK(int idLk) {
        List<Integer> lks = lksDerKlasse(idLk);
        return ok(copy(world().beurteilungen.stream().filter(b -> b.getIdParent() == 0 && lks.contains(b.getIdLk())).toList()));
    }

    public DtoAndMsg<List<BeurteilungDTO>> loadSubBeurteilungen(Set<Integer> idsBeurteilungen) {
        return ok(copy(world().beurteilungen.stream().filter(b -> idsBeurteilungen.contains(b.getIdParent())).toList()));
    }

    /** die Beurteilungen, die ein anderer Lehrer als der der Lehrer-Klasse vergeben hat */
    public DtoAndMsg<List<FremdBeurteilungDTO>> loadFremdLehrer(Set<Integer> idsBeurteilungen) {
        return ok(new Vector<>(world().beurteilungen.stream()
                .filter(b -> idsBeurteilungen.contains(b.getId()) && user(b.getIdFremdLehrer()) != null)
                .map(b -> {
                    UserDto u = user(b.getIdFremdLehrer());
                    FremdBeurteilungDTO f = new FremdBeurteilungDTO();
                    f.setIdBeurteilung(b.getId());
                    f.setIdUser(u.getId());
                    f.setVorname(u.getVorname());
                    f.setNachname(u.getNachname());
                    return f;
                }).toList()));
    }

    public DtoAndMsg<List<KompetenzBeurteilungsDTO>> loadKompetenzen(Set<Integer> idsBeurteilungen) {
        return ok(copy(world().beurteilungen.stream().filter(b -> idsBeurteilungen.contains(b.getId()))
                .flatMap(b -> b.getKompetenzen().stream()).toList()));
    }

    public DtoAndMsg<List<KlassenBeurteilungDTO>> loadKlassenBeurteilungen(int idLk) {
        return ok(copy(world().klassenBeurteilungen.stream().filter(kb -> kb.getIdParent() == 0 && kb.getIdLk() == idLk).toList()));
    }

    /** die Klassenbeurteilungen aller Lehrer-Klassen der Klasse */
    public DtoAndMsg<List<KlassenBeurteilungDTO>> loadGlobalKlassenBeurteilungen(int idLk) {
        List<Integer> lks = lksDerKlasse(idLk);
        return ok(copy(world().klassenBeurteilungen.stream().filter(kb -> kb.getIdParent() == 0 && lks.contains(kb.getIdLk())).toList()));
    }

    public DtoAndMsg<List<KlassenBeurteilungDTO>> loadSubKlassenBeurteilungen(Set<Integer> idsKlassenbeurteilungen) {
        return ok(copy(world().klassenBeurteilungen.stream().filter(kb -> idsKlassenbeurteilungen.contains(kb.getIdParent())).toList()));
    }

    public DtoAndMsg<List<NoteDTO>> loadNoten(int idLk) {
        return ok(copy(world().noten.stream().filter(n -> n.getIdLk() == idLk).toList()));
    }

    /** speichert die Note; ohne Id ersetzt sie die Note des Schülers im selben Semester der Lehrer-Klasse */
    public DtoAndMsg<NoteDTO> saveNote(NoteDTO n) {
        NoteDTO row = copy(n);
        if (row.getId() == 0) {
            row.setId(world().noten.stream()
                    .filter(x -> x.getIdUser() == n.getIdUser() && x.getIdLk() == n.getIdLk() && x.getSemestrierung() == n.getSemestrierung())
                    .mapToInt(NoteDTO::getId).findFirst().orElse(nextId(world().noten, NoteDTO::getId)));
        }
        world().noten.removeIf(x -> x.getId() == row.getId());
        world().noten.add(row);
        return ok(copy(row));
    }

    public DtoAndMsg<String> changeLehrerKlasseGewicht(int idLk, double gewicht) {
        LehrerKlasseDto lk = lk(idLk);
        if (lk == null) return err("err.lk.notFound");
        lk.setGewichtung(gewicht);
        return ok("");
    }

    public DtoAndMsg<String> changeKlassenbeurteilungsGewicht(int idKlassenbeurteilung, double gewichtung) {
        KlassenBeurteilungDTO kb = kb(idKlassenbeurteilung);
        if (kb == null) return err("err.beurt.nofound");
        kb.setGewichtung(gewichtung);
        return ok("");
    }

    /** die Tests der Lehrer-Klasse mit ihrem Pfad "Aktivität/Test" */
    public DtoAndMsg<List<PairIntString>> loadTestsWithFullPath(int idLk) {
        return pfade(List.of(idLk), d -> true);
    }

    /** @param semester der Beginn des Sommersemesters */
    public DtoAndMsg<List<PairIntString>> loadTestsFullPathWinterSemester(int idLk, Date semester) {
        return pfade(List.of(idLk), d -> d == null || semester == null || d.before(semester));
    }

    public DtoAndMsg<List<PairIntString>> loadTestsFullPathSommerSemester(int idLk, Date semester) {
        return pfade(List.of(idLk), d -> d == null || semester == null || !d.before(semester));
    }

    /** die Tests aller Lehrer-Klassen der Klasse */
    public DtoAndMsg<List<PairIntString>> loadTestsGlobalWithFullPath(int idLk) {
        return pfade(lksDerKlasse(idLk), d -> true);
    }

    public DtoAndMsg<List<PairIntString>> loadTestsGlobalFullPathWinterSemester(int idLk, Date semester) {
        return pfade(lksDerKlasse(idLk), d -> d == null || semester == null || d.before(semester));
    }

    public DtoAndMsg<List<PairIntString>> loadTestsGlobalFullPathSommerSemester(int idLk, Date semester) {
        return pfade(lksDerKlasse(idLk), d -> d == null || semester == null || !d.before(semester));
    }

    /** Semesterwechsel aus dem Schuljahr der Lehrer-Klasse; ohne Semesterwechsel ist die Klasse nicht semestriert */
    public DtoAndMsg<KlassenInfoDTO> loadKlassenInfo(int idLk) {
        LehrerKlasseDto lk = lk(idLk);
        if (lk == null) return err("err.lk.notFound");
        SchuljahrDto sj = world().schuljahre.stream().filter(s -> s.getId() == lk.getIdSchuljahr()).findFirst().orElse(null);
        KlassenInfoDTO ki = new KlassenInfoDTO();
        ki.setSemester(sj == null ? null : sj.getSemesterwechsel());
        ki.setSemestrierung(ki.getSemester() == null ? Semestrierung.NichtSemestriert : Semestrierung.AktuellesSemester);
        return ok(ki);
    }

    /** die Lehrer aller Lehrer-Klassen der Klasse */
    public DtoAndMsg<List<LehrerInfoDTO>> loadLehrerInKlasse(int idLk) {
        List<Integer> lks = lksDerKlasse(idLk);
        return ok(new Vector<>(world().lehrerKlassen.stream().filter(lk -> lks.contains(lk.getId())).map(lk -> {
            LehrerInfoDTO l = lehrerInfo(idLk, lk.getIdLehrer());
            l.setIdLk(lk.getId());
            l.setFachbez(lk.getGegenstand());
            l.setGewichtung(lk.getGewichtung());
            return l;
        }).toList()));
    }

    /** die Lehrer, die in der Lehrer-Klasse Beurteilungen vergeben haben, ohne sie zu unterrichten */
    public DtoAndMsg<List<LehrerInfoDTO>> loadFremdLehrerInKlasse(int idLk) {
        return ok(new Vector<>(world().beurteilungen.stream()
                .filter(b -> b.getIdLk() == idLk && user(b.getIdFremdLehrer()) != null)
                .map(BeurteilungDTO::getIdFremdLehrer).distinct().sorted()
                .map(id -> lehrerInfo(idLk, id)).toList()));
    }

    /** die Klassenbeurteilung mit ihren Unter-Klassenbeurteilungen */
    public DtoAndMsg<KlassenBeurteilungDTO> loadKlassenbeurteilung(int id) {
        KlassenBeurteilungDTO kb = kb(id);
        return kb == null ? err("err.beurt.nofound") : ok(mitSubs(kb));
    }

    /** die oberste Klassenbeurteilung, zu der die Klassenbeurteilung gehört, mit ihren Unter-Klassenbeurteilungen */
    public DtoAndMsg<KlassenBeurteilungDTO> loadParentKlassenbeurteilung(int idKlassenbeurteilung) {
        KlassenBeurteilungDTO kb = kb(idKlassenbeurteilung);
        while (kb != null && kb.getIdParent() > 0) kb = kb(kb.getIdParent());
        return ok(kb == null ? null : mitSubs(kb));
    }

    /** löst den Onlinetest von der Klassenbeurteilung */
    public DtoAndMsg<KlassenBeurteilungDTO> delOnlineTest(KlassenBeurteilungDTO kb) {
        KlassenBeurteilungDTO row = kb(kb.getId());
        if (row == null) return err("err.beurt.nofound");
        row.setIdActivity(0);
        row.setActivityName(null);
        world().tests.stream().map(TestInhaltDto::getTestEigenschaften)
                .filter(t -> t != null && t.getIdKlassenbeurteilung() == kb.getId())
                .forEach(t -> t.setIdKlassenbeurteilung(0));
        return ok(mitSubs(row));
    }

    /** löscht die Klassenbeurteilung, ihre Unter-Klassenbeurteilungen und die Beurteilungen darin */
    public DtoAndMsg<String> delKlassenBeurteilung(int idKlassenbeurteilung) {
        if (kb(idKlassenbeurteilung) == null) return err("err.beurt.nofound");
        delKb(idKlassenbeurteilung);
        return ok("");
    }

    public DtoAndMsg<String> delBeurteilung(int idBeurteilung) {
        if (beurteilung(idBeurteilung) == null) return err("err.beurt.nofound");
        delB(idBeurteilung);
        return ok("");
    }

    /** löscht die Beurteilungen, in die der Test seine Ergebnisse schreibt */
    public DtoAndMsg<String> delBeurteilungenTestversuch(int idTest) {
        TestInhaltDto t = world().tests.stream().filter(x -> x.getIdTest() == idTest).findFirst().orElse(null);
        if (t == null || t.getTestEigenschaften() == null) return err("errTestNotFound");
        int idKb = t.getTestEigenschaften().getIdKlassenbeurteilung();
        List<Integer> ids = world().beurteilungen.stream()
                .filter(b -> (idKb > 0 && b.getIdKlassenbeurteilung() == idKb) || b.getId() == t.getTestEigenschaften().getIdBeurteilung())
                .map(BeurteilungDTO::getId).toList();
        ids.forEach(this::delB);
        return ok("");
    }

    public DtoAndMsg<Integer> loadIdLkBeurteilung(int id) {
        BeurteilungDTO b = beurteilung(id);
        return ok(b == null ? null : b.getIdLk());
    }

    /** die Beurteilung mit ihren Unterbeurteilungen */
    public DtoAndMsg<BeurteilungDTO> loadBeurteilung(int idBeurteilung) {
        BeurteilungDTO b = beurteilung(idBeurteilung);
        return ok(b == null ? null : mitSubs(b));
    }

    public DtoAndMsg<BeurteilungDTO> loadBeurteilungFromKlassenbeurteilungAndUser(int idKlassenbeurteilung, int idUser) {
        return ok(world().beurteilungen.stream()
                .filter(b -> b.getIdKlassenbeurteilung() == idKlassenbeurteilung && b.getIdUser() == idUser)
                .findFirst().map(this::mitSubs).orElse(null));
    }

    /** die Lehrer-Klassen des Schuljahres, in denen der Schüler Beurteilungen oder abgeschlossene Testversuche hat */
    public DtoAndMsg<List<Integer>> loadLkIdsWithBeurteilungen(int idSj, int idStudent) {
        Stream<Integer> beurt = world().beurteilungen.stream().filter(b -> b.getIdUser() == idStudent).map(BeurteilungDTO::getIdLk);
        Stream<Integer> tests = world().testVersuche.stream().filter(v -> v.getIdUser() == idStudent && v.isFinished())
                .map(TestVersuchDto::getIdTest)
                .flatMap(id -> tests(t -> t.getIdTest() == id).map(t -> t.getTestEigenschaften().getIdLk()));
        return ok(new Vector<>(Stream.concat(beurt, tests).distinct()
                .filter(id -> lk(id) != null && lk(id).getIdSchuljahr() == idSj).sorted().toList()));
    }

    // ---------------- helpers ----------------

    private SchoolWorld world() {
        return parent.world();
    }

    private LehrerKlasseDto lk(int idLk) {
        return world().lehrerKlassen.stream().filter(lk -> lk.getId() == idLk).findFirst().orElse(null);
    }

    private KlasseDto klasse(int idLk) {
        LehrerKlasseDto lk = lk(idLk);
        return lk == null ? null : world().klassen.stream().filter(k -> k.getId() == lk.getIdKlasse()).findFirst().orElse(null);
    }

    /** die Lehrer-Klassen, die dieselbe Klasse im selben Schuljahr unterrichten */
    private List<Integer> lksDerKlasse(int idLk) {
        LehrerKlasseDto lk = lk(idLk);
        if (lk == null) return List.of();
        return world().lehrerKlassen.stream()
                .filter(x -> x.getIdKlasse() == lk.getIdKlasse() && x.getIdSchuljahr() == lk.getIdSchuljahr())
                .map(LehrerKlasseDto::getId).toList();
    }

    private UserDto user(int id) {
        return world().users.stream().filter(u -> u.getId() == id).findFirst().orElse(null);
    }

    private static String name(UserDto u) {
        return u.getNachname() + " " + u.getVorname();
    }

    private LehrerInfoDTO lehrerInfo(int idLk, int idLehrer) {
        LehrerInfoDTO l = new LehrerInfoDTO();
        l.setIdLk(idLk);
        UserDto u = user(idLehrer);
        l.setLehrer(u == null ? "" : name(u));
        return l;
    }

    private Stream<TestInhaltDto> tests(Predicate<TestInhaltDto> filter) {
        return world().tests.stream().filter(t -> t.getTestEigenschaften() != null && filter.test(t));
    }

    /** Tests, die in einer Gruppierung zusammengefasst sind, teilen die kleinste Test-Id der Gruppierung */
    private static int idGruppe(TestInhaltDto t) {
        int id = t.getIdTest();
        if (t.getTestEigenschaften().getGruppierungen() != null) {
            for (var g : t.getTestEigenschaften().getGruppierungen().getTests()) {
                if (g.getId() != null && g.getId() < id) id = g.getId();
            }
        }
        return id;
    }

    private static double punkteJeFrage(FragenGruppierung fg) {
        if (fg.getPoints() > 0 || fg.getTestFragen().isEmpty()) return fg.getPoints();
        return fg.getTestFragen().getFirst().getPoints();
    }

    private DtoAndMsg<List<PairIntString>> pfade(Collection<Integer> idLks, Predicate<Date> datum) {
        return ok(new Vector<>(tests(t -> idLks.contains(t.getTestEigenschaften().getIdLk()) && datum.test(t.getTestEigenschaften().getTestStart()))
                .map(t -> {
                    ActivityDto a = world().activities.stream().filter(x -> x.getId() == t.getTestEigenschaften().getIdAcitiviy())
                            .findFirst().orElse(null);
                    PairIntString p = new PairIntString();
                    p.setVal1(t.getIdTest());
                    p.setVal2((a == null ? "" : a.getName() + "/") + t.getTestEigenschaften().getName());
                    return p;
                }).toList()));
    }

    private BeurteilungDTO beurteilung(int id) {
        return world().beurteilungen.stream().filter(b -> b.getId() == id).findFirst().orElse(null);
    }

    private KlassenBeurteilungDTO kb(int id) {
        return world().klassenBeurteilungen.stream().filter(kb -> kb.getId() == id).findFirst().orElse(null);
    }

    private BeurteilungDTO mitSubs(BeurteilungDTO b) {
        BeurteilungDTO c = copy(b);
        world().beurteilungen.stream().filter(x -> x.getIdParent() == b.getId()).forEach(x -> c.getSubBeurteilungen().add(mitSubs(x)));
        return c;
    }

    private KlassenBeurteilungDTO mitSubs(KlassenBeurteilungDTO kb) {
        KlassenBeurteilungDTO c = copy(kb);
        world().klassenBeurteilungen.stream().filter(x -> x.getIdParent() == kb.getId()).forEach(x -> c.getSubKlassenbeurteilungen().add(mitSubs(x)));
        return c;
    }

    /** speichert eine Kopie ohne Unterbeurteilungen als Zeile, dann die Unterbeurteilungen; gibt die gespeicherte Beurteilung zurück */
    private BeurteilungDTO store(BeurteilungDTO b, int idParent) {
        BeurteilungDTO row = copy(b);
        List<BeurteilungDTO> subs = row.getSubBeurteilungen();
        row.setSubBeurteilungen(new Vector<>());
        if (row.getId() == 0) row.setId(nextId(world().beurteilungen, BeurteilungDTO::getId));
        row.setIdParent(idParent);
        row.getKompetenzen().forEach(k -> k.setIdBeurteilung(row.getId()));
        List<Integer> alt = world().beurteilungen.stream().filter(x -> x.getIdParent() == row.getId()).map(BeurteilungDTO::getId).toList();
        alt.forEach(this::delB);
        world().beurteilungen.removeIf(x -> x.getId() == row.getId());
        world().beurteilungen.add(row);
        BeurteilungDTO erg = copy(row);
        subs.forEach(sub -> erg.getSubBeurteilungen().add(store(sub, row.getId())));
        return erg;
    }

    private KlassenBeurteilungDTO store(KlassenBeurteilungDTO kb, int idParent) {
        KlassenBeurteilungDTO row = copy(kb);
        List<KlassenBeurteilungDTO> subs = row.getSubKlassenbeurteilungen();
        row.setSubKlassenbeurteilungen(new Vector<>());
        row.setBeurteilungen(new Vector<>());
        if (row.getId() == 0) row.setId(nextId(world().klassenBeurteilungen, KlassenBeurteilungDTO::getId));
        row.setIdParent(idParent);
        world().klassenBeurteilungen.stream().filter(x -> x.getIdParent() == row.getId() && subs.stream().noneMatch(s -> s.getId() == x.getId()))
                .map(KlassenBeurteilungDTO::getId).toList().forEach(this::delKb);
        world().klassenBeurteilungen.removeIf(x -> x.getId() == row.getId());
        world().klassenBeurteilungen.add(row);
        KlassenBeurteilungDTO erg = copy(row);
        subs.forEach(sub -> erg.getSubKlassenbeurteilungen().add(store(sub, row.getId())));
        return erg;
    }

    private void delB(int id) {
        world().beurteilungen.stream().filter(x -> x.getIdParent() == id).map(BeurteilungDTO::getId).toList().forEach(this::delB);
        world().beurteilungen.removeIf(x -> x.getId() == id);
    }

    private void delKb(int id) {
        world().klassenBeurteilungen.stream().filter(x -> x.getIdParent() == id).map(KlassenBeurteilungDTO::getId).toList().forEach(this::delKb);
        world().beurteilungen.stream().filter(b -> b.getIdKlassenbeurteilung() == id).map(BeurteilungDTO::getId).toList().forEach(this::delB);
        world().klassenBeurteilungen.removeIf(x -> x.getId() == id);
    }
}
