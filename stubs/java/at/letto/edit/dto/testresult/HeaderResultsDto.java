// Stand-in for the edit service's DTO HeaderResultsDto (one column of the results table): only the fields the edit service uses.
package at.letto.edit.dto.testresult;

import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestFrageDto;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class HeaderResultsDto {
    private int pos;
    private int idGruppeFragen;
    private int block;
    private int teil;
    private List<FrageResultDto> fragen = new Vector<>();

    public HeaderResultsDto(TestFrageDto tf, int pos) {
        this.pos = pos;
        this.idGruppeFragen = tf.getGruppierung();
        fragen.add(new FrageResultDto(tf.getId(), tf.getName()));
    }

    public HeaderResultsDto(FragenGruppierung fg, int pos, int block, int teil) {
        this.pos = pos;
        this.idGruppeFragen = fg.getIdGruppierung();
        this.block = block;
        this.teil = teil;
        for (TestFrageDto tf : fg.getTestFragen())
            fragen.add(new FrageResultDto(tf.getId(), tf.getName()));
    }
}
