// Stand-in for the data service's category REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.category.CategoryDTO;
import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.category.kompetenzen.SaveKompetenzenDto;
import at.letto.data.dto.category.kompetenzen.SaveSingleKompetenzenDto;
import at.letto.data.dto.category.rechte.RechteCategoryDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.data.restclient.SchoolWorld;
import at.letto.tools.Listen;
import at.letto.tools.rest.DtoAndMsg;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

public class RestCategory {

    private final RestLettoDataService parent;

    public RestCategory(RestLettoDataService parent) {
        this.parent = parent;
    }

    private SchoolWorld w() {
        return parent.world();
    }

    private CategoryDTO find(int id) {
        return w().categories.stream().filter(c -> c.getId() == id).findFirst().orElse(null);
    }

    /** the children of a category in their order */
    private List<CategoryDTO> children(int idParent) {
        return w().categories.stream().filter(c -> Objects.equals(c.getIdParent(), idParent))
                .sorted(Comparator.comparingInt(CategoryDTO::getOrderCol).thenComparingInt(CategoryDTO::getId))
                .toList();
    }

    private void setOrder(List<Integer> ids) {
        for (int i = 0; i < ids.size(); i++) {
            CategoryDTO c = find(ids.get(i));
            if (c != null) c.setOrderCol(i);
        }
    }

    public DtoAndMsg<List<CategoryDTO>> loadAllCategories() {
        List<CategoryDTO> cats = SchoolWorld.copy(w().categories);
        cats.sort(Comparator.comparingInt(CategoryDTO::getOrderCol).thenComparingInt(CategoryDTO::getId));
        cats.forEach(c -> c.setQuestionsInCategory(w().questions.stream().filter(q -> q.getIdCategory() == c.getId()).count()));
        return SchoolWorld.ok(cats);
    }

    public DtoAndMsg<CategoryDTO> insertCategory(int idParent, String name, int pos, boolean global, boolean priv, String link) {
        if (find(idParent) == null) return SchoolWorld.err("cat.notFound");
        CategoryDTO c = new CategoryDTO();
        c.setId(SchoolWorld.nextId(w().categories, CategoryDTO::getId));
        c.setIdParent(idParent);
        c.setName(name);
        c.setGlobalCategory(global);
        c.setPrivateCategory(priv);
        List<Integer> ids = new Vector<>(children(idParent).stream().map(CategoryDTO::getId).toList());
        if (pos >= 0 && pos < ids.size()) ids.add(pos, c.getId());
        else ids.add(c.getId());
        w().categories.add(c);
        setOrder(ids);
        return SchoolWorld.ok(SchoolWorld.copy(c));
    }

    public DtoAndMsg<String> renameCategory(int id, String name) {
        CategoryDTO c = find(id);
        if (c == null) return SchoolWorld.err("cat.notFound");
        c.setName(name);
        return SchoolWorld.ok("");
    }

    public DtoAndMsg<String> setPrivate(int id, boolean priv) {
        CategoryDTO c = find(id);
        if (c == null) return SchoolWorld.err("cat.notFound");
        c.setPrivateCategory(priv);
        return SchoolWorld.ok("");
    }

    public DtoAndMsg<String> updateCategoryEinheit(int id, String ehKorrText, boolean eh) {
        CategoryDTO c = find(id);
        if (c == null) return SchoolWorld.err("cat.notFound");
        c.setEinheitenKorrText(ehKorrText);
        c.setEinheitenKorr(eh);
        return SchoolWorld.ok("");
    }

    /** without force only an empty category (no sub-categories, no questions) is deleted */
    public DtoAndMsg<String> deleteCategory(int id, boolean force) {
        CategoryDTO c = find(id);
        if (c == null) return SchoolWorld.err("cat.notFound");
        List<Integer> ids = new Vector<>();
        collect(id, ids);
        if (!force && (ids.size() > 1 || w().questions.stream().anyMatch(q -> q.getIdCategory() == id)))
            return SchoolWorld.err("cat.notEmpty");
        w().categories.removeIf(x -> ids.contains(x.getId()));
        w().rechte.removeIf(r -> ids.contains(r.getIdCategory()));
        w().categoryKompetenzen.removeIf(k -> ids.contains(k.getIdCategory()));
        w().questions.removeIf(q -> ids.contains(q.getIdCategory()));
        return SchoolWorld.ok("");
    }

