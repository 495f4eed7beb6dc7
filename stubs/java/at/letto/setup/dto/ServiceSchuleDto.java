// Stand-in for the setup service's DTO ServiceSchuleDto (one school): only the fields the edit service uses.
package at.letto.setup.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ServiceSchuleDto {
    private int id;
    private String shortname;
    private String schulname;
    private String dataUri;
}
