/*
 * Takes students through tests via the student API: creating and opening attempts, answering and
 * scoring questions, the dashboard, a closed test, focus loss and files of an answer. Each method
 * gets a fresh context, and the projects folder lies under the temp directory, so attempts and
 * files from one method do not reach the next. create and open return the whole response so error
 * keys in msg can be checked. detail picks a test detail of an attempt, answer builds the request
 * body for it, and byTd loads a detail by GET.
 */
package at.letto.lettoedit.taking;

import at.letto.lettoedit.EditTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/** Students take test 1 (password "pi", 2 tries); test 2 is closed and has an open attempt of berger. */
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
@TestPropertySource(properties = "letto.pathProjekte=${java.io.tmpdir}/taking-projekte")
class TakingTest extends EditTestBase {

    private static final String S = "/edit/api/student/";

    /**
     * Every create passes idGruppe -1 and an empty ip; pwd is checked against the test password.
     */
    private JsonNode create(String jwt, int idUser, String pwd) throws Exception {
        return call(S + "test/create_test_versuch", jwt, Map.of("idTest", "1", "idUser", "" + idUser, "idGruppe", "-1", "ip", "", "pwd", pwd));
    }

    private JsonNode open(String jwt, int idVersuch, int idTest) throws Exception {
        return call(S + "test/open_test_versuch", jwt, Map.of("idVersuch", "" + idVersuch, "idTest", "" + idTest, "ip", ""));
    }

    /**
     * A GET with idTd as parameter, so the data field is read from the response here rather than
     * through data.
     */
    private JsonNode byTd(JsonNode detail, String jwt) throws Exception {
        String r = mvc.perform(get(S + "load_by_td").param("idTd", detail.get("id").asText()).header("Authorization", "Bearer " + jwt))
                .andReturn().getResponse().getContentAsString();
        return mapper.readTree(r).get("data");
    }

    /**
     * sqInputs must come in pairs of sub-question name and input, so answer(d, "Q0", "4") gives
     * one entry in sqAntworten.
     */
    private static Map<String, Object> answer(JsonNode detail, Object... sqInputs) {
        List<Map<String, String>> sq = new java.util.Vector<>();
        for (int i = 0; i < sqInputs.length; i += 2) sq.add(Map.of("sq", "" + sqInputs[i], "input", "" + sqInputs[i + 1]));
        return Map.of("idDetail", detail.get("id").asInt(), "idTest", detail.get("idTest").asInt(), "idQuestion", detail.get("idQuestion").asInt(), "sqAntworten", sq);
    }

    /**
     * bereich and i index the attempt's areas and their test details through a JSON pointer.
     */
    private static JsonNode detail(JsonNode versuch, int bereich, int i) {
        return versuch.at("/bereiche/" + bereich + "/testDetails/" + i);
    }

    @Test
    void attempts() throws Exception {
        // User 4 already has one attempt, and the test's password comes back empty to the student.
        JsonNode vs = data(S + "test/load_test_versuche", student(), Map.of("idTest", "1", "idUser", "4"));
        assertEquals(1, vs.get("testVersuche").size());
        assertEquals("", vs.at("/test/password").asText());
        // A wrong password fails; with pi a second attempt is made, after which the limit of two
        // tries is reached.
        assertEquals("err.test.open.wrong.password", create(student(), 4, "pa").get("msg").asText());
        JsonNode v = create(student(), 4, "pi").get("data");
        assertEquals(2, v.at("/bereiche/0/testDetails").size());
        assertEquals("err.test.open.no.further.trials", create(student(), 4, "pi").get("msg").asText());
        assertFalse(open(student(), v.get("id").asInt(), 1).at("/data/finished").asBoolean());

        data(S + "store_proz_test_versuch", student(), Map.of("idVersuch", v.get("id").asText(), "proz", "0.5", "ist", "3", "soll", "6"));
        data(S + "test_versuch_save", student(), Map.of("id", v.get("id").asInt(), "finished", true, "lastSelection", "2"));
        // The new attempt is the second entry; ist 3 from store_proz shows as punkteIst 3.0.
        JsonNode saved = data(S + "test/load_test_versuche", student(), Map.of("idTest", "1", "idUser", "4")).at("/testVersuche/1");
        assertEquals(3.0, saved.get("punkteIst").asDouble());
        assertEquals("2", saved.get("lastSelection").asText());
    }

