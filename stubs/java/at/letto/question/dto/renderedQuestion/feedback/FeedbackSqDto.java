// Stand-in for the question service's DTO FeedbackSqDto (the feedback of one sub-question): only the fields the edit service uses.
package at.letto.question.dto.renderedQuestion.feedback;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FeedbackSqDto {
    private String musterloesung;
    private String aiAnweisung;
}
