// Stand-in for the data service's DTO SaveKompetenzenDto: only the fields the edit service uses.
package at.letto.data.dto.category.kompetenzen;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SaveKompetenzenDto {
}
