// Stand-in for the data service's DTO NoteAndSymbol: a grade's name and its symbol.
package at.letto.data.dto.beuteilungsschema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NoteAndSymbol {
    private String note;
    private String symbol;
}
