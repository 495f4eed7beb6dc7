// Stand-in for the data service's DTO KlassenInfoDTO (a class's semester settings and teachers): only what the edit service uses.
package at.letto.data.dto.beurteilung;

import at.letto.tools.enums.Semestrierung;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class KlassenInfoDTO {
    private Semestrierung semestrierung;
    /** Beginn des Sommersemesters */
    private Date semester;
    private List<LehrerInfoDTO> unterrichtendeLehrer = new Vector<>();
    private List<LehrerInfoDTO> fremdLehrer = new Vector<>();

    /** liegt das Datum in dem gewählten Semester (bzw. Schuljahr) */
    public boolean fitsDate(Date d, Semestrierung sem) {
        if (d == null || sem == null || semester == null) return true;
        switch (sem) {
            case Wintersemester:
                return d.before(semester);
            case Sommersemester:
                return !d.before(semester);
            case AktuellesSemester:
                if (semestrierung == Semestrierung.NichtSemestriert) return true;
                return new Date().after(semester) ? !d.before(semester) : d.before(semester);
            default:
                return true;
        }
    }
}
