// Stand-in for the data service's DTO TestBereichDetailsDto (the details of one Bereich of an attempt): only what the edit service uses.
package at.letto.data.dto.tests;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestBereichDetailsDto {
    private List<TestDetailDto> testDetails = new Vector<>();
}
