// Stand-in for the data service's DTO UserDto: only the fields the edit service uses.
package at.letto.data.dto.user;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserDto {
}
