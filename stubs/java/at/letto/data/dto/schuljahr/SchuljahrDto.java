// Stand-in for the data service's DTO SchuljahrDto: only the fields the edit service uses.
package at.letto.data.dto.schuljahr;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SchuljahrDto {
}
