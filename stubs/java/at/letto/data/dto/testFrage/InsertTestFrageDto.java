// Stand-in for the data service's DTO InsertTestFrageDto (questions to put into a test group): only what the edit service uses.
package at.letto.data.dto.testFrage;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class InsertTestFrageDto {
    private int idTest;
    private int idGruppe;
    private List<Integer> idQuestions = new Vector<>();
}
