// Stand-in for the question service's DTO AntwortMitErgebnis: only the fields the edit service uses.
package at.letto.question.dto.score;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AntwortMitErgebnis {
    private TestAntwortDto antwortAufFrage;
}
