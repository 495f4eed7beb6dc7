// Stand-in for the data service's DTO PairIntString: only the fields the edit service uses.
package at.letto.data.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PairIntString {
    private int val1;
    private String val2;
}
