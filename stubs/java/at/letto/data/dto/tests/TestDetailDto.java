// Stand-in for the data service's DTO TestDetailDto (one question of an attempt, with the student's answer as JSON): only what the edit service uses.
package at.letto.data.dto.tests;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.tools.JSON;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestDetailDto {
    private int id;
    private int idTestVersuch;
    private int idTest;
    private int idTestFrage;
    private int idQuestion;
    private int idUser;
    private String user;
    private String fragenname;
    private int selektor;
    private String dataset;
    /** Punkte der Frage im Test */
    private double points;
    /** Punkte der Frage selbst */
    private double pointsQuestion;
    private String testAntwortJson;
    private TestAntwortDto testAntwort;
    private String feedbackFilename;
    private List<String> files = new Vector<>();
    private List<String> studentFiles = new Vector<>();
    /** Position der Frage in der Reihenfolge des Schülers */
    private int bpNrSchueler;

    /** die Antwort, bei Bedarf aus dem JSON gelesen; null wenn keine da ist */
    public TestAntwortDto getTestAntwort() {
        if (testAntwort == null && testAntwortJson != null && !testAntwortJson.isEmpty()) {
            testAntwort = JSON.jsonToObj(testAntwortJson, TestAntwortDto.class);
        }
        return testAntwort;
    }
}
