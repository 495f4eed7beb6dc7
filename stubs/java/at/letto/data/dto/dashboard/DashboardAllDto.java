// Stand-in for the data service's DTO DashboardAllDto: only the fields the edit service uses.
package at.letto.data.dto.dashboard;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DashboardAllDto {
}
