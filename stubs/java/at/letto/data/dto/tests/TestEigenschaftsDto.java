// Stand-in for the data service's DTO TestEigenschaftsDto (the settings of a test): only what the edit service uses.
package at.letto.data.dto.tests;

import at.letto.data.dto.enums.FeedbackMode;
import at.letto.data.dto.gruppierung.GruppierungDto;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestEigenschaftsDto {
    private int id;
    private String name;
    private int idLk;
    private int idAcitiviy;
    private int idKlassenbeurteilung;
    private int idBeurteilung;
    /** Beurteilungsart des Tests */
    private String mode;
    private boolean visible;
    private String password;
    private String ipRange;
    private Date testStart;
    private boolean stop;
    private Date testStop;
    /** Dauer in Minuten */
    private int dauer;
    private int erlaubteVersuche;
    private boolean dontLeave;
    private boolean fixReihenfolge;
    private boolean fragenMischen;
    private boolean abzugBeiMehrfachantwort;
    private boolean onRamp;
    private FeedbackMode feedback;
    private String pathToDocuments;
    private GruppierungDto gruppierungen;
}
