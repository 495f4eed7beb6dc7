// Stand-in for the data service's DTO of a file attached to a question text: only the fields the edit service uses.
package at.letto.data.dto.question;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FileDTO {
    private String md5;
    private String filename;
}