    @Test
    void answers() throws Exception {
        JsonNode v = create(student(), 4, "pi").get("data"), drawn = detail(v, 0, 1);
        // The right input 4 is scored and the answer brings the next question, the second detail
        // of the attempt.
        JsonNode right = data(S + "test_question_score_next", student(), answer(detail(v, 0, 0), "Q0", "4"));
        assertEquals("Correct", right.at("/oldAnswer/bewertung").asText());
        assertEquals(drawn.get("idQuestion").asInt(), right.at("/angabe/idQuestion").asInt());
        // The input 13 comes back in oldAnswer and the next question is the essay.
        JsonNode next = data(S + "test_question_next", student(), answer(drawn, "Q0", "13"));
        assertEquals("13", next.at("/oldAnswer/sqAntworten/0/input").asText());
        assertEquals("MoodleEssay", next.at("/angabe/questionType").asText());
    }

    @Test
    void scoreTheAttempt() throws Exception {
        JsonNode v = create(student(), 4, "pi").get("data"), drawn = detail(v, 0, 1);
        // The first answer is right and the second wrong; closing the attempt gives 2 of 6 points,
        // one third, and symbol 5.
        data(S + "score", student(), answer(detail(v, 0, 0), "Q0", "4"));
        data(S + "save_question_answer", student(), answer(drawn, "Q0", "13"));
        v = data(S + "test_versuch_score", student(), Map.of("idVersuch", v.get("id").asText(), "idTest", "1", "closeVersuch", "true"));
        assertEquals(2.0, v.get("punkteIst").asDouble());
        assertEquals(6.0, v.get("punkteSoll").asDouble());
        assertEquals(1 / 3.0, v.get("prozent").asDouble(), 1e-9);
        assertEquals("5", v.at("/noteAndSymbol/symbol").asText());
        assertEquals("Wrong", byTd(drawn, student()).at("/antwort/bewertung").asText());
    }

    @Test
    void dashboard() throws Exception {
        // Stores 3 of 6 points, 50 percent, on attempt 1 before the dashboard is read.
        data(S + "store_proz_test_versuch", student(), Map.of("idVersuch", "1", "proz", "0.5", "ist", "3", "soll", "6"));
        JsonNode dash = data(S + "test_dashboard", student(), Map.of("idUser", "4", "idSj", "1")).get("tests");
        assertEquals("Mathematik", dash.at("/0/gegenstand").asText());
        assertEquals(1, dash.at("/0/anzahlVersuche").asInt());
        assertEquals(0.5, dash.at("/0/prozent").asDouble());
        assertEquals("Wiederholung (geschlossen)", dash.at("/1/name").asText());
    }

    @Test
    void closedTestAndFocusLost() throws Exception {
        // A detail built by hand for closed test 2: saving fails with err_edit_test_stopped and no
        // buttons are offered.
        JsonNode closed = mapper.readTree("{\"id\":7,\"idTest\":2,\"idQuestion\":3}");
        assertEquals("err_edit_test_stopped", error(S + "save_question_answer", student(), answer(closed, "Q0", "Wien")));
        assertEquals("", byTd(closed, student()).at("/angabe/buttons").asText());
        // Opening attempt 3 of the closed test fails with a time error.
        assertEquals("err_test_time_error", open(student(), 3, 2).get("msg").asText());

        JsonNode row = data(S + "test/create_test_versuch_result", student2(), Map.of("idTest", "1", "idUser", "5", "idGruppe", "-1", "ip", "", "pwd", "pi"));
        assertEquals(3, row.get("details").size());
        int id = row.get("id").asInt();
        // Finishing with focusLost set blocks reopening until a teacher clears it; afterwards the
        // attempt opens unfinished with focusLostCleared set.
        data(S + "test_versuch_save", student2(), Map.of("id", id, "finished", true, "focusLost", true));
        assertEquals("err_test_focuslost_not_cleared", open(student2(), id, 1).get("msg").asText());
        data("/edit/api/teacher/clear_focus_lost", teacher(), "" + id);
        JsonNode v = open(student2(), id, 1).get("data");
        assertFalse(v.get("finished").asBoolean());
        assertTrue(v.get("focusLostCleared").asBoolean());
        // Clearing attempt 1 leaves it finished, and an unknown id gives
        // test_err_testversuch_does_not_exist.
        data("/edit/api/teacher/clear_focus_lost", teacher(), "1");
        assertEquals("test_err_testversuch_does_not_exist", error("/edit/api/teacher/clear_focus_lost", teacher(), "999"));
        assertTrue(open(student(), 1, 1).at("/data/finished").asBoolean());
    }

