/*
 * Drives the question endpoints of the teacher API and checks counts, order and content through
 * later loads. count reads questionsInCategory of a category, insert adds a question of a given
 * type at position 0 of a category, and names turns a list answer into question names. The tests
 * cover insert, clone, delete and move with matching counts, sorting in memory and in the
 * database, competences and rights on save, text history, search, penalty, and the sub-questions
 * each question type starts with.
 */
package at.letto.lettoedit.questions;

import at.letto.lettoedit.EditTestBase;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Questions and the rules of changeQuestionType and of the competences on save. */
class QuestionsTest extends EditTestBase {

    private static final String Q = "/edit/api/teacher/question/";

    /**
     * Callers compare this count before and after a change rather than with fixed numbers.
     */
    private long count(int idCat) throws Exception {
        return data("/edit/api/teacher/category_edit/load_categ", teacher(), "" + idCat).get("questionsInCategory").asLong();
    }

    private JsonNode insert(String typ, int idCat) throws Exception {
        return data(Q + "insert_question", teacher(),
                Map.of("typ", typ, "idCat", "" + idCat, "name", "Neu " + typ, "pos", "0", "idLinkQuestion", "0"));
    }

    private List<String> names(JsonNode list) {
        List<String> names = new ArrayList<>();
        list.forEach(q -> names.add(q.get("name").asText()));
        return names;
    }

    @Test
    void insertCloneDeleteMove() throws Exception {
        // Counts are taken first so each check is relative: the insert gives n8 + 1, the clone n8
        // + 2, the delete n8 + 1 again.
        long n8 = count(8), n4 = count(4);
        // A new numerical question starts with unit penalty 0.2, a 1% tolerance on its first
        // answer and competence 1 on its first sub-question.
        JsonNode q = insert("MoodleNumerical", 8);
        int id = q.get("id").asInt();
        assertEquals(0.2, q.get("unitPenalty").asDouble());
        JsonNode sq = q.get("subQuestions").get(0);
        assertEquals("1%", sq.get("answers").get(0).get("tolerance").asText());
        assertEquals(1, sq.get("kompetenzen").get(0).get("idKompetenz").asInt());
        assertEquals(n8 + 1, count(8));

        int idClone = data(Q + "clone_question", teacher(), Map.of("idQuestion", "" + id, "idCategory", "8", "pos", "1")).get("id").asInt();
        assertTrue(idClone != id);
        assertEquals(n8 + 2, count(8));
        data(Q + "delete_question", teacher(), Map.of("idQuestion", "" + idClone, "idCategory", "8"));
        assertEquals(n8 + 1, count(8));

        // Moving to category 4 at position 0 shifts one question from 8 to 4, and load_in_category
        // then lists it first.
        assertEquals(4, data(Q + "move_question", teacher(), Map.of("idQuestion", "" + id, "idCategory", "4", "pos", "0")).get("idCategory").asInt());
        assertEquals(n4 + 1, count(4));
        assertEquals(n8, count(8));
        assertEquals(id, data(Q + "load_in_category", teacher(), Map.of("idCateg", "4", "idTest", "0")).get(0).get("id").asInt());

        // a linked question belongs to the teacher who inserts it
        assertEquals(2, data(Q + "insert_question", teacher(), Map.of("typ", "LinkedQuestion", "idCat", "4", "name", "Link",
                "pos", "0", "idLinkQuestion", "1")).get("idUser").asInt());
    }

    @Test
    void listAndOrder() throws Exception {
        // With idTest 1 each entry carries inTest, true for the first question, next to its
        // competence names.
        JsonNode list = data(Q + "load_in_category", teacher(), Map.of("idCateg", "8", "idTest", "1"));
        assertTrue(list.get(0).get("kompetenzen").findValuesAsText("kompetenz").contains("Lineare Gleichungen lösen"));
        assertTrue(list.get(0).get("inTest").asBoolean());

        // The stream compare checks a case-insensitive order without naming any question.
        List<String> sorted = names(data(Q + "sort_question_list", teacher(), Map.of("idCat", "10", "idTest", "0")));
        assertEquals(sorted.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList(), sorted);
        List<JsonNode> reversed = new ArrayList<>();
        data(Q + "load_in_category", teacher(), Map.of("idCateg", "10", "idTest", "0")).forEach(reversed::add);
        Collections.reverse(reversed);
        // Sending the loaded list reversed stores that order, so the next load gives the names
        // reversed.
        data(Q + "sort_questions_in_database", teacher(), reversed);
        assertEquals(reversed.stream().map(r -> r.get("name").asText()).toList(),
                names(data(Q + "load_in_category", teacher(), Map.of("idCateg", "10", "idTest", "0"))));

        List<String> vorher = names(data(Q + "load_in_category", teacher(), Map.of("idCateg", "4", "idTest", "0")));
        // Id 999 does not exist; the request fails with question.notFound and category 4 keeps its
        // old order, so nothing is partly reordered.
        assertEquals("question.notFound", error(Q + "sort_questions_in_database", teacher(),
                List.of(Map.of("id", 4), Map.of("id", 999), Map.of("id", 2))));
        assertEquals(vorher, names(data(Q + "load_in_category", teacher(), Map.of("idCateg", "4", "idTest", "0"))));

        assertEquals(1, data(Q + "load_used_tests", teacher(), "1").get(0).get("idTest").asInt());
    }

