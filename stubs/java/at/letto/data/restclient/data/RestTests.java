// Stand-in for the data service's test REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.dashboard.DashboardAllDto;
import at.letto.data.dto.dashboard.DashboardTestDto;
import at.letto.data.dto.gruppierung.InitTestInfoDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.testFrage.InsertTestFrageDto;
import at.letto.data.dto.tests.CreateEmptyTestVersuchDTO;
import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestBereichDetailsDto;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.neueTests.NewTests;
import at.letto.data.dto.tests.neueTests.SearchNewTests;
import at.letto.data.dto.tests.score.TestDetailAndAnswer;
import at.letto.data.dto.tests.score.TestScoreDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.data.restclient.SchoolWorld;
import at.letto.tools.JSON;
import at.letto.tools.rest.DtoAndMsg;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static at.letto.data.restclient.SchoolWorld.copy;
import static at.letto.data.restclient.SchoolWorld.err;
import static at.letto.data.restclient.SchoolWorld.ok;

/**
 * Works only on parent.world()'s in-memory tests, attempts, details and questions and changes them
 * in place, instead of calling the data service over REST as the library's client does. Loads hand
 * out copies made by inhalt and versuch, while writes change the stored rows directly. New ids
 * come from SchoolWorld.nextId rather than from a database.
 */
public class RestTests {

    private final RestLettoDataService parent;

