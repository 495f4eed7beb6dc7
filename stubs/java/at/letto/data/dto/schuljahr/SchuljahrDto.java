// Stand-in for the data service's DTO SchuljahrDto: only the fields the edit service uses.
package at.letto.data.dto.schuljahr;

import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SchuljahrDto {
    private int id;
    private String name;
    private Date beginn;
    private Date ende;
    /** Beginn des Sommersemesters */
    private Date semesterwechsel;
    private List<LehrerKlasseDto> lehrerKlassen = new Vector<>();
}
