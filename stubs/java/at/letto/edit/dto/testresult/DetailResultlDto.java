// Stand-in for the edit service's DTO DetailResultlDto (one answer cell of the results table): only the fields the edit service uses.
package at.letto.edit.dto.testresult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DetailResultlDto {
    private int id;
    private int idTestVersuch;
    private int idTestFrage;
    private int idGruppeFragen;
    private String colorClass;
    private Double points;
    private int bpNr;
    private String fragenName;
    private String feedbackDocument;
    private List<String> files;
    private List<String> inputs;
    private List<String> feedbacks;
    private String user;
}
