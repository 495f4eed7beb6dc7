// Stand-in for the DTO PrintConfDto (what to print): only the fields the edit service uses.
package at.letto.dto.print;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PrintConfDto {
    private Integer idCategory;
}
