// Stand-in for the edit service's DTO TestGruppeResultsDto (the results of one test group): only the fields the edit service uses.
package at.letto.edit.dto.testresult;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestGruppeResultsDto {
    private String name;
    private int idGruppe;
    private List<HeaderResultsDto> header = new Vector<>();
    private List<VersuchResultDto> versuche = new Vector<>();

    /** Column of the first header holding this test question, -1 if none does. */
    public int findFragenPos(int idTestFrage) {
        for (int i = 0; i < header.size(); i++) {
            List<FrageResultDto> fragen = header.get(i).getFragen();
            if (fragen != null && fragen.stream().anyMatch(f -> f.getIdFrage() == idTestFrage)) return i;
        }
        return -1;
    }
}
