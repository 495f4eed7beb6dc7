// Stand-in for the edit service's DTO SqInputHelper: only the fields the edit service uses.
package at.letto.edit.dto.testresult.openAi;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SqInputHelper {
    private String sqName;
    private int idTestfrage;
    private OpenAiStudentInput input;
    private List<String> studentFiles;
}
