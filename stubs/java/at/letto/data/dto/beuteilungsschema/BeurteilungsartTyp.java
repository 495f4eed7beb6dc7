// Stand-in for the data service's kind of a Beurteilungsart: only what the edit service asks of it.
package at.letto.data.dto.beuteilungsschema;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BeurteilungsartTyp {
    private boolean checkPossible;
}
