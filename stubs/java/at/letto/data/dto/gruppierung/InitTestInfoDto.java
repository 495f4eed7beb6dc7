// Stand-in for the data service's DTO InitTestInfoDto (what a test editor needs to start): only what the edit service uses.
package at.letto.data.dto.gruppierung;

import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.tests.TestInhaltDto;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class InitTestInfoDto {
    private List<GruppierungDto> gruppierungen = new Vector<>();
    private TestInhaltDto test;
    private String testbereiche;
    private BeurteilungsconfigDTO schema;
    private BeurteilungsconfigDTO defaultSchema;
}
