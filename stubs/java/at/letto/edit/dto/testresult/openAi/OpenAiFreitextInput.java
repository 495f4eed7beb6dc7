// Stand-in for the edit service's DTO OpenAiFreitextInput: only the fields the edit service uses.
package at.letto.edit.dto.testresult.openAi;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class OpenAiFreitextInput {
    private String aiKey;
    private String aiFeedback;
    private int idTest;
    private String testName;
    private List<OpenAiQuestion> questions;
}
