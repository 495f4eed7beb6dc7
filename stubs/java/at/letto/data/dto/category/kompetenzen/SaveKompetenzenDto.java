// Stand-in for the data service's DTO SaveKompetenzenDto (the competences of a category): only the fields the edit service uses.
package at.letto.data.dto.category.kompetenzen;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SaveKompetenzenDto {
    private int idCategory;
    private List<Integer> idsKompetenzen = new ArrayList<>();
}
