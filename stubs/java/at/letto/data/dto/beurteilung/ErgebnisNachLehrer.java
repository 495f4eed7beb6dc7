// Stand-in for the data service's result of a student with one teacher (LK): prozent as a fraction 0..1.
package at.letto.data.dto.beurteilung;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErgebnisNachLehrer {
    private double prozent;
}
