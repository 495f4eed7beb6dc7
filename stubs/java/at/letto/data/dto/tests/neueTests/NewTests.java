// Stand-in for the data service's DTO NewTests (a new test, with links to open it): only what the edit service uses.
package at.letto.data.dto.tests.neueTests;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class NewTests {
    private int idTest;
    private int idActivity;
    private String link_letto;
    private String link_main;
}
