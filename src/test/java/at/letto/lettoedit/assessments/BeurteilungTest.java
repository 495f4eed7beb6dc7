/*
 * Tests the assessment service through the teacher and student endpoints for LK 1 of school demo,
 * comparing the answer JSON with known grades, percentages and sums. It then calls the service's
 * rules directly: validation of grade input, and recalculation of a parent assessment from its
 * weighted sub-assessments. The remaining rules are how a requested semester mode adapts to the
 * class, and which teacher may change or delete an assessment. SUMME_BERGER is the expected
 * per-teacher result of student 4.
 */
package at.letto.lettoedit.assessments;

import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenInfoDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.lettoedit.EditTestBase;
import at.letto.lettoedit.service.beurteilung.BeurteilungService;
import at.letto.security.LettoToken;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static at.letto.lettoedit.service.beurteilung.BeurteilungService.adaptSemestrierung;
import static at.letto.tools.enums.Semestrierung.AktuellesSemester;
import static at.letto.tools.enums.Semestrierung.GanzesJahr;
import static at.letto.tools.enums.Semestrierung.NichtSemestriert;
import static at.letto.tools.enums.Semestrierung.Sommersemester;
import static at.letto.tools.enums.Semestrierung.Wintersemester;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Assessments and the rules of the assessment service. */
class BeurteilungTest extends EditTestBase {

    /**
     * Teacher view of all assessments of one class; the body carries idLk, sem, global and
     * anzeigeConf as strings.
     */
    static final String ALLE = "/edit/api/teacher/beurt/beurt_load_allebeurteilungen";
    static final String STUDENT = "/edit/api/student/beurt/beurt_load_allebeurteilungen";
    /**
     * Lists the ids of the classes in which a student has assessments within a school year.
     */
    static final String LKS = "/edit/api/student/beurt/beurt_load_idlks_with_beurt";

    /** LK 1 of student 4: Mitarbeit 89.58 % (weight 1), Schularbeit "2" = 81.25 % (weight 2), test 5 of 6 points (weight 1) */
    static final double SUMME_BERGER = (89.58 + 2 * 81.25 + 500.0 / 6) / 4 / 100;

    /**
     * Injected for the rule tests, which call the service without going through HTTP.
     */
    @Autowired BeurteilungService service;

    /**
     * Always asks as teacher Huber for LK 1; anzeigeConf is a text listing the kinds of assessment
     * to show.
     */
    private JsonNode alle(String sem, String global) throws Exception {
        return data(ALLE, teacher(), Map.of("idLk", "1", "sem", sem, "global", global, "anzeigeConf", "[Test, SA, Mitarbeit]"));
    }

    @Test
    void teacherSeesStudentsTestsGradesAndSums() throws Exception {
        JsonNode a = alle("GanzesJahr", "false");
        List<String> students = new ArrayList<>();
        // studentsHash is keyed by user id, and its field order is expected to be 4 and then 5.
        a.get("studentsHash").fieldNames().forEachRemaining(students::add);
        assertEquals(List.of("4", "5"), students);
        // The single test of kind Test has a target of 6 points, the divisor in SUMME_BERGER.
        assertEquals(6.0, a.at("/tests/Test/0/punkteSoll").asDouble());
        JsonNode berger = a.at("/studentsHash/4"), gruber = a.at("/studentsHash/5");
        assertEquals("2", berger.at("/testErgebnisse/1/note").asText());
        assertEquals("5", gruber.at("/testErgebnisse/1/note").asText());
        // Assessment 2 is the Schularbeit: grade 2 gives 81.25 %, the value used in SUMME_BERGER.
        assertEquals(81.25, berger.at("/klassenBeurteilungen/2/prozent").asDouble());
        assertEquals("3", gruber.at("/klassenBeurteilungen/2/note").asText());
        assertEquals(2, berger.at("/klassenBeurteilungen/1/subBeurteilungen").size());
        assertEquals("1", berger.at("/noteWS/note").asText());
        assertEquals("Mayer Max", gruber.at("/indivBeurteilungen/0/fremdLehrer").asText());
        // SUMME_BERGER = (89.58 + 162.5 + 83.333) / 4 / 100 ≈ 0.838533, the weighted mean of
        // Mitarbeit, Schularbeit and test as a fraction.
        assertEquals(SUMME_BERGER, berger.at("/ergebnisseNachLehrern/1/prozent").asDouble(), 1e-9);
    }

