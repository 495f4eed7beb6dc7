// Stand-in for the shared tools' ChangeLists: the differences between two lists (added, changed, deleted).
package at.letto.tools;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Vector;

@Data
@NoArgsConstructor
public class ChangeLists<T> {

    private List<T> add = new Vector<>();
    private List<T> change = new Vector<>();
    private List<T> del = new Vector<>();
}
