// Stand-in for the data service's DTO FragenGruppierung (test questions of a Bereich of which anz are drawn; id 0: not grouped): only what the edit service uses.
package at.letto.data.dto.tests;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FragenGruppierung {
    private int idGruppierung;
    /** Id des Bereichs */
    private int idGruppe;
    private int anz;
    private double points;
    private List<TestFrageDto> testFragen = new Vector<>();
}
