// Stand-in for the data service's DTO SearchNewTests (a search for new tests of a school): only what the edit service uses.
package at.letto.data.dto.tests.neueTests;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SearchNewTests {
    private String school;
}
