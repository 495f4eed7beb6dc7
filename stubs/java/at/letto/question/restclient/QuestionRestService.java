// Stand-in for the question service's REST client: renders and scores questions of the school's world; only the calls the edit service makes.
// It reaches the world directly; of the connection settings only the password (the key of encrypted ids) is used.
package at.letto.question.restclient;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.question.dto.QuestionWithAnswer;
import at.letto.question.dto.score.AntwortMitErgebnis;
import at.letto.question.dto.score.CreateAnswerForQuestion;
import at.letto.tools.ENCRYPT;
import at.letto.tools.enums.Score;
import at.letto.tools.rest.DtoAndMsg;

import java.util.List;
import java.util.stream.Collectors;

public class QuestionRestService {

    private final String password;

    public QuestionRestService(String uri, String user, String password) {
        this.password = password;
    }

    /** encId: "question:<id>" encrypted with the service password */
    public DtoAndMsg<QuestionWithAnswer> loadQuestionStudent(String encId, int dsNr, String token) {
        return WorldQuestions.answer(() -> {
            int idQuestion = Integer.parseInt(ENCRYPT.decrypt(encId, password).replaceFirst("^question:", ""));
            return WorldQuestions.render(WorldQuestions.question(token, idQuestion), dsNr, "", false);
        });
    }

    public DtoAndMsg<AntwortMitErgebnis> score(TestAntwortDto a, String token) {
        return WorldQuestions.answer(() -> {
            AntwortMitErgebnis erg = new AntwortMitErgebnis();
            erg.setAntwortAufFrage(WorldQuestions.score(WorldQuestions.question(token, a.getIdQuestion()), a));
            return erg;
        });
    }

    /** empty, not yet scored answers for details that have none */
    public DtoAndMsg<List<TestAntwortDto>> loadQuestionAnswers(List<CreateAnswerForQuestion> answers, String token) {
        return WorldQuestions.answer(() -> answers.stream().map(c -> {
            TestAntwortDto a = WorldQuestions.render(WorldQuestions.question(token, c.getIdQuestion()),
                    c.getSelektor(), c.getDataset(), false).getAntwort();
            a.setIdDetail(c.getIdDetail());
            return a;
        }).collect(Collectors.toList()));
    }

    /** scores all answers; with abzugBeiMehrfachantwort an answer keeps the deductions of its earlier checks */
    public DtoAndMsg<List<TestAntwortDto>> scoreAll(List<TestAntwortDto> answers, boolean flag, boolean abzugBeiMehrfachantwort, String token) {
        return WorldQuestions.answer(() -> answers.stream().map(a -> {
            TestAntwortDto r = WorldQuestions.score(WorldQuestions.question(token, a.getIdQuestion()), a);
            if (abzugBeiMehrfachantwort && a.getBewertung() != null && a.getBewertung() != Score.NotScored)
                r.setPoints(Math.min(r.getPoints(), a.getPoints()));
            return r;
        }).collect(Collectors.toList()));
    }
}
