// Stand-in for the data service's DTO TestInhaltDto (a whole test: settings, groups, Bereiche, groupings, questions): only what the edit service uses.
package at.letto.data.dto.tests;

import at.letto.globalinterfaces.IdEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestInhaltDto implements IdEntity {
    private int idTest;
    private TestEigenschaftsDto testEigenschaften;
    private List<TestGruppeDto> testGruppen = new Vector<>();

    @JsonIgnore
    @Override
    public int getId() {
        return idTest;
    }
}
