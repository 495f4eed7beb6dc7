// Stand-in for the shared tools' enum Score: the assessment of an answer.
package at.letto.tools.enums;

public enum Score {
    NotScored,
    Correct,
    PartiallyCorrect,
    Wrong
}
