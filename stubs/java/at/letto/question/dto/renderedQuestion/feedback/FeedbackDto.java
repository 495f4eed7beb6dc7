// Stand-in for the question service's DTO FeedbackDto (a question's feedback per sub-question name): only the fields the edit service uses.
package at.letto.question.dto.renderedQuestion.feedback;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FeedbackDto {
    private Map<String, FeedbackSqDto> feedbacks = new LinkedHashMap<>();
}
