// Stand-in for the data service's DTO TestGruppeDto (a question group (variant) of a test): only what the edit service uses.
package at.letto.data.dto.tests;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestGruppeDto {
    private int id;
    private String gruppenName;
    private List<TestBereichDto> bereiche = new Vector<>();
}
