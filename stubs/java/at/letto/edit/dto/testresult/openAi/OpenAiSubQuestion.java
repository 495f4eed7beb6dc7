// Stand-in for the edit service's DTO OpenAiSubQuestion: only the fields the edit service uses.
package at.letto.edit.dto.testresult.openAi;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OpenAiSubQuestion {
    private String sqName;
    private int idSq;
    private String angabe;
    private String korrekteLoesung;
    private String beurteilungsAnweisung;
    private List<OpenAiStudentInput> inputs;
}
