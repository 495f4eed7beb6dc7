// Stand-in for the data service's DTO KompetenzBeurteilungsDTO (a competence linked to an assessment): only what the edit service uses.
package at.letto.data.dto.beurteilung;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class KompetenzBeurteilungsDTO {
    private int idBeurteilung;
    private int idKompetenz;
    private String kompetenzen;
    private int level;
}
