// Stand-in for the edit service's DTO OpenAiQuestion: only the fields the edit service uses.
package at.letto.edit.dto.testresult.openAi;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OpenAiQuestion {
    private String name;
    private int idTestfrage;
    private List<String> images;
    private List<OpenAiSubQuestion> subQuestions;
}
