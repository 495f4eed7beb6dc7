// Stand-in for the data service's DTO AbteilungBaseDto: only the fields the edit service uses.
package at.letto.data.dto.abteilung;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AbteilungBaseDto {
    private int id;
    private String name;
}
