// Stand-in for the data service's DTO for an assessment given by another teacher (Fremdbeurteilung): only the fields the edit service uses.
package at.letto.data.dto.beurteilung;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FremdBeurteilungDTO {
    private int idBeurteilung;
    private int idUser;
    private String vorname;
    private String nachname;
}
