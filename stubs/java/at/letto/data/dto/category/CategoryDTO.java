// Stand-in for the data service's DTO CategoryDTO: only the fields the edit service uses.
package at.letto.data.dto.category;

import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
public class CategoryDTO {
    private int id;
    private Integer idParent;
    private String name;
    private int orderCol;
    private boolean globalCategory;
    private boolean privateCategory;
    private boolean einheitenKorr;
    private String einheitenKorrText;
    private Integer idKompetenz;
    private int level;
    private long questionsInCategory;
    private List<CategoryDTO> categories = new ArrayList<>();
    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private CategoryDTO parent;
}
