// Stand-in for the edit service's DTO SchoolLoginDto: only the fields the edit service uses.
package at.letto.edit.dto.conf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchoolLoginDto {
    private int id;
    private String shortname;
    private String schulname;
    private String image;
    private boolean showWerbung;
    private String werbung;
    private String dataUri;
}
