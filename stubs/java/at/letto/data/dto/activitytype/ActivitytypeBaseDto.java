// Stand-in for the data service's DTO ActivitytypeBaseDto: only the fields the edit service uses.
package at.letto.data.dto.activitytype;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ActivitytypeBaseDto {
    private int id;
    private String name;
}
