// Stand-in for the shared tools' enum QuestionType: the type of a question.
package at.letto.tools.enums;

public enum QuestionType {
    MoodleCalculated,
    MoodleCalculated_Multi,
    MoodleCalculated_Simple,
    MoodleEssay,
    MoodleDescription,
    MoodleMatching,
    MoodleMultichoice,
    MoodleShortAnswer,
    MoodleNumerical,
    MoodleTrueFalse,
    MoodleCloze,
    MoodleClozeCalc,
    MoodleRandomsMatch,
    LinkedQuestion;

    /** the type with this name (case ignored), or null */
    public static QuestionType getType(String name) {
        for (QuestionType t : values()) {
            if (t.name().equalsIgnoreCase(name)) return t;
        }
        return null;
    }
}
