/*
 * Reads the category tree of school demo as Huber and as Mayer through the category_edit
 * endpoints. It checks names, question counts, competences, the rights flags on each node, and the
 * HTML print and JSON export. The last test inserts an empty question to check how it prints.
 * CategoryChangeTest imports P and child.
 */
package at.letto.lettoedit.category;

import at.letto.lettoedit.EditTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Browsing, printing and exporting categories, and the rights rules of the tree; changes nothing. */
class CategoryTreeTest extends EditTestBase {

    /**
     * Prefix of every category endpoint; each call appends its action name.
     */
    static final String P = "/edit/api/teacher/category_edit/";

    /**
     * Linear search over the children by name; it returns the first match, or null so that absence
     * can be asserted. cat must carry a categories array.
     */
    static JsonNode child(JsonNode cat, String name) {
        for (JsonNode c : cat.get("categories")) if (c.get("name").asText().equals(name)) return c;
        return null;
    }

    /**
     * Packs the change, insert and delete flags in that order, to match containsExactly calls on
     * the tree nodes.
     */
    static boolean[] rights(JsonNode c) {
        return new boolean[]{c.get("change").asBoolean(), c.get("insert").asBoolean(), c.get("delete").asBoolean()};
    }

    @Test
    void browse() throws Exception {
        assertThat(data(P + "load_users", teacher(), "")).extracting(JsonNode::asText).containsExactly("huber", "mayer");
        assertThat(data(P + "load_main_categs", teacher(), "")).extracting(JsonNode::asText)
                .containsExactly("Mathematik", "Physik");
        JsonNode cat = data(P + "load_categ", teacher(), "8");
        assertThat(cat.get("name").asText()).isEqualTo("Gleichungen");
        assertThat(cat.get("idKompetenz").asInt()).isEqualTo(1);

        JsonNode root = data(P + "load_tree", teacher(), "");
        assertThat(root.get("name").asText()).isEqualTo("Demo-Schule");
        JsonNode mathe = child(root, "Mathematik");
        assertThat(mathe.get("categories")).extracting(c -> c.get("name").asText())
                .containsExactly("Allgemein", "huber", "mayer");
        JsonNode algebra = child(child(mathe, "huber"), "Algebra");
        assertThat(child(algebra, "Gleichungen").get("kompetenz").asText()).isEqualTo("Lineare Gleichungen lösen");
        // Algebra's sum includes the question of its child Gleichungen; assertSums checks the same
        // rule over the whole tree.
        assertThat(algebra.get("sumQuestions").asInt()).isEqualTo(1);
        assertSums(root);

        JsonNode sub = data(P + "load_tree_from_cat", teacher(), "7");
        assertThat(sub.get("name").asText()).isEqualTo("Algebra");
        assertThat(child(sub, "Gleichungen").get("sumQuestions").asInt()).isEqualTo(1);
    }

    /** each sum is the category's own questions plus its children's sums */
    static void assertSums(JsonNode c) {
        // Recurses first, so each child's sum is verified before it is added. Example: 0 own
        // questions and child sums of 1 and 2 must report 3.
        int sum = c.get("questionsInCategory").asInt();
        for (JsonNode ch : c.get("categories")) {
            assertSums(ch);
            sum += ch.get("sumQuestions").asInt();
        }
        assertThat(c.get("sumQuestions").asInt()).as(c.get("name").asText()).isEqualTo(sum);
    }

    @Test
    void rightsInTheTree() throws Exception {
        // huber: everything in the own user category, private Geometrie visible
        JsonNode huber = child(child(data(P + "load_tree", teacher(), ""), "Mathematik"), "huber");
        // Huber holds every flag in his own user category and sees his private Geometrie.
        assertThat(rights(huber)).containsExactly(true, true, true);
        assertThat(rights(child(huber, "Geometrie"))).containsExactly(true, true, true);

        // mayer: rights on Algebra inherited by Gleichungen, private Geometrie hidden, own category all
        JsonNode mathe = child(data(P + "load_tree", teacher2(), ""), "Mathematik");
        JsonNode fremd = child(mathe, "huber");
        // For Mayer, Huber's user category carries no rights, and the private Geometrie is left
        // out of the tree.
        assertThat(rights(fremd)).containsExactly(false, false, false);
        assertThat(child(fremd, "Geometrie")).isNull();
        JsonNode algebra = child(fremd, "Algebra");
        // Mayer's right on Algebra gives change and insert without delete, and Gleichungen
        // inherits the same flags.
        assertThat(rights(algebra)).containsExactly(true, true, false);
        assertThat(rights(child(algebra, "Gleichungen"))).containsExactly(true, true, false);
        assertThat(rights(child(mathe, "mayer"))).containsExactly(true, true, true);
    }

    @Test
    void printAndExport() throws Exception {
        // print_category takes a map with a numeric idCategory, while export_category takes the
        // bare id; the export's JSON comes as text and is parsed again.
        String html = data(P + "print_category", teacher(), Map.of("idCategory", 4)).asText();
        assertThat(html).startsWith("<h1>huber</h1>").contains("<h2>Primzahl</h2>", "Welche der Zahlen ist eine Primzahl?");
        JsonNode export = mapper.readTree(data(P + "export_category", teacher(), "4").asText());
        assertThat(export.get("name").asText()).isEqualTo("huber");
        assertThat(export.get("questions")).extracting(q -> q.get("name").asText())
                .containsExactly("Primzahl", "Hauptstadt", "Kreisumfang");
        // A new question without text must print under its name without the literal null.
        data("/edit/api/teacher/question/insert_question", teacher(),
                Map.of("typ", "MoodleShortAnswer", "idCat", "4", "name", "Leer", "pos", "0", "idLinkQuestion", "0"));
        assertThat(data(P + "print_category", teacher(), Map.of("idCategory", 4)).asText())
                .contains("<h2>Leer</h2>").doesNotContain("null");
    }
}
