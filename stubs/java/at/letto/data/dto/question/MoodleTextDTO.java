// Stand-in for the data service's DTO MoodleTextDTO (a text of a question): only the fields the edit service uses.
package at.letto.data.dto.question;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MoodleTextDTO {
    private int idQuestion;
    private String text;
    private List<FileDTO> files = new ArrayList<>();

    public MoodleTextDTO(QuestionDTO q) {
        this.idQuestion = q.getId();
    }
}
