// Stand-in for the data service's DTO TestAntwortSqDto (the answer to one sub-question): only what the edit service uses.
package at.letto.data.dto.tests.testAnswer;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestAntwortSqDto {
    /** Name der Unterfrage, z.B. "Q1" */
    private String sq;
    /** alle Eingaben der Unterfrage, durch "<n>" getrennt */
    private String input;
    /** die einzelnen Eingaben der Unterfrage */
    private List<SqAntwortDto> antworten = new Vector<>();

    /** die erste Eingabe; fehlt sie, wird sie aus input angelegt */
    @JsonIgnore
    public SqAntwortDto getFirstAnswer() {
        if (antworten.isEmpty()) {
            SqAntwortDto a = new SqAntwortDto();
            a.setInput(input);
            antworten.add(a);
        }
        return antworten.get(0);
    }
}
