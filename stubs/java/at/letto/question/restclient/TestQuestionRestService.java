// Stand-in for the question service's REST client for questions in tests: renders and scores questions of the school's world; only the calls the edit service makes.
// It reaches the world directly, so the connection settings go unused.
package at.letto.question.restclient;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.question.dto.QuestionWithAnswer;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.rest.DtoAndMsg;

public class TestQuestionRestService {

    public TestQuestionRestService(String uri, String user, String password) {
    }

    public DtoAndMsg<QuestionWithAnswer> loadTestQuestion(int idQuestion, int selektor, String dataset, String token) {
        return WorldQuestions.answer(() -> WorldQuestions.render(WorldQuestions.question(token, idQuestion), selektor, dataset, false));
    }

    public DtoAndMsg<QuestionWithAnswer> loadTestQuestionWithResults(int idQuestion, int selektor, String dataset, String token) {
        return WorldQuestions.answer(() -> WorldQuestions.render(WorldQuestions.question(token, idQuestion), selektor, dataset, true));
    }

    public DtoAndMsg<TestAntwortDto> scorePenalty(TestAntwortDto a, String oldAnswerJson, String token) {
        return WorldQuestions.answer(() -> {
            TestAntwortDto old = Cmd.isEmpty(oldAnswerJson) || "null".equals(oldAnswerJson) ? null : JSON.jsonToObj(oldAnswerJson, TestAntwortDto.class);
            return WorldQuestions.scorePenalty(WorldQuestions.question(token, a.getIdQuestion()), a, old);
        });
    }
}
