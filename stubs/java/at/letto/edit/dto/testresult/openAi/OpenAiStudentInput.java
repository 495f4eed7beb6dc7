// Stand-in for the edit service's DTO OpenAiStudentInput: only the fields the edit service uses.
package at.letto.edit.dto.testresult.openAi;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OpenAiStudentInput {
    private int idTestDetail;
    private int idUser;
    private String name;
    private String text;
    private List<String> img;
}
