// Stand-in for the data service's DTO of one test on a student's dashboard, with the state of the last attempt: only what the edit service passes on.
package at.letto.data.dto.dashboard;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DashboardTestDto {
    private int idTest;
    private int idLk;
    private String name;
    private String gegenstand;
    private int anzahlVersuche;
    /** der letzte Versuch ist abgeschlossen */
    private boolean finished;
    private Double punkteIst;
    private Double punkteSoll;
    /** Anteil der Punkte 0..1 */
    private Double prozent;
}
