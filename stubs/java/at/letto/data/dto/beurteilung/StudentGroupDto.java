// Stand-in for the data service's DTO StudentGroupDto (a student's group in a class): only what the edit service uses.
package at.letto.data.dto.beurteilung;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StudentGroupDto {
    private int id;
    private int idUser;
    private int idLk;
    private String gruppenName;
}