    public RestTests(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<TestInhaltDto> loadTestFull(int idTest) {
        TestInhaltDto t = test(idTest);
        if (t == null) return err("errTestNotFound");
        return ok(inhalt(t));
    }

    public DtoAndMsg<TestEigenschaftsDto> loadTestEigenschaften(int idTest) {
        TestInhaltDto t = test(idTest);
        return ok(t == null ? null : inhalt(t).getTestEigenschaften());
    }

    public DtoAndMsg<TestEigenschaftsDto> loadTestEigenschaftenByActivityId(int idActivity) {
        return ok(world().tests.stream().filter(t -> t.getTestEigenschaften().getIdAcitiviy() == idActivity)
                .findFirst().map(t -> inhalt(t).getTestEigenschaften()).orElse(null));
    }

    /** the groupings of the tests of the LK */
    public DtoAndMsg<InitTestInfoDto> loadInitTestInfo(int idTest, int idParentFolder, int idLk) {
        if (idTest > 0 && test(idTest) == null) return err("errTestNotFound");
        InitTestInfoDto info = new InitTestInfoDto();
        world().tests.stream().map(t -> inhalt(t).getTestEigenschaften())
                .filter(e -> e.getIdLk() == idLk && e.getGruppierungen() != null)
                .map(TestEigenschaftsDto::getGruppierungen).distinct().forEach(info.getGruppierungen()::add);
        return ok(info);
    }

    public DtoAndMsg<Integer> getAnzahlFragenInTestversuch(int idTestversuch) {
        return ok((int) world().testDetails.stream().filter(td -> td.getIdTestVersuch() == idTestversuch).count());
    }

    public DtoAndMsg<List<TestVersuchDto>> loadTestVersucheByUserId(int idUser, int idTest) {
        return ok(new Vector<>(world().testVersuche.stream().filter(v -> v.getIdUser() == idUser && v.getIdTest() == idTest)
                .map(this::versuch).toList()));
    }

    public DtoAndMsg<TestVersuchDto> loadTestVersuchComplete(int idTestversuch, TestInhaltDto test) {
        TestVersuchDto v = world().testVersuche.stream().filter(x -> x.getId() == idTestversuch).findFirst().map(this::versuch).orElse(null);
        if (v == null) return ok(null);
        List<TestDetailDto> details = parent.td.details(td -> td.getIdTestVersuch() == idTestversuch);
        test.getTestGruppen().stream().filter(g -> g.getId() == v.getIdTestGruppe()).flatMap(g -> g.getBereiche().stream()).forEach(b -> {
            TestBereichDetailsDto bd = new TestBereichDetailsDto();
            bd.getTestDetails().addAll(details.stream().filter(td -> b.getGruppierungen().stream()
                    .anyMatch(gr -> gr.getTestFragen().stream().anyMatch(tf -> tf.getId() == td.getIdTestFrage()))).toList());
            v.getBereiche().add(bd);
        });
        return ok(v);
    }

    public DtoAndMsg<TestVersuchDto> loadTestVersuchSimple(int idTestversuch) {
        return ok(world().testVersuche.stream().filter(v -> v.getId() == idTestversuch).findFirst().map(this::versuch).orElse(null));
    }

    public DtoAndMsg<List<TestVersuchDto>> loadTestVersucheSimple(int idTest) {
        return ok(new Vector<>(world().testVersuche.stream().filter(v -> v.getIdTest() == idTest).map(this::versuch).toList()));
    }

    public DtoAndMsg<List<TestVersuchDto>> loadOpenTestVersucheByTestId(int idTest) {
        return ok(new Vector<>(world().testVersuche.stream().filter(v -> v.getIdTest() == idTest && !v.isFinished())
                .map(this::versuch).toList()));
    }

    public DtoAndMsg<List<CreateEmptyTestVersuchDTO>> loadStudentsForCreateVersuch(Set<Integer> idTests) {
        List<CreateEmptyTestVersuchDTO> ret = new Vector<>();
        for (int idTest : idTests) {
            TestInhaltDto t = test(idTest);
            if (t == null) continue;
            int idLk = inhalt(t).getTestEigenschaften().getIdLk();
            world().lehrerKlassen.stream().filter(lk -> lk.getId() == idLk)
                    .flatMap(lk -> world().klassen.stream().filter(k -> k.getId() == lk.getIdKlasse()))
                    .flatMap(k -> k.getIdStudents().stream())
                    .filter(idUser -> world().testVersuche.stream().noneMatch(v -> v.getIdTest() == idTest && v.getIdUser() == idUser))
                    .forEach(idUser -> {
                        CreateEmptyTestVersuchDTO c = new CreateEmptyTestVersuchDTO();
                        c.setIdTest(idTest);
                        c.setIdUser(idUser);
                        ret.add(c);
                    });
        }
        return ok(ret);
    }

    public DtoAndMsg<TestVersuchDto> saveTestVersuch(TestVersuchDto v, boolean saveDetails) {
        TestVersuchDto row = versuchRow(v.getId());
        if (row == null) return err("test_err_testversuch_does_not_exist");
        TestVersuchDto c = copy(v);
        c.setIdTest(row.getIdTest());
        c.setIdUser(row.getIdUser());
        c.setBereiche(new Vector<>());
        world().testVersuche.set(world().testVersuche.indexOf(row), c);
        if (saveDetails) {
            v.getBereiche().stream().flatMap(b -> b.getTestDetails().stream())
                    .forEach(td -> parent.td.saveTestDetailAnswer(td.getId(), td.getTestAntwortJson()));
        }
        return ok(versuch(c));
    }

    public DtoAndMsg<String> saveTestVersuchProperties(TestVersuchDto v) {
        TestVersuchDto row = versuchRow(v.getId());
        if (row == null) return err("test_err_testversuch_does_not_exist");
        row.setFinished(v.isFinished());
        row.setStopDatum(v.getStopDatum());
        row.setFocusLost(v.isFocusLost());
        row.setFocusLostCleared(v.isFocusLostCleared());
        row.setFocusLostProtokoll(v.getFocusLostProtokoll());
        row.setIndexStartQuestion(v.getIndexStartQuestion());
        row.setLastSelection(v.getLastSelection());
        row.setOpenTestTime(v.getOpenTestTime());
        return ok("");
    }

    public DtoAndMsg<String> saveTestVersuchStartPos(int idVersuch, String pos) {
        TestVersuchDto row = versuchRow(idVersuch);
        if (row == null) return err("test_err_testversuch_does_not_exist");
        row.setIndexStartQuestion(pos);
        return ok("");
    }

    /**
     * a new attempt (id 0) is stored; its details follow the test questions of its group: details of questions no
     * longer there are dropped, points follow the test, missing ones are added (of a grouping as many as it draws)
     */
    public DtoAndMsg<TestVersuchDto> adaptTestVersuch(TestVersuchDto v, TestInhaltDto test) {
        TestVersuchDto row = versuchRow(v.getId());
        if (row == null) {
            row = copy(v);
            row.setBereiche(new Vector<>());
            row.setId(SchoolWorld.nextId(world().testVersuche, TestVersuchDto::getId));
            world().testVersuche.add(row);
        }
        int idVersuch = row.getId();
        TestGruppeDto g = test.getTestGruppen().stream().filter(x -> x.getId() == v.getIdTestGruppe()).findFirst().orElse(null);
        if (g == null) return err("errTestNotFound");
        List<TestFrageDto> tfs = g.getBereiche().stream().flatMap(b -> b.getGruppierungen().stream())
                .flatMap(gr -> gr.getTestFragen().stream()).toList();
        world().testDetails.removeIf(td -> td.getIdTestVersuch() == idVersuch
                && tfs.stream().noneMatch(tf -> tf.getId() == td.getIdTestFrage()));
        List<TestDetailDto> details = world().testDetails.stream().filter(td -> td.getIdTestVersuch() == idVersuch).toList();
        for (FragenGruppierung gr : g.getBereiche().stream().flatMap(b -> b.getGruppierungen().stream()).toList()) {
            List<TestFrageDto> fehlend = new Vector<>(gr.getTestFragen().stream()
                    .filter(tf -> details.stream().noneMatch(td -> td.getIdTestFrage() == tf.getId())).toList());
            int anz = fehlend.size();
            if (gr.getAnz() > 0) {
                Collections.shuffle(fehlend);
                anz = Math.max(0, gr.getAnz() - (gr.getTestFragen().size() - fehlend.size()));
            }
            for (TestFrageDto tf : fehlend.subList(0, Math.min(anz, fehlend.size()))) {
                TestDetailDto td = new TestDetailDto();
                td.setId(SchoolWorld.nextId(world().testDetails, TestDetailDto::getId));
                td.setIdTestVersuch(idVersuch);
                td.setIdTest(test.getIdTest());
                td.setIdTestFrage(tf.getId());
                td.setIdQuestion(tf.getIdQuestion());
                td.setFragenname(tf.getName());
                td.setDataset("");
                td.setPointsQuestion(world().questions.stream().filter(q -> q.getId() == tf.getIdQuestion())
                        .findFirst().map(QuestionDTO::getPunkte).orElse(tf.getPoints()));
                world().testDetails.add(td);
            }
        }
        world().testDetails.stream().filter(td -> td.getIdTestVersuch() == idVersuch).forEach(td -> tfs.stream()
                .filter(tf -> tf.getId() == td.getIdTestFrage()).findFirst().ifPresent(tf -> td.setPoints(tf.getPoints())));
        long n = world().testDetails.stream().filter(td -> td.getIdTestVersuch() == idVersuch).count();
        row.setReihenfolge(IntStream.range(0, (int) n).boxed().toList().toString());
        return loadTestVersuchComplete(idVersuch, test);
    }

    public DtoAndMsg<String> delTestVersuch(int idTestversuch) {
        if (world().testVersuche.stream().noneMatch(v -> v.getId() == idTestversuch)) return err("test_err_testversuch_does_not_exist");
        List<Integer> idsDetails = world().testDetails.stream().filter(td -> td.getIdTestVersuch() == idTestversuch).map(TestDetailDto::getId).toList();
        world().testAntworten.removeIf(a -> idsDetails.contains(a.getIdDetail()));
        world().testDetails.removeIf(td -> td.getIdTestVersuch() == idTestversuch);
        world().testVersuche.removeIf(v -> v.getId() == idTestversuch);
        return ok("");
    }

    public DtoAndMsg<String> storeProzentTestVersuch(int idTestVersuch, double proz, double ist, double soll) {
        TestVersuchDto row = versuchRow(idTestVersuch);
        if (row == null) return err("test_err_testversuch_does_not_exist");
        row.setProzent(proz);
        row.setPunkteIst(ist);
        row.setPunkteSoll(soll);
        return ok("");
    }

    public DtoAndMsg<List<TestDetailAndAnswer>> loadTestAnswersJsonFromVersuch(int idTestVersuch) {
        return ok(new Vector<>(world().testDetails.stream().filter(td -> td.getIdTestVersuch() == idTestVersuch).map(td -> {
            TestDetailAndAnswer a = new TestDetailAndAnswer();
            a.setIdDetail(td.getId());
            a.setJsonAnswer(td.getTestAntwortJson());
            return a;
        }).toList()));
    }

    public DtoAndMsg<String> scoreTestVersuch(TestScoreDto testScore) {
        TestVersuchDto v = testScore.getVersuch();
        TestVersuchDto row = versuchRow(v.getId());
        if (row == null) return err("test_err_testversuch_does_not_exist");
        testScore.getAnswers().forEach(a -> parent.td.saveTestDetailAnswer(a.getIdDetail(), JSON.objToJson(a)));
        row.setPunkteIst(v.getPunkteIst());
        row.setPunkteSoll(v.getPunkteSoll());
        row.setProzent(v.getProzent());
        row.setFinished(v.isFinished());
        row.setStopDatum(v.getStopDatum());
        return ok("");
    }

    public DtoAndMsg<String> saveTestDetailFiles(int idDetail, String files) {
        TestDetailDto td = world().testDetails.stream().filter(x -> x.getId() == idDetail).findFirst().orElse(null);
        if (td == null) return err("test_err_testdetail_does_not_exist");
        // the names are separated by commas
        td.setFiles(new Vector<>(files == null ? List.of()
                : Arrays.stream(files.split(",")).map(String::trim).filter(f -> !f.isEmpty()).toList()));
        return ok("");
    }

    public DtoAndMsg<String> stopTest(int idTest, Date testStop, boolean stop) {
        TestInhaltDto t = test(idTest);
        if (t == null) return err("errTestNotFound");
        t.getTestEigenschaften().setStop(stop);
        t.getTestEigenschaften().setTestStop(testStop);
        return ok("");
    }

    public DtoAndMsg<String> insertTestQuestion(InsertTestFrageDto dto) {
        TestInhaltDto t = test(dto.getIdTest());
        TestBereichDto b = t == null ? null : bereiche(t).filter(x -> x.getId() == dto.getIdGruppe()).findFirst().orElse(null);
        if (b == null) return err("errTestNotFound");
        List<QuestionDTO> fragen = new Vector<>();
        for (int idQuestion : dto.getIdQuestions()) {
            QuestionDTO q = world().questions.stream().filter(x -> x.getId() == idQuestion).findFirst().orElse(null);
            if (q == null) return err("question.notFound");
            fragen.add(q);
        }
        FragenGruppierung gr = b.getGruppierungen().stream().filter(x -> x.getIdGruppierung() == 0).findFirst().orElse(null);
        if (gr == null) {
            gr = new FragenGruppierung();
            gr.setIdGruppe(b.getId());
            b.getGruppierungen().add(0, gr);
        }
        int pos = b.getGruppierungen().stream().flatMap(x -> x.getTestFragen().stream())
                .mapToInt(TestFrageDto::getPosInGruppe).max().orElse(-1) + 1;
        int id = SchoolWorld.nextId(testFragen().toList(), TestFrageDto::getId);
        for (QuestionDTO q : fragen) {
            TestFrageDto tf = new TestFrageDto();
            tf.setId(id++);
            tf.setIdQuestion(q.getId());
            tf.setIdCategory(q.getIdCategory());
            tf.setName(q.getName());
            tf.setPoints(q.getPunkte());
            tf.setPosInGruppe(pos++);
            gr.getTestFragen().add(tf);
        }
        return ok("");
    }

    public DtoAndMsg<String> saveFragenOrder(List<TestFrageDto> testfragen) {
        for (int i = 0; i < testfragen.size(); i++) {
            TestFrageDto tf = testFrage(testfragen.get(i).getId());
            if (tf == null) return err("tf.err.not.exists");
            tf.setPosInGruppe(i);
        }
        return ok("");
    }

    public DtoAndMsg<String> delTestFrage(int idTestfrage) {
        FragenGruppierung gr = gruppierungMit(idTestfrage);
        if (gr == null) return err("tf.err.not.exists");
        gr.getTestFragen().removeIf(tf -> tf.getId() == idTestfrage);
        return ok("");
    }

    public DtoAndMsg<String> isolateTestFrage(List<TestFrageDto> testfragen) {
        for (TestFrageDto x : testfragen) {
            TestFrageDto tf = testFrage(x.getId());
            if (tf == null) return err("tf.err.not.exists");
            tf.setIdCategory(0);
        }
        return ok("");
    }

    public DtoAndMsg<String> updateTestFragePoints(int idTestfrage, double points) {
        TestFrageDto tf = testFrage(idTestfrage);
        if (tf == null) return err("tf.err.not.exists");
        tf.setPoints(points);
        return ok("");
    }

    public DtoAndMsg<String> updateTestFragePointsInGruppe(int idGruppierung, double points) {
        FragenGruppierung gr = gruppierung(idGruppierung);
        if (gr == null) return err("tf.err.noTestFragenFound");
        gr.setPoints(points);
        gr.getTestFragen().forEach(tf -> tf.setPoints(points));
        return ok("");
    }

    public DtoAndMsg<Integer> groupingTestFragen(List<Integer> idsTestfragen, int anzahl, int nr) {
        if (idsTestfragen.isEmpty()) return err("tf.err.noFragenSelected");
        TestBereichDto b = world().tests.stream().flatMap(RestTests::bereiche)
                .filter(x -> x.getGruppierungen().stream().anyMatch(gr -> gr.getTestFragen().stream().anyMatch(tf -> tf.getId() == idsTestfragen.get(0))))
                .findFirst().orElse(null);
        if (b == null || idsTestfragen.stream().anyMatch(id -> testFrage(id) == null)) return err("tf.err.noTestFragenFound");
        FragenGruppierung neu = new FragenGruppierung();
        neu.setIdGruppierung(SchoolWorld.nextId(gruppierungen().toList(), FragenGruppierung::getIdGruppierung));
        neu.setIdGruppe(b.getId());
        neu.setAnz(anzahl);
        for (int id : idsTestfragen) {
            TestFrageDto tf = testFrage(id);
            gruppierungMit(id).getTestFragen().remove(tf);
            tf.setGruppierung(neu.getIdGruppierung());
            tf.setAnzahlInGruppe(anzahl);
            neu.getTestFragen().add(tf);
        }
        neu.setPoints(neu.getTestFragen().getFirst().getPoints());
        world().tests.stream().flatMap(RestTests::bereiche)
                .forEach(x -> x.getGruppierungen().removeIf(gr -> gr.getIdGruppierung() != 0 && gr.getTestFragen().isEmpty()));
        b.getGruppierungen().add(Math.min(nr, b.getGruppierungen().size()), neu);
        return ok(neu.getIdGruppierung());
    }

    public DtoAndMsg<String> updateGruppierungPoints(int idGruppierung, int anzahl) {
        FragenGruppierung gr = gruppierung(idGruppierung);
        if (gr == null) return err("tf.err.noTestFragenFound");
        gr.setAnz(anzahl);
        gr.getTestFragen().forEach(tf -> tf.setAnzahlInGruppe(anzahl));
        return ok("");
    }

    public DtoAndMsg<String> removeGruppierung(int idGruppierung) {
        TestBereichDto b = world().tests.stream().flatMap(RestTests::bereiche)
                .filter(x -> x.getGruppierungen().stream().anyMatch(gr -> gr.getIdGruppierung() == idGruppierung))
                .findFirst().orElse(null);
        if (idGruppierung == 0 || b == null) return err("tf.err.noTestFragenFound");
        FragenGruppierung quelle = gruppierung(idGruppierung);
        FragenGruppierung ziel = b.getGruppierungen().stream().filter(gr -> gr.getIdGruppierung() == 0).findFirst().orElse(null);
        if (ziel == null) {
            ziel = new FragenGruppierung();
            ziel.setIdGruppe(b.getId());
            b.getGruppierungen().add(0, ziel);
        }
        quelle.getTestFragen().forEach(tf -> {
            tf.setGruppierung(0);
            tf.setAnzahlInGruppe(0);
        });
        ziel.getTestFragen().addAll(quelle.getTestFragen());
        b.getGruppierungen().remove(quelle);
        return ok("");
    }

    public DtoAndMsg<DashboardAllDto> dashBoard(int idUser, int idSj) {
        DashboardAllDto d = new DashboardAllDto();
        d.setIdUser(idUser);
        d.setIdSchuljahr(idSj);
        world().lehrerKlassen.stream().filter(lk -> lk.getIdSchuljahr() == idSj && world().klassen.stream()
                        .anyMatch(k -> k.getId() == lk.getIdKlasse() && k.getIdStudents().contains(idUser)))
                .forEach(lk -> world().tests.stream().map(t -> inhalt(t).getTestEigenschaften())
                        .filter(t -> t.getIdLk() == lk.getId() && t.isVisible())
                        .forEach(t -> {
                            List<TestVersuchDto> vs = world().testVersuche.stream()
                                    .filter(v -> v.getIdUser() == idUser && v.getIdTest() == t.getId()).toList();
                            DashboardTestDto e = new DashboardTestDto();
                            e.setIdTest(t.getId());
                            e.setIdLk(lk.getId());
                            e.setName(t.getName());
                            e.setGegenstand(lk.getGegenstand());
                            e.setAnzahlVersuche(vs.size());
                            if (!vs.isEmpty()) {
                                TestVersuchDto last = vs.getLast();
                                e.setFinished(last.isFinished());
                                e.setPunkteIst(last.getPunkteIst());
                                e.setPunkteSoll(last.getPunkteSoll());
                                if (last.getPunkteIst() != null && last.getPunkteSoll() != null && last.getPunkteSoll() > 0)
                                    e.setProzent(last.getPunkteIst() / last.getPunkteSoll());
                            }
                            d.getTests().add(e);
                        }));
        return ok(d);
    }

    public DtoAndMsg<List<NewTests>> loadNewTests(SearchNewTests search) {
        Date now = new Date();
        return ok(new Vector<>(world().tests.stream().map(t -> inhalt(t).getTestEigenschaften())
                .filter(t -> t.isVisible() && !(t.isStop() && t.getTestStop() != null && t.getTestStop().before(now)))
                .map(t -> {
                    NewTests n = new NewTests();
                    n.setIdTest(t.getId());
                    n.setIdActivity(t.getIdAcitiviy());
                    return n;
                }).toList()));
    }

    private SchoolWorld world() {
        return parent.world();
    }

    private TestInhaltDto test(int idTest) {
        return world().tests.stream().filter(t -> t.getIdTest() == idTest).findFirst().orElse(null);
    }

    /** Kopie des Tests: Sichtbarkeit und LK von seiner Aktivität, Namen von den Fragen, Testfragen nach Position */
    private TestInhaltDto inhalt(TestInhaltDto t) {
        TestInhaltDto c = copy(t);
        TestEigenschaftsDto e = c.getTestEigenschaften();
        world().activities.stream().filter(a -> a.getId() == e.getIdAcitiviy()).findFirst().ifPresent(a -> {
            e.setVisible(a.isVisible());
            e.setIdLk(a.getIdLk());
        });
        bereiche(c).flatMap(b -> b.getGruppierungen().stream()).forEach(gr -> {
            gr.getTestFragen().sort(Comparator.comparingInt(TestFrageDto::getPosInGruppe));
            gr.getTestFragen().forEach(tf -> world().questions.stream().filter(q -> q.getId() == tf.getIdQuestion())
                    .findFirst().ifPresent(q -> tf.setName(q.getName())));
        });
        return c;
    }

    private static Stream<TestBereichDto> bereiche(TestInhaltDto t) {
        return t.getTestGruppen().stream().flatMap(g -> g.getBereiche().stream());
    }

    private Stream<FragenGruppierung> gruppierungen() {
        return world().tests.stream().flatMap(RestTests::bereiche).flatMap(b -> b.getGruppierungen().stream());
    }

    private Stream<TestFrageDto> testFragen() {
        return gruppierungen().flatMap(gr -> gr.getTestFragen().stream());
    }

    private TestFrageDto testFrage(int id) {
        return testFragen().filter(tf -> tf.getId() == id).findFirst().orElse(null);
    }

    private FragenGruppierung gruppierung(int id) {
        return gruppierungen().filter(gr -> gr.getIdGruppierung() == id).findFirst().orElse(null);
    }

    private FragenGruppierung gruppierungMit(int idTestfrage) {
        return gruppierungen().filter(gr -> gr.getTestFragen().stream().anyMatch(tf -> tf.getId() == idTestfrage))
                .findFirst().orElse(null);
    }

    private TestVersuchDto versuchRow(int id) {
        return world().testVersuche.stream().filter(v -> v.getId() == id).findFirst().orElse(null);
    }

    /** Kopie des Versuchs ohne Details, mit der LK des Tests und dem Namen des Schülers */
    private TestVersuchDto versuch(TestVersuchDto v) {
        TestVersuchDto c = copy(v);
        c.setBereiche(new Vector<>());
        TestInhaltDto t = test(v.getIdTest());
        if (t != null) c.setIdLk(inhalt(t).getTestEigenschaften().getIdLk());
        c.setFullname(RestTestDetails.fullname(world(), v.getIdUser()));
        return c;
    }
}
