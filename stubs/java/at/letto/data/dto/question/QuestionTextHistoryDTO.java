// Stand-in for the data service's DTO QuestionTextHistoryDTO (a saved version of a question's text): only the fields the edit service uses.
package at.letto.data.dto.question;

import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuestionTextHistoryDTO {
    private int id;
    private int idQuestion;
    private String text;
    private Date date;
    private String user;
}
