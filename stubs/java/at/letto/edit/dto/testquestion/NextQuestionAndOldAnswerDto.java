// Stand-in for the edit service's DTO NextQuestionAndOldAnswerDto: only the fields the edit service uses.
package at.letto.edit.dto.testquestion;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NextQuestionAndOldAnswerDto {
    private QuestionHtmlDTO angabe;
    private TestAntwortDto antwort;
    private String ergebnisseText;
    private TestAntwortDto oldAnswer;
}
