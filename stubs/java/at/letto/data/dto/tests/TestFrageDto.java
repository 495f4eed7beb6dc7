// Stand-in for the data service's DTO TestFrageDto (a question placed in a test): only what the edit service uses.
package at.letto.data.dto.tests;

import at.letto.globalinterfaces.IdEntity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestFrageDto implements IdEntity {
    private int id;
    private int idQuestion;
    private int idCategory;
    private String name;
    private double points;
    /** Id der Gruppierung, 0 wenn nicht gruppiert */
    private int gruppierung;
    private int anzahlInGruppe;
    private int posInGruppe;
}
