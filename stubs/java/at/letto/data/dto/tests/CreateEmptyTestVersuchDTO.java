// Stand-in for the data service's DTO CreateEmptyTestVersuchDTO (a student who needs an empty attempt at a test): only what the edit service uses.
package at.letto.data.dto.tests;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateEmptyTestVersuchDTO {
    private int idTest;
    private int idUser;
}
