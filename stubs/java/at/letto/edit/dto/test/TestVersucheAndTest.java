// Stand-in for the edit service's DTO TestVersucheAndTest: only the fields the edit service uses.
package at.letto.edit.dto.test;

import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestVersuchDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestVersucheAndTest {
    private List<TestVersuchDto> testVersuche;
    private TestEigenschaftsDto test;
}
