// Stand-in for the question service's static QuestionFeedbackService: splits a question's general feedback into its sub-question parts.
package at.letto.question.serviceStatic;

import at.letto.question.dto.renderedQuestion.feedback.FeedbackDto;
import at.letto.question.dto.renderedQuestion.feedback.FeedbackSqDto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionFeedbackService {

    /**
     * "[Q1]" starts the sample solution of sub-question Q1, "[Q1:AI]" its instruction for the AI.
     * "[AI]" starts the instruction of the part without a sub-question; text before any marker is its sample solution (key "").
     */
    private static final Pattern marker = Pattern.compile("\\[\\s*(?<name>Q[0-9]*)?\\s*(?<ai>:?\\s*AI)?\\s*\\]");

    public static FeedbackDto loadFeedback(String text) {
        FeedbackDto ret = new FeedbackDto();
        if (text == null) return ret;
        Matcher m = marker.matcher(text);
        String name = "";
        boolean ai = false;
        int start = 0;
        while (m.find()) {
            if (m.group("name") == null && m.group("ai") == null) continue;
            add(ret, name, ai, text.substring(start, m.start()));
            name = m.group("name") != null ? m.group("name") : "";
            ai = m.group("ai") != null;
            start = m.end();
        }
        add(ret, name, ai, text.substring(start));
        return ret;
    }

    private static void add(FeedbackDto feedback, String name, boolean ai, String part) {
        part = part.trim();
        if (part.isEmpty()) return;
        FeedbackSqDto sq = feedback.getFeedbacks().computeIfAbsent(name, k -> new FeedbackSqDto());
        if (ai) sq.setAiAnweisung(sq.getAiAnweisung() == null ? part : sq.getAiAnweisung() + "\n" + part);
        else sq.setMusterloesung(sq.getMusterloesung() == null ? part : sq.getMusterloesung() + "\n" + part);
    }
}