    private void collect(int id, List<Integer> ids) {
        ids.add(id);
        children(id).forEach(c -> collect(c.getId(), ids));
    }

    public DtoAndMsg<String> setCategoriesOrder(List<Integer> ids) {
        setOrder(ids);
        return SchoolWorld.ok("");
    }

    public DtoAndMsg<String> moveCateg(int idCat, int idZiel, List<Integer> idsOrder) {
        CategoryDTO c = find(idCat);
        if (c == null || find(idZiel) == null) return SchoolWorld.err("cat.notFound");
        c.setIdParent(idZiel);
        setOrder(idsOrder);
        return SchoolWorld.ok("");
    }

    public DtoAndMsg<List<CategoryKompetenzDto>> loadKompetenzenForCategory(int idCategory) {
        return SchoolWorld.ok(SchoolWorld.copy(w().categoryKompetenzen.stream()
                .filter(k -> k.getIdCategory() == idCategory).toList()));
    }

    /** the category's competences become exactly the given ones */
    public DtoAndMsg<String> saveKompetenzenForCategory(SaveKompetenzenDto komp) {
        if (find(komp.getIdCategory()) == null) return SchoolWorld.err("cat.notFound");
        List<CategoryKompetenzDto> table = w().categoryKompetenzen;
        table.removeIf(k -> k.getIdCategory() == komp.getIdCategory() && !komp.getIdsKompetenzen().contains(k.getIdKompetenz()));
        komp.getIdsKompetenzen().stream().distinct()
                .filter(idK -> table.stream().noneMatch(k -> k.getIdCategory() == komp.getIdCategory() && k.getIdKompetenz() == idK))
                .forEach(idK -> {
                    CategoryKompetenzDto k = new CategoryKompetenzDto();
                    k.setId(SchoolWorld.nextId(table, CategoryKompetenzDto::getId));
                    k.setIdCategory(komp.getIdCategory());
                    k.setIdKompetenz(idK);
                    table.add(k);
                });
        return SchoolWorld.ok("");
    }

    public DtoAndMsg<String> saveSingleKompetenz(SaveSingleKompetenzenDto komp) {
        CategoryDTO c = find(komp.getIdCategory());
        if (c == null) return SchoolWorld.err("cat.notFound");
        c.setIdKompetenz(komp.getIdThema());
        return SchoolWorld.ok("");
    }

    public DtoAndMsg<List<RechteCategoryDto>> loadAllRechte() {
        return SchoolWorld.ok(SchoolWorld.copy(w().rechte));
    }

    public DtoAndMsg<List<RechteCategoryDto>> loadRechteForCategory(int idCategory) {
        return SchoolWorld.ok(SchoolWorld.copy(w().rechte.stream()
                .filter(r -> r.getIdCategory() == idCategory).toList()));
    }

    public DtoAndMsg<String> changeRechte(RechteCategoryDto r) {
        int i = Listen.indexOf(w().rechte, r.getId());
        if (i < 0) return SchoolWorld.err("rechte.notFound");
        w().rechte.set(i, SchoolWorld.copy(r));
        return SchoolWorld.ok("");
    }

    public DtoAndMsg<Integer> addRechte(RechteCategoryDto r) {
        RechteCategoryDto n = SchoolWorld.copy(r);
        n.setId(SchoolWorld.nextId(w().rechte, RechteCategoryDto::getId));
        w().rechte.add(n);
        return SchoolWorld.ok(n.getId());
    }

    public DtoAndMsg<String> deleteRechte(RechteCategoryDto r) {
        w().rechte.removeIf(x -> x.getId() == r.getId());
        return SchoolWorld.ok("");
    }
}