    @Test
    void eachSemesterPicksItsTestsAndAssessments() throws Exception {
        // Winter and summer each keep only their own items: the one test lies in winter, and
        // student 5's individual assessment lies in summer.
        JsonNode ws = alle("Wintersemester", "false"), ss = alle("Sommersemester", "false");
        assertEquals(1, ws.at("/tests/Test").size());
        assertTrue(ss.get("tests").isEmpty());
        assertTrue(ss.at("/studentsHash/4/testErgebnisse").isEmpty());
        assertTrue(ws.at("/studentsHash/5/indivBeurteilungen").isEmpty());
        assertEquals(1, ss.at("/studentsHash/5/indivBeurteilungen").size());
        assertFalse(ss.at("/studentsHash/4/klassenBeurteilungen/1/dateOK").asBoolean());
        // The per-teacher result of student 4 in the winter view equals the whole-year value.
        assertEquals(SUMME_BERGER, ws.at("/studentsHash/4/ergebnisseNachLehrern/1/prozent").asDouble(), 1e-9);
    }

    @Test
    void sumModeShowsOneColumnPerTeacher() throws Exception {
        // global true switches to sum mode: one column per teacher and subject, named with a
        // leading ∑, teacher name and subject.
        JsonNode g = alle("Wintersemester", "true");
        assertTrue(g.get("summeGlobal").asBoolean());
        assertEquals("∑ Huber Anna-Mathematik", g.at("/kbList/0/name").asText());
        assertEquals("∑ Mayer Max-Physik", g.at("/kbList/1/name").asText());
        List<Double> berger = new ArrayList<>();
        // Collects student 4's entries in Huber's column; exactly one must exist, and it holds
        // SUMME_BERGER as a percentage, about 83.853.
        for (JsonNode b : g.at("/kbList/0/beurteilungen")) if (b.get("idUser").asInt() == 4) berger.add(b.get("prozent").asDouble());
        assertEquals(1, berger.size());
        assertEquals(SUMME_BERGER * 100, berger.get(0), 1e-9);
        assertEquals(2, g.at("/kbList/1/beurteilungen").size());
        // Mayer's column holds both students, with the sum given as percent text: 68.75% for
        // student 4 and 0% for student 5.
        for (JsonNode b : g.at("/kbList/1/beurteilungen")) {
            assertEquals(b.get("idUser").asInt() == 4 ? "68.75%" : "0%", b.get("note").asText());
        }
    }

    @Test
    void studentAssessments() throws Exception {
        // The student endpoint returns the assessments of user 4 alone, with the same per-teacher
        // sum as the teacher's view.
        JsonNode s = data(STUDENT, student(), Map.of("idLk", "1", "sem", "GanzesJahr", "idUser", "4"));
        assertEquals(4, s.get("id").asInt());
        assertEquals(SUMME_BERGER, s.at("/ergebnisseNachLehrern/1/prozent").asDouble(), 1e-9);
    }

    @Test
    void lkIdsWithAssessments() throws Exception {
        // Student 4 has assessments in LK 1 and LK 2 of school year 1, student 5 only in LK 1; the
        // answer is compared as compact JSON text.
        assertEquals("[1,2]", data(LKS, student(), Map.of("idStudent", "4", "idSj", "1")).toString());
        assertEquals("[1]", data(LKS, student2(), Map.of("idStudent", "5", "idSj", "1")).toString());
    }

    // ---------------- rules ----------------

    private BeurteilungsartDTO art(String name) {
        // Reads schema 1 with a token built from Huber's signed JWT and the secret, then picks one
        // kind of assessment by its name.
        return service.getSchema(1, new LettoToken(teacher(), secret)).getBeurteilungsartHash().get(name);
    }

    @Test
    void validate() {
        BeurteilungsartDTO test = art("Test");
        // A grade range, an empty input and a text after * all pass with an empty message; a plain
        // word fails with the error text.
        for (String ok : new String[]{"2 - 3", "", "*krank"}) assertEquals("", service.validate(ok, test), ok);
        assertEquals("Falsche Noten- oder Prozenteingabe", service.validate("gut", test));
    }

