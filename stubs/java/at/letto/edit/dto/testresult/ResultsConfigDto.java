// Stand-in for the edit service's DTO ResultsConfigDto: only the fields the edit service uses.
package at.letto.edit.dto.testresult;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ResultsConfigDto {
    private int idTest;
    private int idTestVersuch;
    private int idUser;
    private boolean allStudents;
    private boolean showNoGroups;
}
