/*
 * Changes categories through the category_edit endpoints. It checks each result in the session's
 * cached tree, and then in a tree rebuilt after clear_caches. Some changes are also read straight
 * from SchoolWorld's lists for school demo. The tests cover refused changes and their message
 * keys, category rights, competence links, and the abos filter in the teacher's user
 * configuration.
 */
package at.letto.lettoedit.category;

import at.letto.data.restclient.SchoolWorld;
import at.letto.lettoedit.EditTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static at.letto.lettoedit.category.CategoryTreeTest.P;
import static at.letto.lettoedit.category.CategoryTreeTest.child;
import static org.assertj.core.api.Assertions.assertThat;

/** Category changes reach the data (a load after clear_caches shows them), and the abos filter. */
class CategoryChangeTest extends EditTestBase {

    /**
     * Clears the caches first, so the tree is rebuilt from the current data instead of the cached
     * copy.
     */
    JsonNode freshTree(String jwt) throws Exception {
        data("/edit/api/teacher/clear_caches", jwt, "");
        return data(P + "load_tree", jwt, "");
    }

    /**
     * Huber's user category inside the main category Mathematik.
     */
    JsonNode huber(JsonNode root) {
        return child(child(root, "Mathematik"), "huber");
    }

    @Test
    void changeTheTree() throws Exception {
        // Category 4 is Huber's user category; the new category answers with insert true, so its
        // creator may insert below it.
        JsonNode neu = data(P + "insert_category", teacher(), Map.of("idParent", "4", "name", "Zahlen", "pos", "0"));
        String id = neu.get("id").asText();
        assertThat(neu.get("insert").asBoolean()).isTrue();
        data(P + "rename_category", teacher(), Map.of("id", id, "name", "Zahlenmengen"));
        data(P + "cat_einheit", teacher(), Map.of("id", id, "ehKorr", "m", "eh", "true"));
        data(P + "category_set_private", teacher(), Map.of("id", id, "priv", "true"));
        // After sort_category_force on 4 the new category sits after Algebra and Geometrie, though
        // it was inserted at position 0.
        data(P + "sort_category_force", teacher(), "4");
        // Clears the caches so load_categ returns the stored values, not the cached ones.
        data("/edit/api/teacher/clear_caches", teacher(), "");
        JsonNode cat = data(P + "load_categ", teacher(), id);
        assertThat(cat.get("name").asText()).isEqualTo("Zahlenmengen");
        assertThat(cat.get("einheitenKorrText").asText()).isEqualTo("m");
        assertThat(cat.get("privateCategory").asBoolean()).isTrue();
        assertThat(huber(freshTree(teacher())).get("categories")).extracting(c -> c.get("name").asText())
                .containsExactly("Algebra", "Geometrie", "Zahlenmengen");

        // moved under Algebra, then deleted
        data(P + "move_category", teacher(), Map.of("idCat", id, "idZiel", "7", "pos", "0"));
        // Category 7 is Algebra; the move must show in the cached tree and in the rebuilt tree.
        assertThat(child(child(huber(data(P + "load_tree", teacher(), "")), "Algebra"), "Zahlenmengen")).isNotNull();
        assertThat(child(child(huber(freshTree(teacher())), "Algebra"), "Zahlenmengen")).isNotNull();
        data(P + "delete_category", teacher(), Map.of("id", id, "force", "false"));
        // Both trees are checked again, so the delete has to reach the cache as well as the data.
        assertThat(child(child(huber(data(P + "load_tree", teacher(), "")), "Algebra"), "Zahlenmengen")).isNull();
        assertThat(child(child(huber(freshTree(teacher())), "Algebra"), "Zahlenmengen")).isNull();
    }

    @Test
    void slips() throws Exception {
        // Mayer (teacher2) has no insert right in Huber's category 4 and no change right on
        // category 9.
        assertThat(error(P + "insert_category", teacher2(), Map.of("idParent", "4", "name", "x", "pos", "0"))).isEqualTo("cat.noInsertRight");
        assertThat(error(P + "rename_category", teacher2(), Map.of("id", "9", "name", "x"))).isEqualTo("cat.noChangeRight");
        // Moving Algebra (7) under its child Gleichungen (8), or into itself, is refused as a
        // circular reference, and Algebra stays where it was.
        assertThat(error(P + "move_category", teacher(), Map.of("idCat", "7", "idZiel", "8", "pos", "0"))).isEqualTo("cat.zirkelbezug");
        assertThat(error(P + "move_category", teacher(), Map.of("idCat", "7", "idZiel", "7", "pos", "0"))).isEqualTo("cat.zirkelbezug");
        assertThat(child(huber(data(P + "load_tree", teacher(), "")), "Algebra")).isNotNull();
        // Target 2 is refused with the key for inserting into a main category.
        assertThat(error(P + "move_category", teacher(), Map.of("idCat", "7", "idZiel", "2", "pos", "0")))
                .isEqualTo("err.insert.in.maincategegory.notpossible");
    }

