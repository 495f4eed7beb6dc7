// Stand-in for the data service's DTO ChangePenaltyDto: only the fields the edit service uses.
package at.letto.data.dto.question;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ChangePenaltyDto {
    private int idCategory;
    private double penalty;
}
