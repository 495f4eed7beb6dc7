// Stand-in for the data service's DTO NoteDTO (a student's semester grade): only what the edit service uses.
package at.letto.data.dto.beurteilung;

import at.letto.tools.enums.Semestrierung;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class NoteDTO {
    private int id;
    private int idUser;
    private int idLk;
    private Semestrierung semestrierung;
    private String note;
}
