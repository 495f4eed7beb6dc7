// Stand-in for the data service's DTO TestPunkteDTO (the points of a test's question or question group): only what the edit service uses.
package at.letto.data.dto.beurteilung;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestPunkteDTO {
    private int idTest;
    private int idFragengruppe;
    private double points;
    private int anzFragenInGruppe;
    private double sumPoints;
}
