// Stand-in for the data service's DTO SaveRechteDto: only the fields the edit service uses.
package at.letto.data.dto.category.rechte;

import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SaveRechteDto {
    private int idCategory;
    private List<RechteCategoryDto> rechte;
}