    @Test
    void ownUserCategoryAndInheritedRights() throws Exception {
        // a teacher may open a user category named after himself in a main category
        data(P + "insert_category", teacher2(), Map.of("idParent", "3", "name", "mayer", "pos", "0"));
        // After he creates a category named mayer under Physik (3), Mayer holds insert rights on
        // it.
        assertThat(child(child(freshTree(teacher2()), "Physik"), "mayer").get("insert").asBoolean()).isTrue();
        // mayer's right on Algebra reaches Gleichungen
        data(P + "rename_category", teacher2(), Map.of("id", "8", "name", "Gleichungen!"));
        // Mayer may rename Gleichungen (8) through his right on its parent Algebra; the rename is
        // checked straight in the data lists.
        assertThat(SchoolWorld.of("demo").categories.stream().anyMatch(c -> c.getName().equals("Gleichungen!"))).isTrue();
    }

    @Test
    void rights() throws Exception {
        // Algebra starts with one rights entry, Mayer's (user 3).
        JsonNode rechte = data(P + "load_rechte_category", teacher(), "7");
        assertThat(rechte).hasSize(1);
        // The loaded entry goes back as a map with delete set, together with a new admin entry
        // that has only change.
        Map<String, Object> mayer = mapper.convertValue(rechte.get(0), Map.class);
        mayer.put("delete", true);
        Map<String, Object> admin = Map.of("idUser", 1, "idCategory", 7, "change", true, "user", "admin");
        data(P + "save_rechte_category", teacher(), Map.of("idCategory", 7, "rechte", List.of(mayer, admin)));
        // The stored rows follow the order of the saved list, and admin's delete stays false
        // because it was not sent.
        assertThat(SchoolWorld.of("demo").rechte).filteredOn(r -> r.getIdCategory() == 7)
                .extracting(r -> r.getIdUser() + ":" + r.isDelete() + r.isChange()).containsExactly("3:truetrue", "1:falsetrue");
        assertThat(data(P + "load_rechte_category", teacher(), "7")).hasSize(2);
        // Saving the list without admin removes admin's row from the data.
        data(P + "save_rechte_category", teacher(), Map.of("idCategory", 7, "rechte", List.of(mayer)));
        assertThat(SchoolWorld.of("demo").rechte).noneMatch(r -> r.getIdUser() == 1);
        assertThat(data(P + "load_rechte_category", teacher(), "7")).hasSize(1);
    }

    @Test
    void kompetenzen() throws Exception {
        // Gleichungen (8) is linked to competence 1; the save replaces that link with 2 and 3.
        assertThat(data(P + "load_kompetenzen_category", teacher(), "8")).extracting(k -> k.get("idKompetenz").asInt())
                .containsExactly(1);
        data(P + "save_kompetenz_category", teacher(), Map.of("idCategory", 8, "idsKompetenzen", List.of(2, 3)));
        assertThat(data(P + "load_kompetenzen_category", teacher(), "8")).extracting(k -> k.get("idKompetenz").asInt())
                .containsExactly(2, 3);
        data("/edit/api/teacher/clear_caches", teacher(), "");
        // Geometrie (9) gets theme 3 after the tree was cached, and the cached tree must already
        // show the new competence.
        data(P + "single_kompetenz_category", teacher(), Map.of("idCategory", 9, "idThema", 3));
        assertThat(child(huber(data(P + "load_tree", teacher(), "")), "Geometrie").get("kompetenz").asText())
                .isEqualTo("Dreiecke konstruieren");
        assertThat(child(huber(freshTree(teacher())), "Geometrie").get("kompetenz").asText())
                .isEqualTo("Dreiecke konstruieren");
    }

    @Test
    void clearCachesAndAbos() throws Exception {
        // Fills the cache, then renames category 6 in the data directly; the cached tree lacks
        // Global until clear_caches rebuilds it.
        data(P + "load_tree", teacher(), "");
        SchoolWorld.of("demo").categories.stream().filter(c -> c.getId() == 6).forEach(c -> c.setName("Global"));
        assertThat(child(child(data(P + "load_tree", teacher(), ""), "Mathematik"), "Global")).isNull();
        assertThat(child(child(freshTree(teacher()), "Mathematik"), "Global")).isNotNull();

        // With these abos, only Mathematik is left at the top, and below it only Global and huber;
        // Mayer's user category drops out.
        String abos = "{\"useAbosCategory\":true,\"aboCategories\":\"Mathematik\",\"useAbosUsers\":true,\"aboUsers\":\"\"}";
        data("/edit/api/teacher/config/save_conf_user", teacher(), Map.of("name", "abos", "text", abos, "typ", "string"));
        JsonNode root = freshTree(teacher());
        assertThat(root.get("categories")).extracting(c -> c.get("name").asText()).containsExactly("Mathematik");
        assertThat(child(root, "Mathematik").get("categories")).extracting(c -> c.get("name").asText())
                .containsExactly("Global", "huber");
    }
}
