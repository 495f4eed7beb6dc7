// Stand-in for the data service's DTO UserDto: only the fields the edit service uses.
package at.letto.data.dto.user;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserDto {
    private int id;
    private int idSchule;
    /** the username */
    private String name;
    private String vorname;
    private String nachname;
    private String email;
    /** admin, teacher, student */
    private List<String> roles = new Vector<>();
    /** read from the seed, never sent out */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
}
