// Stand-in for the data service's DTO LehrerKlasseDto: only the fields the edit service uses.
package at.letto.data.dto.lehrerKlasse;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LehrerKlasseDto {
    private String config;
}
