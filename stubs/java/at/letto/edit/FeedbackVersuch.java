// Stand-in for the edit service's FeedbackVersuch: feedback text and colour class of a scored answer.
package at.letto.edit;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.tools.enums.Score;

public class FeedbackVersuch {

    public static String getFeedback(Score bewertung) {
        if (bewertung == null) return "";
        return switch (bewertung) {
            case Correct -> "richtig";
            case PartiallyCorrect -> "teilweise richtig";
            case Wrong -> "falsch";
            case NotScored -> "nicht bewertet";
        };
    }

    /** CSS class of a results cell: "" without an answer, else after its score. */
    public static String getFeedbackColor(TestAntwortDto answer) {
        if (answer == null) return "";
        if (answer.getBewertung() == null) return "notScored";
        return switch (answer.getBewertung()) {
            case Correct -> "correct";
            case PartiallyCorrect -> "partiallyCorrect";
            case Wrong -> "wrong";
            case NotScored -> "notScored";
        };
    }
}
