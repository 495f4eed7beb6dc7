// Stand-in for the data service's DTO of one step of a grading scale: its grade applies from abProzent percent on.
package at.letto.data.dto.beuteilungsschema;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BewertungDTO {
    private String note;
    private String symbol;
    private double abProzent;
}
