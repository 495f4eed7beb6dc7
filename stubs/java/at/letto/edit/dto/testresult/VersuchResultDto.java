// Stand-in for the edit service's DTO VersuchResultDto (one attempt row of the results table): only the fields the edit service uses.
package at.letto.edit.dto.testresult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VersuchResultDto {
    private int id;
    private int idLk;
    private int idUser;
    private int idGruppe;
    private String fullname;
    private String sokratesId;
    private String info;
    private String schuelergruppe;
    private boolean finished;
    private Double punkteIst;
    private Double punkteSoll;
    private Double prozent;
    private String note;
    private String startDatum;
    private String stopDatum;
    private boolean focusLost;
    private boolean focusLostCleared;
    private String focusLostProtokoll;
    private String indexStartQuestion;
    private String reihenfolge;
    private List<DetailResultlDto> details;
    private String lastSelection;
}
