// Stand-in for the data service's DTO QuestionListDTO (a question in a category's list): only the fields the edit service uses.
package at.letto.data.dto.question.list;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class QuestionListDTO {
    private List<QuestionKompetenzDTO> kompetenzen = new ArrayList<>();
}
