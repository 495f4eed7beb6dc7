// Stand-in for the data service's DTO GlobalConfigDto (a school-wide setting): only the fields the edit service uses.
package at.letto.data.dto.config;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GlobalConfigDto {
    private int id;
    private Integer idSchule;
    private String name;
    private String text;
    private String typ;
}
