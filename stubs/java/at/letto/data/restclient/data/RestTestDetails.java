// Stand-in for the data service's test-detail REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.tools.rest.DtoAndMsg;

import java.util.List;
import java.util.Set;

public class RestTestDetails {

    private final RestLettoDataService parent;

    public RestTestDetails(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<TestDetailDto> loadTestDetailById(int idTd) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTestDetails.loadTestDetailById");
    }

    public DtoAndMsg<List<TestDetailDto>> loadTestDetailsByTestId(int idTest) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTestDetails.loadTestDetailsByTestId");
    }

    public DtoAndMsg<TestAntwortDto> loadLastTestAntwort(int idDetail) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTestDetails.loadLastTestAntwort");
    }

    public DtoAndMsg<List<TestAntwortDto>> loadLastTestAnswers(Set<Integer> idsDetails) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTestDetails.loadLastTestAnswers");
    }

    public DtoAndMsg<String> saveTestDetailAnswer(int idDetail, String jsonAnswer) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTestDetails.saveTestDetailAnswer");
    }

    public DtoAndMsg<Integer> saveStudentAnswerToDB(TestAntwortDto a) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestTestDetails.saveStudentAnswerToDB");
    }
}
