// Stand-in for the data service's DTO QuestionListDTO (a question in a category's list): only the fields the edit service uses.
package at.letto.data.dto.question.list;

import at.letto.tools.enums.QuestionType;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class QuestionListDTO {
    private int id;
    private int idCategory;
    private String name;
    private QuestionType questionType;
    private int sort;
    /** die Frage ist im Test, für den die Liste geladen wurde */
    private boolean inTest;
    private List<QuestionKompetenzDTO> kompetenzen = new ArrayList<>();
}
