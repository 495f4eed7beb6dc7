// Stand-in for the data service's DTO QuestionDTO: only the fields the edit service uses.
package at.letto.data.dto.question;

import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.tools.enums.QuestionType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class QuestionDTO {
    private int id;
    private int idCategory;
    private int idUser;
    private String name;
    private QuestionType questionType;
    private String maxima;
    private String licenceKey;
    private double punkte;
    private double unitPenalty;
    /** Abzug in Prozent je weiterem Versuch */
    private double penalty;
    /** Position in der Category */
    private int sort;
    private boolean preCalc;
    private boolean sendToParser;
    private boolean changed;
    /** Texte der Frage: 0 Fragetext, 1 allgemeines Feedback, danach die weiteren Feedbacks */
    private List<MoodleTextDTO> moodleTexte = new ArrayList<>();
    private List<SubQuestionDTO> subQuestions = new ArrayList<>();
    private QuestionCommentDTO questionComment;

    @JsonIgnore
    public MoodleTextDTO getQuestionText() {
        return moodleTexte.get(0);
    }

    @JsonIgnore
    public MoodleTextDTO getGeneralFeedback() {
        return moodleTexte.get(1);
    }

    @JsonIgnore
    public SubQuestionDTO getFirstSubquestion() {
        return subQuestions.get(0);
    }

    /** die Frage gilt wieder als unverändert */
    public void resetChanged() {
        changed = false;
    }
}
