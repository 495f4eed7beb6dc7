// Stand-in for the data service's DTO CategoryTreeDto: only the fields the edit service uses.
package at.letto.data.dto.category;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CategoryTreeDto {
    private int id;
    private String name;
    private boolean globalCategory;
    private boolean privateCategory;
    private Integer idKompetenz;
    private String kompetenz;
    private long questionsInCategory;
    private int sumQuestions;
    private boolean change;
    private boolean delete;
    private boolean insert;
    private List<CategoryTreeDto> categories = new ArrayList<>();
}
