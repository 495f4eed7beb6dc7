// Stand-in for the edit service's DTO TestResultsDto: only the fields the edit service uses.
package at.letto.edit.dto.testresult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestResultsDto {
    private List<TestGruppeResultsDto> gruppen;
    private String testName;
    private boolean gruppenInfo;
}