    @Test
    void loadAndSave() throws Exception {
        // The new competence entry is a copy of the first one with id 0 and idKompetenz 2.
        ObjectNode q = (ObjectNode) data(Q + "load_question", teacher(), "1");
        assertEquals("Lineare Gleichung", q.get("name").asText());
        ((ObjectNode) q.get("moodleTexte").get(0)).put("text", "Löse 3x + 5 = 20. x = ?");
        // the question carries a competence of its category (1) and another one (2)
        ObjectNode komp2 = ((ObjectNode) q.get("subQuestions").get(0).get("kompetenzen").get(0).deepCopy()).put("id", 0).put("idKompetenz", 2);
        ((com.fasterxml.jackson.databind.node.ArrayNode) q.get("subQuestions").get(0).get("kompetenzen")).add(komp2);
        // n marks the drops counted so far, so dropsSince(n) lists only what the save drops.
        int n = drops();
        JsonNode saved = data(Q + "save_question", teacher(), Map.of("questionDto", q, "pos", 0));
        assertEquals("Löse 3x + 5 = 20. x = ?", saved.get("moodleTexte").get(0).get("text").asText());
        // the category's competence is replaced, the other one stays
        List<Integer> komps = new ArrayList<>();
        saved.get("subQuestions").get(0).get("kompetenzen").forEach(k -> komps.add(k.get("idKompetenz").asInt()));
        // Competence 2 stays first and the replaced competence 1 follows it.
        assertEquals(List.of(2, 1), komps);
        assertTrue(data(Q + "load_texthistory", teacher(), "1").findValuesAsText("text").contains("Löse 3x + 5 = 20. x = ?"));
        // Saving question 1 must drop both the question and test 1, which uses it.
        assertTrue(dropsSince(n).containsAll(List.of("question 1", "test 1")));

        JsonNode msg = data(Q + "quest_save_msg", teacher(), Map.of("idQuestion", 2, "message", "geprüft", "icon", "PROCESSING"));
        assertEquals("geprüft", msg.get("questionComment").get("message").asText());
    }

    @Test
    void saveSlips() throws Exception {
        JsonNode q = data(Q + "load_question", teacher(), "2");
        // teacher2 may not change question 2; question 5 cannot be loaded and gives
        // question.decryptError.
        assertEquals("err.question.noChangeRights", error(Q + "save_question", teacher2(), Map.of("questionDto", q, "pos", 0)));
        assertEquals("question.decryptError", error(Q + "load_question", teacher(), "5"));
    }

    @Test
    void textHistory() throws Exception {
        data(Q + "save_texthistory", teacher(), Map.of("idQuestion", 3, "text", "Wie heißt Österreichs Hauptstadt?", "user", "Anna Huber"));
        assertEquals("Wie heißt Österreichs Hauptstadt?", data(Q + "load_texthistory", teacher(), "3").get(0).get("text").asText());
    }

    @Test
    void searchAndPenalty() throws Exception {
        // Search ignores case: primzahl finds only the question named Primzahl.
        assertEquals(List.of("Primzahl"), names(data(Q + "search_question", teacher(), Map.of("search", "primzahl"))));
        // Question 3 lies in category 4, so the penalty of 10 set there shows on it.
        data(Q + "change_penalty", teacher(), Map.of("idCategory", 4, "penalty", 10));
        assertEquals(10, data(Q + "load_question", teacher(), "3").get("penalty").asDouble());
    }

    @Test
    void changeQuestionTypeFamilies() throws Exception {
        // mode of each sub-question and the number of answers of the first one
        Map<String, String> expected = Map.of(
                "MoodleCalculated", "[CALCULATED] 1",
                "MoodleEssay", "[TEXT, IMAGE] 1",
                "MoodleMultichoice", "[MULTICHOICE] 0",
                "MoodleMatching", "[ZUORDNUNG] 0",
                "MoodleShortAnswer", "[TEXT] 1",
                "MoodleNumerical", "[CALCULATED] 1",
                "MoodleTrueFalse", "[MULTICHOICE] 2",
                "MoodleCloze", "[] 0");
        // Each entry is checked on its own, so the unordered Map.of does no harm; every new
        // question of each type must carry six moodleTexte.
        for (var e : expected.entrySet()) {
            JsonNode q = insert(e.getKey(), 4);
            assertEquals(e.getKey(), q.get("questionType").asText());
            assertEquals(6, q.get("moodleTexte").size());
            JsonNode sqs = q.get("subQuestions");
            // Built as the list of sub-question modes and the answer count of the first
            // sub-question, 0 when there is none, as for MoodleCloze.
            String got = sqs.findValuesAsText("mode") + " " + (sqs.isEmpty() ? 0 : sqs.get(0).get("answers").size());
            assertEquals(e.getValue(), got, e.getKey());
        }
        // only the "true" answer of a new true/false question is right
        assertEquals(List.of(100.0, 0.0), insert("MoodleTrueFalse", 4).at("/subQuestions/0/answers").findValues("fraction")
                .stream().map(JsonNode::asDouble).toList());
    }
}
