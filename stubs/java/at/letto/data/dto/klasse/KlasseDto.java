// Stand-in for the data service's DTO of a class (its students): only what the stand-in's tables need.
package at.letto.data.dto.klasse;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class KlasseDto {
    private int id;
    private List<Integer> idStudents = new Vector<>();
}
