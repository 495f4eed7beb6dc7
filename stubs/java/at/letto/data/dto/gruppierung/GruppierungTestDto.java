// Stand-in for the data service's DTO of a test in a grouping of tests: only what the edit service uses.
package at.letto.data.dto.gruppierung;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GruppierungTestDto {
    private Integer id;
}
