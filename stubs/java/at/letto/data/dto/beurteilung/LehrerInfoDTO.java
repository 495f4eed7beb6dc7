// Stand-in for the data service's DTO LehrerInfoDTO (a teacher teaching in a class): only what the edit service uses.
package at.letto.data.dto.beurteilung;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LehrerInfoDTO {
    private int idLk;
    private String lehrer;
    private String fachbez;
    private double gewichtung;
    private String colorClass;
}
