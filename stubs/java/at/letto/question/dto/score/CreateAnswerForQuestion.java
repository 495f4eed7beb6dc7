// Stand-in for the question service's DTO CreateAnswerForQuestion: only the fields the edit service uses.
package at.letto.question.dto.score;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateAnswerForQuestion {
    private int idQuestion;
    private int idDetail;
    private int selektor;
    private String dataset;
}
