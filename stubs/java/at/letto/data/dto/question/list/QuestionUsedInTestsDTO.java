// Stand-in for the data service's DTO QuestionUsedInTestsDTO: only the fields the edit service uses.
package at.letto.data.dto.question.list;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuestionUsedInTestsDTO {
    private int idTest;
    private String name;
}
