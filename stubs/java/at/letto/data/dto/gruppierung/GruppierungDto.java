// Stand-in for the data service's DTO of a grouping of tests: only what the edit service uses.
package at.letto.data.dto.gruppierung;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GruppierungDto {
    private List<GruppierungTestDto> tests = new Vector<>();
}
