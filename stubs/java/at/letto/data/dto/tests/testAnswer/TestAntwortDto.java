// Stand-in for the data service's DTO TestAntwortDto (a student's answer to a question, with its score): only what the edit service uses.
package at.letto.data.dto.tests.testAnswer;

import at.letto.tools.enums.Score;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestAntwortDto {
    private int id;
    private int idDetail;
    private int idTest;
    private int idQuestion;
    private String dataset;
    /** Datensatznummer (Selektor) */
    private int dsNr;
    private double points;
    private Score bewertung;
    private boolean manuellScored;
    private List<TestAntwortSqDto> sqAntworten = new Vector<>();
}
