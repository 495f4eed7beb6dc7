// Stand-in for the lehrplan service's answer to loadKompetenzen: the themes found for the ids.
package at.letto.lehrplan.dto.kompetenz;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class KompetenzenDto {
    private List<KompetenzSchulstufeDto> themen = new ArrayList<>();
}
