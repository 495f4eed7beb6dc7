// Stand-in for the data service's test REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.dashboard.DashboardAllDto;
import at.letto.data.dto.gruppierung.InitTestInfoDto;
import at.letto.data.dto.testFrage.InsertTestFrageDto;
import at.letto.data.dto.tests.CreateEmptyTestVersuchDTO;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.neueTests.NewTests;
import at.letto.data.dto.tests.neueTests.SearchNewTests;
import at.letto.data.dto.tests.score.TestDetailAndAnswer;
import at.letto.data.dto.tests.score.TestScoreDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.tools.rest.DtoAndMsg;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class RestTests {

    private final RestLettoDataService parent;

    public RestTests(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<TestInhaltDto> loadTestFull(int idTest) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.loadTestFull");
    }

    public DtoAndMsg<TestEigenschaftsDto> loadTestEigenschaften(int idTest) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.loadTestEigenschaften");
    }

    public DtoAndMsg<TestEigenschaftsDto> loadTestEigenschaftenByActivityId(int idActivity) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.loadTestEigenschaftenByActivityId");
    }

    public DtoAndMsg<InitTestInfoDto> loadInitTestInfo(int idTest, int idParentFolder, int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.loadInitTestInfo");
    }

    public DtoAndMsg<Integer> getAnzahlFragenInTestversuch(int idTestversuch) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.getAnzahlFragenInTestversuch");
    }

    public DtoAndMsg<List<TestVersuchDto>> loadTestVersucheByUserId(int idUser, int idTest) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.loadTestVersucheByUserId");
    }

    public DtoAndMsg<TestVersuchDto> loadTestVersuchComplete(int idTestversuch, TestInhaltDto test) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.loadTestVersuchComplete");
    }

    public DtoAndMsg<TestVersuchDto> loadTestVersuchSimple(int idTestversuch) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.loadTestVersuchSimple");
    }

    public DtoAndMsg<List<TestVersuchDto>> loadTestVersucheSimple(int idTest) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.loadTestVersucheSimple");
    }

    public DtoAndMsg<List<TestVersuchDto>> loadOpenTestVersucheByTestId(int idTest) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.loadOpenTestVersucheByTestId");
    }

    public DtoAndMsg<List<CreateEmptyTestVersuchDTO>> loadStudentsForCreateVersuch(Set<Integer> idTests) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.loadStudentsForCreateVersuch");
    }

    public DtoAndMsg<TestVersuchDto> saveTestVersuch(TestVersuchDto v, boolean saveDetails) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.saveTestVersuch");
    }

    public DtoAndMsg<String> saveTestVersuchProperties(TestVersuchDto v) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.saveTestVersuchProperties");
    }

    public DtoAndMsg<String> saveTestVersuchStartPos(int idVersuch, String pos) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.saveTestVersuchStartPos");
    }

    public DtoAndMsg<TestVersuchDto> adaptTestVersuch(TestVersuchDto v, TestInhaltDto test) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.adaptTestVersuch");
    }

    public DtoAndMsg<String> delTestVersuch(int idTestversuch) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.delTestVersuch");
    }

    public DtoAndMsg<String> storeProzentTestVersuch(int idTestVersuch, double proz, double ist, double soll) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.storeProzentTestVersuch");
    }

    public DtoAndMsg<List<TestDetailAndAnswer>> loadTestAnswersJsonFromVersuch(int idTestVersuch) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.loadTestAnswersJsonFromVersuch");
    }

    public DtoAndMsg<String> scoreTestVersuch(TestScoreDto testScore) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.scoreTestVersuch");
    }

    public DtoAndMsg<String> saveTestDetailFiles(int idDetail, String files) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.saveTestDetailFiles");
    }

    public DtoAndMsg<String> stopTest(int idTest, Date testStop, boolean stop) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.stopTest");
    }

    public DtoAndMsg<String> insertTestQuestion(InsertTestFrageDto dto) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.insertTestQuestion");
    }

    public DtoAndMsg<String> saveFragenOrder(List<TestFrageDto> testfragen) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.saveFragenOrder");
    }

    public DtoAndMsg<String> delTestFrage(int idTestfrage) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.delTestFrage");
    }

    public DtoAndMsg<String> isolateTestFrage(List<TestFrageDto> testfragen) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.isolateTestFrage");
    }

    public DtoAndMsg<String> updateTestFragePoints(int idTestfrage, double points) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.updateTestFragePoints");
    }

    public DtoAndMsg<String> updateTestFragePointsInGruppe(int idGruppierung, double points) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.updateTestFragePointsInGruppe");
    }

    public DtoAndMsg<Integer> groupingTestFragen(List<Integer> idsTestfragen, int anzahl, int nr) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.groupingTestFragen");
    }

    public DtoAndMsg<String> updateGruppierungPoints(int idGruppierung, int anzahl) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.updateGruppierungPoints");
    }

    public DtoAndMsg<String> removeGruppierung(int idGruppierung) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.removeGruppierung");
    }

    public DtoAndMsg<DashboardAllDto> dashBoard(int idUser, int idSj) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.dashBoard");
    }

    public DtoAndMsg<List<NewTests>> loadNewTests(SearchNewTests search) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTests.loadNewTests");
    }
}
