// Stand-in for the lehrplan service's DTO KompetenzSchulstufeDto (a competence theme): only the fields the edit service uses.
package at.letto.lehrplan.dto.kompetenz;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class KompetenzSchulstufeDto {
    private Integer id;
    private String kompetenz;
}
