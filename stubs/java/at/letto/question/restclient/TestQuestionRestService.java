// Stand-in for the question service's REST client for questions in tests: only the calls the edit service makes.
package at.letto.question.restclient;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.question.dto.QuestionWithAnswer;
import at.letto.tools.rest.DtoAndMsg;

public class TestQuestionRestService {

    private final String uri;
    private final String user;
    private final String password;

    public TestQuestionRestService(String uri, String user, String password) {
        this.uri = uri;
        this.user = user;
        this.password = password;
    }

    public DtoAndMsg<QuestionWithAnswer> loadTestQuestion(int idQuestion, int selektor, String dataset, String token) {
        throw new UnsupportedOperationException("stand-in not filled yet: TestQuestionRestService.loadTestQuestion");
    }

    public DtoAndMsg<QuestionWithAnswer> loadTestQuestionWithResults(int idQuestion, int selektor, String dataset, String token) {
        throw new UnsupportedOperationException("stand-in not filled yet: TestQuestionRestService.loadTestQuestionWithResults");
    }

    public DtoAndMsg<TestAntwortDto> scorePenalty(TestAntwortDto a, String oldAnswerJson, String token) {
        throw new UnsupportedOperationException("stand-in not filled yet: TestQuestionRestService.scorePenalty");
    }
}