    @Test
    void pointsScaledAndPenalty() throws Exception {
        // Test question 1 gets 4 points and category 8 a penalty of 50, so the first detail of a
        // new attempt carries 4 points.
        data("/edit/api/teacher/test/update_testfrage_points", teacher(), Map.of("idTestfrage", "1", "idTest", "1", "points", "4"));
        data("/edit/api/teacher/question/change_penalty", teacher(), Map.of("idCategory", 8, "penalty", 50));
        JsonNode d = detail(create(student(), 4, "pi").get("data"), 0, 0);
        assertEquals(4.0, d.get("points").asDouble());
        // Input 5 scores 0; input 4 through the penalty scoring gives 2.0, the 4 points less 50
        // percent, while score and score_next give the full 4.0.
        assertEquals(0.0, data(S + "test_question_score_penalty", student(), answer(d, "Q0", "5")).get("points").asDouble());
        JsonNode p = data(S + "test_question_score_penalty", student(), answer(d, "Q0", "4"));
        assertEquals("Correct", p.get("bewertung").asText());
        assertEquals(2.0, p.get("points").asDouble());
        assertEquals(4.0, data(S + "score", student(), answer(d, "Q0", "4")).get("points").asDouble());
        assertEquals(4.0, data(S + "test_question_score_next", student(), answer(d, "Q0", "4")).at("/oldAnswer/points").asDouble());
    }

    @Test
    void questions() throws Exception {
        assertEquals(2, data(S + "load_html_id", student(), "2").get("idQuestion").asInt());
        // Only id is filled, since byTd reads nothing else.
        JsonNode seed = mapper.readTree("{\"id\":1}");
        JsonNode t = byTd(seed, teacher());
        // The teacher sees the results text Q0: 4, the student does not, and neither gets buttons
        // on this detail.
        assertEquals("Q0: 4", t.get("ergebnisseText").asText());
        assertEquals("", t.at("/angabe/buttons").asText());
        assertEquals("", byTd(seed, student()).get("ergebnisseText").asText());
        JsonNode v = create(student(), 4, "pi").get("data");
        // The buttons depend on the question: the first one of area 0 offers check, the essay in
        // area 1 offers add_document and doc.
        assertEquals("next_quest,save,check,help", byTd(detail(v, 0, 0), student()).at("/angabe/buttons").asText());
        assertEquals("next_quest,save,add_document,help,doc", byTd(detail(v, 1, 0), student()).at("/angabe/buttons").asText());
    }

    @Test
    void filesOfAnAnswer() throws Exception {
        JsonNode essay = detail(create(student(), 4, "pi").get("data"), 1, 0);
        // The Qimg input is a data URL; saving writes it as a file and replaces the input with a
        // file: path under abgaben/test1 named by user and detail id.
        JsonNode a = data(S + "save_question_answer", student(), answer(essay, "Q0", "2 r pi", "Qimg", "data:image/png;base64,iVBORw0KGgo="));
        String file = a.at("/sqAntworten/1/antworten/0/input").asText().replaceFirst("^file:", "");
        assertTrue(file.startsWith("abgaben/test1/berger_" + essay.get("id").asInt() + "_"));
        // The file lies in the projects folder set for this class, under school demo.
        assertTrue(Files.exists(Path.of(System.getProperty("java.io.tmpdir"), "taking-projekte", "demo", file)));
        // Once stored for the detail, the path shows among the files of that detail when the
        // attempt is opened again.
        data(S + "store_files_for_detail", student(), Map.of("idDetail", essay.get("id").asText(), "files", file));
        JsonNode v = open(student(), essay.get("idTestVersuch").asInt(), 1).get("data");
        assertEquals(file, v.at("/bereiche/1/testDetails/0/files/0").asText());
    }
}