    /**
     * The parent's percentage is the weighted mean of the subs that hold a value; changeBeurt
     * returns the parent as its object.
     */
    @Test
    void changeBeurtAndRecalcOfTheParent() {
        BeurteilungsartDTO ma = art("Mitarbeit");
        BeurteilungDTO b = new BeurteilungDTO();
        b.setBeurteilungsart(ma);
        BeurteilungDTO theorie = new BeurteilungDTO(), praxis = new BeurteilungDTO();
        theorie.setGewicht(1.0);
        praxis.setGewicht(2.0);
        for (BeurteilungDTO sub : new BeurteilungDTO[]{theorie, praxis}) {
            sub.setParent(b);
            b.getSubBeurteilungen().add(sub);
        }
        // theorie (weight 1) gets grade 2 = 81.25 %; praxis holds no value yet, so the parent is
        // 81.25 as well.
        ObjAndMsg<BeurteilungDTO> r = service.changeBeurt(theorie, "2", ma);
        assertSame(b, r.object);
        assertEquals(81.25, b.getProzent());
        service.changeBeurt(praxis, "95%", ma);
        assertEquals("1", praxis.getNote());
        // praxis at 95 % with weight 2 gives (81.25 + 190) / 3 ≈ 90.417 for the parent, which maps
        // to grade 1.
        assertEquals((81.25 + 2 * 95) / 3, b.getProzent(), 1e-9);
        assertEquals("1", b.getNote());
        // The input * takes praxis out of the mean, leaving theorie's 81.25.
        service.changeBeurt(praxis, "*", ma);
        assertEquals(81.25, b.getProzent());
        // With no sub holding a value, the parent becomes -1 with an empty grade.
        service.changeBeurt(theorie, "", ma);
        assertEquals(-1.0, b.getProzent());
        assertEquals("", b.getNote());
        assertFalse(service.changeBeurt(theorie, "gut", ma).isOk());
        // a stored assessment without input, as the load passes it on
        assertEquals(0.0, service.changeBeurt(new BeurteilungDTO(), null, ma).object.getProzent());
    }

    @Test
    void adaptSemestrierungFollowsTheClass() {
        KlassenInfoDTO ki = new KlassenInfoDTO();
        ki.setSemestrierung(AktuellesSemester);
        // The semester date lies one day in the past, so AktuellesSemester becomes Sommersemester;
        // one day ahead, it becomes Wintersemester.
        ki.setSemester(new Date(System.currentTimeMillis() - 86400000L));
        assertEquals(Sommersemester, adaptSemestrierung(AktuellesSemester, ki));
        ki.setSemester(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals(Wintersemester, adaptSemestrierung(AktuellesSemester, ki));
        // For a class without semesters, AktuellesSemester and NichtSemestriert become GanzesJahr,
        // while an explicit Sommersemester is kept.
        ki.setSemestrierung(NichtSemestriert);
        assertEquals(GanzesJahr, adaptSemestrierung(AktuellesSemester, ki));
        assertEquals(GanzesJahr, adaptSemestrierung(NichtSemestriert, ki));
        assertEquals(Sommersemester, adaptSemestrierung(Sommersemester, ki));
    }

    @Test
    void rightsOfTheClassTeacherAndForeignTeachers() {
        BeurteilungDTO vonMayer = new BeurteilungDTO();
        vonMayer.setIdFremdLehrer(3);
        // Users 2 (Huber) and 3 (Mayer): with 2 and 2 any assessment may be changed; with 2 and 3,
        // only an assessment whose foreign teacher is 3.
        assertTrue(service.checkRights(new BeurteilungDTO(), 2, 2));
        assertTrue(service.checkRights(vonMayer, 2, 3));
        assertFalse(service.checkRights(new BeurteilungDTO(), 2, 3));
        KlassenBeurteilungDTO kb = new KlassenBeurteilungDTO();
        kb.setIdFremdlehrer(3);
        kb.getBeurteilungen().add(vonMayer);
        // User 3 may delete while the class assessment's foreign teacher is 3 and all its
        // assessments are Mayer's. One more assessment without a foreign teacher gives a message
        // naming the main responsible teacher.
        assertEquals("", service.checkRightsDelete(kb, 2, 3));
        kb.getBeurteilungen().add(new BeurteilungDTO());
        assertTrue(service.checkRightsDelete(kb, 2, 3).contains("Hauptverantwortlichen"));
        kb.setIdFremdlehrer(2);
        // With foreign teacher 2 on the class assessment, user 3 gets a message containing
        // angelegt, while user 2 may delete.
        assertTrue(service.checkRightsDelete(kb, 2, 3).contains("angelegt"));
        assertEquals("", service.checkRightsDelete(kb, 2, 2));
    }
}
