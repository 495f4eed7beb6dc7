// Stand-in for the data service's DTO CategoryKompetenzDto (a competence linked to a category): only the fields the edit service uses.
package at.letto.data.dto.category.kompetenzen;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CategoryKompetenzDto {
    private int id;
    private int idCategory;
    private int idKompetenz;
}
