// Stand-in for the data service's DTO ActivityChangeDto: only the fields the edit service uses.
package at.letto.data.dto.activity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ActivityChangeDto {
    private int id;
    private String name;
}
