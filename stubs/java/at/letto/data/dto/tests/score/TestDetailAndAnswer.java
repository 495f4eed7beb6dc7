// Stand-in for the data service's DTO TestDetailAndAnswer (a detail's id with its answer JSON): only what the edit service uses.
package at.letto.data.dto.tests.score;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestDetailAndAnswer {
    private int idDetail;
    private String jsonAnswer;
}
