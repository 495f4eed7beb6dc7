// Stand-in for the data service's DTO TestBereichDto (a Bereich of a test group): only what the edit service uses.
package at.letto.data.dto.tests;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestBereichDto {
    private int id;
    private List<FragenGruppierung> gruppierungen = new Vector<>();
}
