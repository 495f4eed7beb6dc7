/*
 * Checks the teacher endpoints for the results of test 1 in the demo school world: the result
 * table with and without grouped questions, a group filter set in the class configuration,
 * free-text answers, deleting a test attempt and the new-test list for an external service
 * account. Several tests change the demo world's lists before calling an endpoint. The class is
 * annotated so that the Spring context is discarded after every test method.
 */
package at.letto.lettoedit.tests;

import at.letto.data.dto.beurteilung.StudentGroupDto;
import at.letto.data.restclient.SchoolWorld;
import at.letto.lettoedit.EditTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.annotation.DirtiesContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Results of test 1, free texts, deleting an attempt, new tests. */
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class TestResultsTest extends EditTestBase {

    /**
     * Posts test id "1" as the teacher with inputTable fixed to "false"; the two flags are sent as
     * strings, so results(true, false) sends allStudents "true" and showNoGroups "false".
     */
    private JsonNode results(boolean allStudents, boolean showNoGroups) throws Exception {
        return data("/edit/api/teacher/test/test_results", teacher(), Map.of("idTest", "1",
                "allStudents", "" + allStudents, "inputTable", "false", "showNoGroups", "" + showNoGroups));
    }

    @Test
    void results() throws Exception {
        // an answer with quotes, not yet in its detail
        SchoolWorld.of("demo").testAntworten.get(0).getSqAntworten().get(0).setInput("x = \"4\"");
        // Only the first group of the reply is read; it holds both the header columns and the
        // attempts.
        JsonNode g = results(true, false).get("gruppen").get(0);
        JsonNode header = g.get("header");
        assertEquals(3, header.size());
        assertEquals(List.of(2, 3), header.get(1).findValues("idFrage").stream().map(JsonNode::asInt).toList());
        assertEquals(1, header.get(1).get("block").asInt());

        JsonNode berger = g.get("versuche").get(0), gruber = g.get("versuche").get(1);
        assertEquals("Berger Lisa", berger.get("fullname").asText());
        // 5 points reached out of 6 give prozent 5 / 6 ≈ 0.8333; the double is compared with a
        // tolerance of 1e-9.
        assertEquals(5.0, berger.get("punkteIst").asDouble());
        assertEquals(5.0 / 6, berger.get("prozent").asDouble(), 1e-9);
        assertEquals("2", berger.get("note").asText());
        assertEquals("Gruber Paul", gruber.get("fullname").asText());
        assertEquals("5", gruber.get("note").asText());
        // Gruber's first answer was not yet in its detail: it is loaded from the answers
        assertEquals(2.0, gruber.at("/details/0/points").asDouble());
        // subList(1, 3) takes the second and third detail, so the first detail, checked just
        // above, is left out.
        assertEquals(List.of("wrong", "notScored"), gruber.get("details").findValues("colorClass").subList(1, 3)
                .stream().map(JsonNode::asText).toList());

        // without groups every test question has its own column; the answer now read from its detail is intact
        header = results(false, true).at("/gruppen/0/header");
        // With showNoGroups on, questions 2 and 3 no longer share a column, so the header has four
        // columns and question 3 is in column index 2.
        assertEquals(4, header.size());
        assertEquals(3, header.get(2).at("/fragen/0/idFrage").asInt());
    }

    @Test
    void groupFilterOfTheClass() throws Exception {
        SchoolWorld w = SchoolWorld.of("demo");
        // The class configuration "[groups, grSel:A]" selects group A, so only students put in
        // group A are expected to remain.
        w.lehrerKlassen.get(0).setConfig("[groups, grSel:A]");
        // Users 4 and 5 are added to class 1, one in group A and the other in group B, so exactly
        // one of them passes the filter.
        for (int idUser : new int[]{4, 5}) {
            StudentGroupDto sg = new StudentGroupDto();
            sg.setIdUser(idUser);
            sg.setIdLk(1);
            sg.setGruppenName(idUser == 4 ? "A" : "B");
            w.schuelerGruppen.add(sg);
        }
        JsonNode versuche = results(true, false).at("/gruppen/0/versuche");
        assertEquals(1, versuche.size());
        assertEquals("Berger Lisa", versuche.get(0).get("fullname").asText());
    }

    @Test
    void freitexte() throws Exception {
        // The free texts of test "1" come back as a single question, test question 4, with its
        // correct solution and the students' inputs.
        JsonNode q = data("/edit/api/teacher/loadFreitexte", teacher(), "1").get("questions");
        assertEquals(1, q.size());
        assertEquals(4, q.get(0).get("idTestfrage").asInt());
        assertEquals("U = 2·r·π", q.at("/0/subQuestions/0/korrekteLoesung").asText());
        JsonNode inputs = q.at("/0/subQuestions/0/inputs");
        // Both students' inputs for the first subquestion are listed, in the order given here.
        assertEquals(List.of("Berger Lisa", "Gruber Paul"), inputs.findValues("name").stream().map(JsonNode::asText).toList());
        assertEquals("Man rechnet 2 mal Radius mal Pi.", inputs.get(0).get("text").asText());
    }

    @Test
    void delTestVersuch() throws Exception {
        // Deleting attempt "2" leaves one attempt in the results read without groups.
        data("/edit/api/teacher/test/del_testversuch", teacher(), "2");
        JsonNode versuche = results(false, false).at("/gruppen/0/versuche");
        assertEquals(1, versuche.size());
        assertEquals("Berger Lisa", versuche.get(0).get("fullname").asText());
    }

    @Test
    void newTests() throws Exception {
        // Unlike the other calls this one uses HTTP Basic for the service account "user" and names
        // the school in a JSON body; the reply is parsed by hand and its first data entry read.
        String answer = mvc.perform(post("/edit/auth/user/extern/new_tests").with(httpBasic("user", "user-pw-change-me"))
                        .contentType(MediaType.APPLICATION_JSON).content("{\"school\":\"demo\"}"))
                .andReturn().getResponse().getContentAsString();
        JsonNode t = mapper.readTree(answer).at("/data/0");
        assertEquals(1, t.get("idTest").asInt());
        // Both links are built on the localhost address and carry test id 1, once as activityID
        // and once as testId.
        assertEquals("https://localhost/lettodemo/load.jsf?activityID=1", t.get("link_letto").asText());
        assertEquals("https://localhost/main/load.jsf?testId=1", t.get("link_main").asText());
    }
}
