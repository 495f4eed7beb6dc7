// Stand-in for the question service's DTO QuestionHtmlDTO (a question rendered as HTML): only the fields the edit service uses.
package at.letto.question.dto.renderedQuestion.html;

import at.letto.tools.enums.QuestionType;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class QuestionHtmlDTO {
    private int idQuestion;
    private String name;
    private QuestionType questionType;
    /** der Fragetext mit einem Eingabefeld je Unterfrage */
    private String html;
    private String feedback;
    /** Abzug in Prozent je weiterer Prüfung */
    private double pruefenAbzug;
    private boolean addDocumentsPossible;
    private String buttons;
}
