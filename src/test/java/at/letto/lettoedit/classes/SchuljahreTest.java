/*
 * Reads school years with their teacher classes and activities, departments, activity types, a
 * link and the students of a class through the load endpoints. Nothing is changed, so the expected
 * counts and names are those the tests start with.
 */
package at.letto.lettoedit.classes;

import at.letto.lettoedit.EditTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** School years with their activities, departments, activity types and links, students of a class: loads that change nothing. */
class SchuljahreTest extends EditTestBase {

    @Test
    void teacherSchuljahre() throws Exception {
        // With false the cached school years are read; the teacher sees one school year with one
        // teacher class.
        JsonNode sj = data("/edit/api/teacher/lk_teacher/load_schuljahre", teacher(), "false");
        assertEquals(1, sj.size());
        assertEquals("2026/27", sj.get(0).get("name").asText());
        JsonNode lks = sj.get(0).get("lehrerKlassen");
        assertEquals(1, lks.size());
        assertEquals("Mathematik", lks.get(0).get("gegenstand").asText());
        assertEquals("Erster Test", lks.get(0).get("activities").get(0).get("name").asText());
    }

    @Test
    void allFromSchuljahr() throws Exception {
        // For school year 1 all_from_schuljahr gives two teacher classes, one more than
        // load_schuljahre lists for the teacher.
        JsonNode sj = data("/edit/api/teacher/lk_teacher/all_from_schuljahr", teacher(), "1");
        assertEquals(2, sj.get("lehrerKlassen").size());
    }

    @Test
    void studentSeesOnlyVisibleActivities() throws Exception {
        // The student sees both teacher classes but only the visible activity 1 in the first one.
        JsonNode lks = data("/edit/api/student/lk_student/load_schuljahre", student(), "").get(0).get("lehrerKlassen");
        assertEquals(2, lks.size());
        assertEquals(1, lks.get(0).get("activities").size());
        assertEquals(1, lks.get(0).get("activities").get(0).get("id").asInt());
    }

    @Test
    void abteilungen() throws Exception {
        assertEquals("Allgemeinbildung", data("/edit/api/teacher/load_abteilungen", teacher(), "").get(0).get("name").asText());
    }

    @Test
    void activityTypesAndInetlink() throws Exception {
        assertEquals(3, data("/edit/api/teacher/lk_activity_types", teacher(), "").size());
        assertEquals("https://example.org/formelsammlung.pdf", data("/edit/api/teacher/base_load_inetlink", teacher(), "1").get("url").asText());
    }

    @Test
    void studentsInKlasse() throws Exception {
        JsonNode students = data("/edit/api/teacher/load_students_in_klasse", teacher(), "1");
        assertEquals(2, students.size());
        // The students are expected in order of id, 4 before 5.
        assertEquals(4, students.get(0).get("id").asInt());
        assertEquals(5, students.get(1).get("id").asInt());
    }
}
