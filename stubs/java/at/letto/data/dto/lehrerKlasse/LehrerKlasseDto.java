// Stand-in for the data service's DTO LehrerKlasseDto: only the fields the edit service uses.
package at.letto.data.dto.lehrerKlasse;

import at.letto.data.dto.activity.ActivityDto;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LehrerKlasseDto {
    private int id;
    private int idSchuljahr;
    private int idKlasse;
    private String klasse;
    private int idLehrer;
    private String gegenstand;
    private String config;
    /** Gewicht der Lehrer-Klasse in der Summe über alle Lehrer der Klasse */
    private double gewichtung = 1.0;
    private List<ActivityDto> activities = new Vector<>();
}
