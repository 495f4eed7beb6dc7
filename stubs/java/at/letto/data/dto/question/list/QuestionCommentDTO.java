// Stand-in for the data service's DTO QuestionCommentDTO (a question's comment and icon): only the fields the edit service uses.
package at.letto.data.dto.question.list;

import at.letto.tools.enums.IconType;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class QuestionCommentDTO {
    private int idQuestion;
    private String message;
    private IconType icon;
}
