// Stand-in for the shared tools' enum SQMODE: the mode of a sub-question.
package at.letto.tools.enums;

public enum SQMODE {
    CALCULATED,
    TEXT,
    FREITEXT,
    MULTICHOICE,
    ZUORDNUNG,
    IMAGE
}
