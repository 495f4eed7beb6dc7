// Stand-in for the data service's category REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.category.CategoryDTO;
import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.category.kompetenzen.SaveKompetenzenDto;
import at.letto.data.dto.category.kompetenzen.SaveSingleKompetenzenDto;
import at.letto.data.dto.category.rechte.RechteCategoryDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.tools.rest.DtoAndMsg;

import java.util.List;

public class RestCategory {

    private final RestLettoDataService parent;

    public RestCategory(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<List<CategoryDTO>> loadAllCategories() {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.loadAllCategories");
    }

    public DtoAndMsg<CategoryDTO> insertCategory(int idParent, String name, int pos, boolean global, boolean priv, String link) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.insertCategory");
    }

    public DtoAndMsg<String> renameCategory(int id, String name) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.renameCategory");
    }

    public DtoAndMsg<String> setPrivate(int id, boolean priv) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.setPrivate");
    }

    public DtoAndMsg<String> updateCategoryEinheit(int id, String ehKorrText, boolean eh) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.updateCategoryEinheit");
    }

    public DtoAndMsg<String> deleteCategory(int id, boolean force) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.deleteCategory");
    }

    public DtoAndMsg<String> setCategoriesOrder(List<Integer> ids) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.setCategoriesOrder");
    }

    public DtoAndMsg<String> moveCateg(int idCat, int idZiel, List<Integer> idsOrder) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.moveCateg");
    }

    public DtoAndMsg<List<CategoryKompetenzDto>> loadKompetenzenForCategory(int idCategory) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.loadKompetenzenForCategory");
    }

    public DtoAndMsg<String> saveKompetenzenForCategory(SaveKompetenzenDto komp) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.saveKompetenzenForCategory");
    }

    public DtoAndMsg<String> saveSingleKompetenz(SaveSingleKompetenzenDto komp) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.saveSingleKompetenz");
    }

    public DtoAndMsg<List<RechteCategoryDto>> loadAllRechte() {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.loadAllRechte");
    }

    public DtoAndMsg<List<RechteCategoryDto>> loadRechteForCategory(int idCategory) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.loadRechteForCategory");
    }

    public DtoAndMsg<String> changeRechte(RechteCategoryDto r) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.changeRechte");
    }

    public DtoAndMsg<Integer> addRechte(RechteCategoryDto r) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.addRechte");
    }

    public DtoAndMsg<String> deleteRechte(RechteCategoryDto r) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestCategory.deleteRechte");
    }
}
