// Stand-in for the data service's DTO TestScoreDto (the scored answers of an attempt and the attempt): only what the edit service uses.
package at.letto.data.dto.tests.score;

import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestScoreDto {
    private List<TestAntwortDto> answers;
    private TestVersuchDto versuch;
}
