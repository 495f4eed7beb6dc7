// Stand-in for the data service's DTO StudentDto (a student with his assessments in a class): only what the edit service uses.
package at.letto.data.dto.beurteilung;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StudentDto {
    private int id;
    private String fullName2;
    private String sokratesID;
    private String gruppenName;
    private int gruppenId;
    /** Testergebnisse nach der Id des Haupttests */
    private Map<Integer, TestversuchDTO> testErgebnisse = new LinkedHashMap<>();
    /** Beurteilungen nach der Id der Klassenbeurteilung */
    private Map<Integer, BeurteilungDTO> klassenBeurteilungen = new LinkedHashMap<>();
    private List<BeurteilungDTO> indivBeurteilungen = new Vector<>();
    private NoteDTO noteWS;
    private NoteDTO noteSS;
    /** Ergebnis nach der Id der LK */
    private Map<Integer, ErgebnisNachLehrer> ergebnisseNachLehrern = new LinkedHashMap<>();
}
