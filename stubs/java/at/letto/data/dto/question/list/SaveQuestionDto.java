// Stand-in for the data service's DTO SaveQuestionDto: only the fields the edit service uses.
package at.letto.data.dto.question.list;

import at.letto.data.dto.question.QuestionDTO;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SaveQuestionDto {
    private QuestionDTO questionDto;
    private int pos;
    private int idTestfrage;
    private int idTest;
    private int idUser;
    private boolean changeAllowed;

    public SaveQuestionDto(QuestionDTO questionDto, int pos) {
        this.questionDto = questionDto;
        this.pos = pos;
    }

    public SaveQuestionDto(QuestionDTO questionDto, int idTestfrage, int idTest) {
        this.questionDto = questionDto;
        this.idTestfrage = idTestfrage;
        this.idTest = idTest;
    }
}
