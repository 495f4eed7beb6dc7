// Stand-in for the edit service's DTO GroupingTestFragenDto: only the fields the edit service uses.
package at.letto.edit.dto.testquestion;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GroupingTestFragenDto {
    private int idTest;
    private List<Integer> idsTestfragen;
    private int anzahl;
}
