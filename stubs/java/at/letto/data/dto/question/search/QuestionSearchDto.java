// Stand-in for the data service's DTO QuestionSearchDto: only the fields the edit service uses.
package at.letto.data.dto.question.search;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class QuestionSearchDto {
    /** gesucht wird im Namen und im Fragetext */
    private String search;
}
