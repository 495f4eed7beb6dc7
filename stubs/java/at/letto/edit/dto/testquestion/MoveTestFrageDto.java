// Stand-in for the edit service's DTO MoveTestFrageDto: only the fields the edit service uses.
package at.letto.edit.dto.testquestion;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MoveTestFrageDto {
    private int from;
    private int to;
    private int idBereich;
    private int idTest;
}
