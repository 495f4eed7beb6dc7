// Stand-in for the data service's DTO KompetenzSubquestionDTO (a competence of a sub-question): only the fields the edit service uses.
package at.letto.data.dto.question;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class KompetenzSubquestionDTO {
    private int id;
    private long idSubQuestion;
    private int idKompetenz;
    private int level;
    private String kompetenz;

    public KompetenzSubquestionDTO(int id, SubQuestionDTO sq, int idKompetenz, int level, String kompetenz) {
        this.id = id;
        this.idSubQuestion = sq.getId();
        this.idKompetenz = idKompetenz;
        this.level = level;
        this.kompetenz = kompetenz;
    }
}
