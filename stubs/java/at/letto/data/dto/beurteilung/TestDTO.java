// Stand-in for the data service's DTO TestDTO (a test of a class, as the assessments see it): only what the edit service uses.
package at.letto.data.dto.beurteilung;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestDTO {
    private int idTest;
    private int idGruppe;
    private int idLk;
    private Date datum;
    private String beurteilungsart;
    private double punkteSoll;
    private String parentFolder;
}
