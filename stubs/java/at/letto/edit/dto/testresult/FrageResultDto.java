// Stand-in for the edit service's DTO FrageResultDto: only the fields the edit service uses.
package at.letto.edit.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FrageResultDto {
    private int idFrage;
    private String fragenName;
}
