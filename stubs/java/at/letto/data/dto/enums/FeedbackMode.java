// Stand-in for the data service's enum FeedbackMode: only the constants the edit service uses.
package at.letto.data.dto.enums;

public enum FeedbackMode {
    FeedbackQuestion,
    FeedbackAfterTest
}
