// Stand-in for the data service's DTO InsertHtmlActivities: only the fields the edit service uses.
package at.letto.data.dto.activity;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class InsertHtmlActivities {
    /** die Lehrer-Klassen, in die die Aktivität eingefügt wird */
    private List<Integer> idLks = new Vector<>();
    private String name;
    private String html;
}
