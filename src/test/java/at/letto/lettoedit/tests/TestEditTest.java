/*
 * Edits test 1 through the teacher test endpoints and checks that each change shows in the cached
 * load_full and again once the test cache is cleared. full reads the test, fromData clears the
 * cache of test 1 first so the load is built anew, and order lists the test-question ids of an
 * area by position. drops and dropsSince show which cache entries a change drops, and calcTestSum
 * runs the service's point sum on a loaded test. A fresh context per method keeps the edits apart.
 */
package at.letto.lettoedit.tests;

import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.restclient.SchoolWorld;
import at.letto.lettoedit.EditTestBase;
import at.letto.lettoedit.service.testservice.TestsService;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Editing test 1; every change reaches the data and shows in the next load_full. */
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class TestEditTest extends EditTestBase {

    private static final String T = "/edit/api/teacher/test/";

    @Autowired TestsService testsService;

    private JsonNode full() throws Exception {
        return data(T + "load_full", teacher(), "1");
    }

    /** test 1 as the data stand-in holds it, past the edit service's cache */
    private JsonNode fromData() throws Exception {
        data("/edit/api/teacher/clearTestCache", teacher(), "1");
        return full();
    }

    /** ids of the test questions of a Bereich, by position */
    private List<Integer> order(JsonNode test, int bereich) {
        // The testFragen of every grouping in the area are flattened and sorted by posInGruppe, so
        // the ids come in position order across groupings.
        return StreamSupport.stream(test.at("/testGruppen/0/bereiche/" + bereich + "/gruppierungen").spliterator(), false)
                .flatMap(gr -> StreamSupport.stream(gr.get("testFragen").spliterator(), false))
                .sorted((a, b) -> a.get("posInGruppe").asInt() - b.get("posInGruppe").asInt())
                .map(tf -> tf.get("id").asInt()).toList();
    }

    @Test
    void loadInfoAndInsert() throws Exception {
        JsonNode t = full();
        assertEquals("Erster Test", t.at("/testEigenschaften/name").asText());
        assertEquals(List.of(1, 2, 3), order(t, 0));
        JsonNode info = data(T + "load_init_test_info", teacher(), Map.of("idTest", "1", "idParentFolder", "0", "idLk", "1"));
        assertEquals(1, info.at("/test/idTest").asInt());
        assertEquals(1, info.at("/schema/id").asInt());

        // Adding question 3 to group 2 must drop only test 1.
        int n = drops();
        data(T + "save_test_frage", teacher(), Map.of("idTest", 1, "idGruppe", 2, "idQuestions", List.of(3)));
        assertEquals(List.of("test 1"), dropsSince(n));
        // The new test question is second in the first grouping of area 1 and takes the question's
        // name and 1 point.
        JsonNode tf = full().at("/testGruppen/0/bereiche/1/gruppierungen/0/testFragen/1");
        assertEquals("Hauptstadt", tf.get("name").asText());
        assertEquals(1.0, tf.get("points").asDouble());
    }

    @Test
    void testQuestions() throws Exception {
        // In area 1, moving index 2 to 1 turns [1, 2, 3] into [1, 3, 2]; after deleting 1 the
        // order is [3, 2].
        JsonNode moved = data(T + "move_testfrage", teacher(), Map.of("from", 2, "to", 1, "idBereich", 1, "idTest", 1));
        assertEquals(3, moved.get(1).get("id").asInt());
        assertEquals("tf.err.not.exists", error(T + "del_testfrage", teacher(), Map.of("idTest", "1", "idTestfrage", "99")));
        assertEquals("tf.err.testfrage_not_found", error(T + "update_testfrage_points", teacher(),
                Map.of("idTestfrage", "99", "idTest", "1", "points", "5")));
        int n = drops();
        data(T + "del_testfrage", teacher(), Map.of("idTest", "1", "idTestfrage", "1"));
        assertEquals(List.of("test 1"), dropsSince(n));
        // The isolated test question 4 gets category 0 and then its own 5 points.
        data(T + "isolate_testfrage", teacher(), Map.of("idTest", 1, "testfragen", List.of(Map.of("id", 4))));
        data(T + "update_testfrage_points", teacher(), Map.of("idTestfrage", "4", "idTest", "1", "points", "5"));
        // Both passes must agree, so a change kept only in the cache fails the second one.
        for (JsonNode t : List.of(full(), fromData())) {
            assertEquals(List.of(3, 2), order(t, 0));
            JsonNode tf = t.at("/testGruppen/0/bereiche/1/gruppierungen/0/testFragen/0");
            assertEquals(0, tf.get("idCategory").asInt());
            assertEquals(5.0, tf.get("points").asDouble());
        }
    }

    /** MoveTestQuestions: a grouped question stays inside its grouping, no question splits a grouping */
    @Test
    void moveRules() throws Exception {
        // Test questions 2 and 3 form a grouping and 1 does not, so moving 1 into the grouping or
        // 2 out of it fails.
        Map<String, Integer> outOfGroup = Map.of("from", 1, "to", 0, "idBereich", 1, "idTest", 1);
        Map<String, Integer> intoGroup = Map.of("from", 0, "to", 1, "idBereich", 1, "idTest", 1);
        assertEquals("tf.err.not_in_same_group", error(T + "move_testfrage", teacher(), outOfGroup));
        assertEquals("tf.err.not_in_same_group", error(T + "move_testfrage", teacher(), intoGroup));
        // Moving index 0 behind the grouping keeps it whole: [1, 2, 3] becomes [2, 3, 1].
        data(T + "move_testfrage", teacher(), Map.of("from", 0, "to", 2, "idBereich", 1, "idTest", 1));
        assertEquals(List.of(2, 3, 1), order(fromData(), 0));
    }

    /** groupings: anz questions of a grouping count, each with the points of its first question (calcTestSum) */
    @Test
    void groupings() throws Exception {
        assertEquals("tf.err.noFragenSelected", error(T + "grouping_testfragen", teacher(),
                Map.of("idTest", 1, "idsTestfragen", List.of(), "anzahl", 1)));
        // Removing grouping 1 leaves one grouping in area 0 and a sum of 7 points.
        JsonNode t = data(T + "grouping_remove", teacher(), Map.of("idTest", "1", "idGruppierung", "1"));
        assertEquals(1, t.at("/testGruppen/0/bereiche/0/gruppierungen").size());
        assertEquals(7.0, calcTestSum(t));

        // Grouping 1 and 3 with anzahl 1 puts them side by side, [1, 3, 2], and only one of them
        // counts, so the sum drops from 7 to 6.
        t = data(T + "grouping_testfragen", teacher(), Map.of("idTest", 1, "idsTestfragen", List.of(1, 3), "anzahl", 1));
        JsonNode gr = t.at("/testGruppen/0/bereiche/0/gruppierungen/1");
        assertEquals(List.of(1, 3), gr.findValues("id").stream().map(JsonNode::asInt).toList());
        assertEquals(List.of(1, 3, 2), order(t, 0));
        int idGruppierung = gr.get("idGruppierung").asInt();
        assertTrue(idGruppierung > 0);
        assertEquals(6.0, calcTestSum(t));

        // With anzahl 2 and 4 points on question 3, both grouped questions show anzahlInGruppe 2
        // and 4 points.
        data(T + "grouping_anzahl", teacher(), Map.of("idTest", "1", "idGruppierung", "" + idGruppierung, "anzahl", "2"));
        data(T + "update_testfrage_points", teacher(), Map.of("idTestfrage", "3", "idTest", "1", "points", "4"));
        for (JsonNode x : List.of(full(), fromData())) {
            gr = x.at("/testGruppen/0/bereiche/0/gruppierungen/1");
            assertEquals(2, gr.get("anz").asInt());
            assertEquals(List.of(2, 2), gr.findValues("anzahlInGruppe").stream().map(JsonNode::asInt).toList());
            assertEquals(List.of(4.0, 4.0), gr.findValues("points").subList(1, 3).stream().map(JsonNode::asDouble).toList());
            // The grouping counts two questions of 4 points; the other test questions add 1 and 3.
            assertEquals(4 * 2 + 1 + 3, calcTestSum(x));
        }
    }

    private double calcTestSum(JsonNode t) throws Exception {
        return testsService.calcTestSum(mapper.treeToValue(t, TestInhaltDto.class), 1);
    }

    @Test
    void clearTestCache() throws Exception {
        full();
        // The name is changed straight in the school data; the cached load_full keeps the old name
        // until clearTestCache drops test 1.
        SchoolWorld.of("demo").tests.get(0).getTestEigenschaften().setName("Geänderter Test");
        assertEquals("Erster Test", full().at("/testEigenschaften/name").asText());
        int n = drops();
        data("/edit/api/teacher/clearTestCache", teacher(), "1");
        assertEquals(List.of("test 1"), dropsSince(n));
        assertEquals("Geänderter Test", full().at("/testEigenschaften/name").asText());

        // The name is put back before clearTestCacheAll, whose drop shows as test -1.
        SchoolWorld.of("demo").tests.get(0).getTestEigenschaften().setName("Erster Test");
        n = drops();
        call("/edit/api/teacher/clearTestCacheAll", teacher(), "");
        assertEquals(List.of("test -1"), dropsSince(n));
        assertEquals("Erster Test", full().at("/testEigenschaften/name").asText());
    }
}
