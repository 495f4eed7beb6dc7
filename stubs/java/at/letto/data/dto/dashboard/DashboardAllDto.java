// Stand-in for the data service's DTO DashboardAllDto (a student's tests of a school year with their attempts): only what the edit service passes on.
package at.letto.data.dto.dashboard;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DashboardAllDto {
    private int idUser;
    private int idSchuljahr;
    private List<DashboardTestDto> tests = new Vector<>();
}
