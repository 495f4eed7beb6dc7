// Stand-in for the edit service's DTO LoginWithToken: only the fields the edit service uses.
package at.letto.edit.dto.conf;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LoginWithToken {
    private String token;
    private String uuid;
    private String url;
    private String username;
    private String school;
}
