// Stand-in for the data service's DTO ReturnSaveQuestionDto: only the fields the edit service uses.
package at.letto.data.dto.question.list;

import at.letto.data.dto.question.QuestionDTO;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ReturnSaveQuestionDto {
    private QuestionDTO questionDto;
    private List<Integer> idsTests = new ArrayList<>();
}
