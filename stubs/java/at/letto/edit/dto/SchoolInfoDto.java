// Stand-in for the edit service's DTO SchoolInfoDto: only the fields the edit service uses.
package at.letto.edit.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchoolInfoDto {
    private String name;
    private String shortName;
    private String uri;
    private String pLogin;
    private String pEdit;
    private String pQuestion;
}
