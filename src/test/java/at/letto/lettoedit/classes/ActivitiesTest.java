/*
 * Changes activities through the teacher endpoints and checks what later loads return. By these
 * tests, load_schuljahre with false answers from the cached school years and with true loads them
 * again, while all_from_schuljahr shows the current state. The activity helper finds an activity
 * by id anywhere in such an answer. The tests cover renaming, inserting HTML activities into
 * several teacher classes, copying versus moving with clone_activity, and visibility as seen by
 * students and by the test load.
 */
package at.letto.lettoedit.classes;

import at.letto.lettoedit.EditTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Changes of activities, the school-year cache, cut versus copy and the visibility. */
class ActivitiesTest extends EditTestBase {

    private static final String LOAD = "/edit/api/teacher/lk_teacher/load_schuljahre";

    @Test
    void changedActivityShowsAfterReload() throws Exception {
        // Loading with true first fills the cache, which the false load after the rename must
        // serve unchanged.
        data(LOAD, teacher(), "true");
        data("/edit/api/teacher/lk_change_activity", teacher(), Map.of("id", 1, "name", "Schularbeit"));
        assertEquals("Erster Test", activity(data(LOAD, teacher(), "false"), 1).get("name").asText());
        assertEquals("Schularbeit", activity(data("/edit/api/teacher/lk_teacher/all_from_schuljahr", teacher(), "1"), 1).get("name").asText());
        assertEquals("Schularbeit", activity(data(LOAD, teacher(), "true"), 1).get("name").asText());
        // The old name is put back and the caches cleared so cached and current school years agree
        // again; the class shares its context between methods.
        data("/edit/api/teacher/lk_change_activity", teacher(), Map.of("id", 1, "name", "Erster Test"));
        data("/edit/api/teacher/clear_caches", teacher(), "");
        assertEquals("Erster Test", activity(data(LOAD, teacher(), "false"), 1).get("name").asText());
    }

    @Test
    void insertHtmlActivities() throws Exception {
        // One activity is made for each entry of idLks, so two ids give two activities; the second
        // belongs to teacher class 2 and starts hidden.
        JsonNode neu = data("/edit/api/teacher/base_html_question", teacher(),
                Map.of("idLks", List.of(1, 2), "name", "Skriptum", "html", "<p>Kapitel 1</p>"));
        assertEquals(2, neu.size());
        JsonNode a = activity(data("/edit/api/teacher/lk_teacher/all_from_schuljahr", teacher(), "1"), neu.get(1).get("id").asInt());
        assertEquals(2, a.get("idLk").asInt());
        assertEquals("<p>Kapitel 1</p>", a.get("html").asText());
        assertFalse(a.get("visible").asBoolean());
    }

    @Test
    void copyKeepsAndCutMovesTheActivity() throws Exception {
        String clone = "/edit/api/teacher/clone_activity";
        // With cut false the result is a copy with a new id in class 2, while activity 2 stays in
        // class 1.
        JsonNode kopie = data(clone, teacher(), Map.of("idActivity", "2", "idLk", "2", "cut", "false"));
        assertNotEquals(2, kopie.get("id").asInt());
        assertEquals(2, kopie.get("idLk").asInt());
        assertEquals(1, activity(data("/edit/api/teacher/lk_teacher/all_from_schuljahr", teacher(), "1"), 2).get("idLk").asInt());
        // With cut true activity 2 keeps its id and now sits in class 2.
        JsonNode moved = data(clone, teacher(), Map.of("idActivity", "2", "idLk", "2", "cut", "true"));
        assertEquals(2, moved.get("id").asInt());
        assertEquals(2, activity(data("/edit/api/teacher/lk_teacher/all_from_schuljahr", teacher(), "1"), 2).get("idLk").asInt());
    }

    @Test
    void visibilityReachesTheStudent() throws Exception {
        String vis = "/edit/api/teacher/test/activity_change_visible";
        data(vis, teacher(), Map.of("idActivity", "2", "visible", "true"));
        // The student load lists only visible activities, so the helper returns null once activity
        // 2 is hidden.
        assertTrue(activity(data("/edit/api/student/lk_student/load_schuljahre", student(), ""), 2) != null);
        data(vis, teacher(), Map.of("idActivity", "2", "visible", "false"));
        assertEquals(null, activity(data("/edit/api/student/lk_student/load_schuljahre", student(), ""), 2));
    }

    @Test
    void visibilityOfATestActivityClearsTheTestCache() throws Exception {
        // Test 1 is also activity 1; hiding or moving that activity must show in load_full
        // straight away, so these calls have to refresh the cached test.
        assertTrue(data("/edit/api/teacher/test/load_full", teacher(), "1").get("testEigenschaften").get("visible").asBoolean());
        data("/edit/api/teacher/test/activity_change_visible", teacher(), Map.of("idActivity", "1", "visible", "false"));
        assertFalse(data("/edit/api/teacher/test/load_full", teacher(), "1").get("testEigenschaften").get("visible").asBoolean());
        data("/edit/api/teacher/clone_activity", teacher(), Map.of("idActivity", "1", "idLk", "2", "cut", "true"));
        assertEquals(2, data("/edit/api/teacher/test/load_full", teacher(), "1").get("testEigenschaften").get("idLk").asInt());
    }

    /** the activity of that id in the school year(s) */
    private JsonNode activity(JsonNode schuljahre, int id) {
        // findValues collects every activities array at any depth, so the helper works on a list
        // of school years and on a single one; it returns null when no activity has the id.
        for (JsonNode a : schuljahre.findValues("activities"))
            for (JsonNode x : a) if (x.get("id").asInt() == id) return x;
        return null;
    }
}
