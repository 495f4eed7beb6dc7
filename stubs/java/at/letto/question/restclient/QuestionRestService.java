// Stand-in for the question service's REST client: renders and scores questions; only the calls the edit service makes.
package at.letto.question.restclient;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.question.dto.QuestionWithAnswer;
import at.letto.question.dto.score.AntwortMitErgebnis;
import at.letto.question.dto.score.CreateAnswerForQuestion;
import at.letto.tools.rest.DtoAndMsg;

import java.util.List;

public class QuestionRestService {

    private final String uri;
    private final String user;
    private final String password;

    public QuestionRestService(String uri, String user, String password) {
        this.uri = uri;
        this.user = user;
        this.password = password;
    }

    public DtoAndMsg<QuestionWithAnswer> loadQuestionStudent(String encId, int dsNr, String token) {
        throw new UnsupportedOperationException("stand-in not filled yet: QuestionRestService.loadQuestionStudent");
    }

    public DtoAndMsg<AntwortMitErgebnis> score(TestAntwortDto a, String token) {
        throw new UnsupportedOperationException("stand-in not filled yet: QuestionRestService.score");
    }

    public DtoAndMsg<List<TestAntwortDto>> loadQuestionAnswers(List<CreateAnswerForQuestion> answers, String token) {
        throw new UnsupportedOperationException("stand-in not filled yet: QuestionRestService.loadQuestionAnswers");
    }

    public DtoAndMsg<List<TestAntwortDto>> scoreAll(List<TestAntwortDto> answers, boolean flag, boolean abzugBeiMehrfachantwort, String token) {
        throw new UnsupportedOperationException("stand-in not filled yet: QuestionRestService.scoreAll");
    }
}
