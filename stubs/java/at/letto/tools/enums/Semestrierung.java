// Stand-in for the shared tools' enum Semestrierung: the part of the school year an assessment covers.
package at.letto.tools.enums;

public enum Semestrierung {
    Wintersemester,
    Sommersemester,
    GanzesJahr,
    NichtSemestriert,
    AktuellesSemester,
    wechselnd
}
