// Stand-in for the data service's DTO TestVersuchDto (a student's attempt at a test, with its details): only what the edit service uses.
package at.letto.data.dto.tests;

import at.letto.data.dto.beuteilungsschema.NoteAndSymbol;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestVersuchDto {
    private int id;
    private int idTest;
    private int idUser;
    private int idLk;
    private int idTestGruppe;
    private String fullname;
    private String sokratesId;
    private String schuelergruppe;
    private Date startDatum;
    private Date stopDatum;
    private boolean finished;
    private Double punkteIst;
    private Double punkteSoll;
    /** Anteil der Punkte 0..1 */
    private Double prozent;
    private NoteAndSymbol noteAndSymbol;
    private boolean focusLost;
    private boolean focusLostCleared;
    private String focusLostProtokoll;
    private String indexStartQuestion;
    private int idDetailStart;
    /** Reihenfolge der Details, z.B. "[2, 0, 1]" */
    private String reihenfolge;
    private String lastSelection;
    /** Zeit für den Test in Sekunden */
    private int openTestTime;
    private boolean usedForKatalog;
    private List<TestBereichDetailsDto> bereiche = new Vector<>();

    /** Notensymbol des Versuchs */
    @JsonIgnore
    public String getNote() {
        return noteAndSymbol == null ? null : noteAndSymbol.getSymbol();
    }
}
