// Stand-in for the data service's DTO of one input of a sub-question answer: only what the edit service uses.
package at.letto.data.dto.tests.testAnswer;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SqAntwortDto {
    private String input;
}
