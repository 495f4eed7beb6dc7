// Stand-in for the question service's DTO QuestionWithAnswer: only the fields the edit service uses.
package at.letto.question.dto;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class QuestionWithAnswer {
    private QuestionHtmlDTO angabe;
    private TestAntwortDto antwort;
    private String ergebnisseText;
}
