// Stand-in for the data service's DTO SubQuestionDTO: only the fields the edit service uses.
package at.letto.data.dto.question;

import at.letto.tools.enums.SQMODE;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SubQuestionDTO {
    private long id;
    private int idQuestion;
    private String name;
    private SQMODE mode;
    private int grade;
    private List<AnswerDTO> answers = new ArrayList<>();
    private List<KompetenzSubquestionDTO> kompetenzen = new ArrayList<>();

    public SubQuestionDTO(QuestionDTO q) {
        this.idQuestion = q.getId();
    }

    public SubQuestionDTO(QuestionDTO q, AnswerDTO[] answers) {
        this(q);
        this.answers.addAll(Arrays.asList(answers));
    }
}
