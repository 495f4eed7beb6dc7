// Stand-in for the data service's enum AnswerMode: only the constants the edit service uses.
package at.letto.data.dto.enums;

public enum AnswerMode {
    beurteilen
}
