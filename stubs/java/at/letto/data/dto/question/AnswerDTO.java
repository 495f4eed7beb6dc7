// Stand-in for the data service's DTO AnswerDTO (an answer of a sub-question): only the fields the edit service uses.
package at.letto.data.dto.question;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AnswerDTO {
    private long idSubQuestion;
    private String text;
    private double fraction;
    private String tolerance;

    public AnswerDTO(SubQuestionDTO sq) {
        this.idSubQuestion = sq.getId();
    }
}
