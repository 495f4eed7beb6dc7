// Stand-in for the shared tools' enum IconType: the icon of a question comment.
package at.letto.tools.enums;

public enum IconType {
    PROCESSING
}
