// Stand-in for the edit service's DTO AbosDto: only the fields the edit service uses.
package at.letto.edit.dto.conf;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AbosDto {
    private boolean useAbosCategory;
    private boolean useAbosUsers;
    private boolean changeAbosPossible;
    private boolean useCurrentYear;
    private String aboCategories;
    private String aboUsers;
    private String allCatgories;
    private String allUsers;
}
