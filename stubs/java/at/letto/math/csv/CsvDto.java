// Stand-in for the maths library's CsvDto: a named table (Kennlinie) in CSV form.
package at.letto.math.csv;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CsvDto {

    private String name;
    private String varName;
    private String csv;
}
