// Stand-in for the data service's DTO RechteCategoryDto (a user's rights on a category): only the fields the edit service uses.
package at.letto.data.dto.category.rechte;

import at.letto.globalinterfaces.IdEntity;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RechteCategoryDto implements IdEntity {
    private int id;
    private int idUser;
    private int idCategory;
    private boolean change;
    private boolean delete;
    private boolean insert;
    private String user;

    /** true, wenn sich die Rechte gegenüber r unterscheiden */
    public boolean changed(RechteCategoryDto r) {
        return idUser != r.idUser || idCategory != r.idCategory
                || change != r.change || delete != r.delete || insert != r.insert;
    }
}
