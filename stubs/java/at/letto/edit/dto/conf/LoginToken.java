// Stand-in for the edit service's DTO LoginToken: only the fields the edit service uses.
package at.letto.edit.dto.conf;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LoginToken {
    private String url;
    private String username;
    private String school;
    private String pwd;
    private String uuid;
}
