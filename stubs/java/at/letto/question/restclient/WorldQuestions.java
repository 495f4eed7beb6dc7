// Stand-in for the question service's own work: renders a question of the school's world as HTML and scores
// answers against the question's answers (numbers within tolerance, text exactly, choices by their fraction).
package at.letto.question.restclient;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.data.restclient.SchoolWorld;
import at.letto.login.restclient.RestLoginService;
import at.letto.question.dto.QuestionWithAnswer;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Score;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.web.util.HtmlUtils;

class WorldQuestions {

    /** the answer as the service sends it: its data, or the error key */
    static <T> DtoAndMsg<T> answer(Supplier<T> work) {
        try {
            return SchoolWorld.ok(work.get());
        } catch (MsgException e) {
            return SchoolWorld.err(e.getMessage());
        }
    }

    /** the question of the world of the token's school; locked questions (licence key) are refused */
    static QuestionDTO question(String token, int idQuestion) {
        String school = new LettoToken(token, RestLoginService.jwtSecret()).getSchool();
        SchoolWorld world = RestLoginService.world(school);
        if (world == null) throw new MsgException("err.dataserviceNotFound", school);
        QuestionDTO q = world.questions.stream()
                .filter(x -> x.getId() == idQuestion).findFirst()
                .orElseThrow(() -> new MsgException("question.notFound", "" + idQuestion));
        if (!Cmd.isEmpty(q.getLicenceKey())) throw new MsgException("question.decryptError");
        return q;
    }

    static QuestionWithAnswer render(QuestionDTO q, int selektor, String dataset, boolean withResults) {
        QuestionHtmlDTO h = new QuestionHtmlDTO();
        h.setIdQuestion(q.getId());
        h.setName(q.getName());
        h.setQuestionType(q.getQuestionType());
        h.setHtml(html(q));
        h.setFeedback(q.getMoodleTexte().size() > 1 ? q.getGeneralFeedback().getText() : "");
        h.setPruefenAbzug(q.getPenalty());
        h.setAddDocumentsPossible(q.getQuestionType() == QuestionType.MoodleEssay
                || q.getSubQuestions().stream().anyMatch(sq -> sq.getMode() == SQMODE.IMAGE));
        TestAntwortDto a = new TestAntwortDto();
        a.setIdQuestion(q.getId());
        a.setDsNr(selektor);
        a.setDataset(dataset);
        a.setBewertung(Score.NotScored);
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            TestAntwortSqDto sqa = new TestAntwortSqDto();
            sqa.setSq(sq.getName());
            sqa.setInput("");
            a.getSqAntworten().add(sqa);
        }
        QuestionWithAnswer r = new QuestionWithAnswer();
        r.setAngabe(h);
        r.setAntwort(a);
        r.setErgebnisseText(withResults ? results(q) : "");
        return r;
    }

    /** the question text; the placeholder {name} of a sub-question becomes its input, else the input is appended */
    private static String html(QuestionDTO q) {
        String html = q.getMoodleTexte().isEmpty() ? "" : q.getQuestionText().getText();
        if (html == null) html = "";
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            String input = input(sq);
            String mark = "{" + sq.getName() + "}";
            if (html.contains(mark)) html = html.replace(mark, input);
            else html += "<p>" + input + "</p>";
        }
        return "<div class=\"question\" id=\"q" + q.getId() + "\">" + html + "</div>";
    }

    private static String input(SubQuestionDTO sq) {
        String name = HtmlUtils.htmlEscape(sq.getName());
        if (sq.getMode() == SQMODE.MULTICHOICE) {
            return sq.getAnswers().stream().map(a -> {
                String t = HtmlUtils.htmlEscape(a.getText());
                return "<label><input type=\"radio\" name=\"" + name + "\" value=\"" + t + "\"> " + t + "</label>";
            }).collect(Collectors.joining(" "));
        }
        if (sq.getMode() == SQMODE.FREITEXT) return "<textarea name=\"" + name + "\"></textarea>";
        if (sq.getMode() == SQMODE.IMAGE) return "<input type=\"file\" name=\"" + name + "\" accept=\"image/*\">";
        return "<input type=\"text\" name=\"" + name + "\">";
    }

    /** the right answers, e.g. "Q1: 42; Q2: Wien" */
    private static String results(QuestionDTO q) {
        return q.getSubQuestions().stream()
                .map(sq -> sq.getName() + ": " + sq.getAnswers().stream()
                        .filter(a -> a.getFraction() >= 100).map(AnswerDTO::getText).collect(Collectors.joining(", ")))
                .collect(Collectors.joining("; "));
    }

    /**
     * scores the answer: each sub-question earns its share of the question's points (by grade, else equal)
     * times the fraction (percent) of the answer it matches; free text and images are scored by hand
     */
    static TestAntwortDto score(QuestionDTO q, TestAntwortDto a) {
        TestAntwortDto r = SchoolWorld.copy(a);
        r.setIdQuestion(q.getId());
        int gradeSum = q.getSubQuestions().stream().mapToInt(SubQuestionDTO::getGrade).sum();
        double points = 0;
        boolean byHand = false;
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            double share = gradeSum > 0 ? (double) sq.getGrade() / gradeSum : 1.0 / q.getSubQuestions().size();
            Double fraction = fraction(sq, inputOf(a, sq.getName()));
            if (fraction == null) byHand = true;
            else points += q.getPunkte() * share * fraction / 100.0;
        }
        r.setPoints(points);
        if (byHand) r.setBewertung(Score.NotScored);
        else if (points >= q.getPunkte() - 1e-9) r.setBewertung(Score.Correct);
        else if (points <= 1e-9) r.setBewertung(Score.Wrong);
        else r.setBewertung(Score.PartiallyCorrect);
        return r;
    }

    private static String inputOf(TestAntwortDto a, String sq) {
        return a.getSqAntworten().stream().filter(x -> x != null && sq.equals(x.getSq())).findFirst()
                .map(x -> !Cmd.isEmpty(x.getInput()) ? x.getInput() : x.getFirstAnswer().getInput())
                .orElse("");
    }

    /** fraction (percent) of the input; null when the sub-question is scored by hand */
    private static Double fraction(SubQuestionDTO sq, String input) {
        if (sq.getMode() == SQMODE.FREITEXT || sq.getMode() == SQMODE.IMAGE) return null;
        if (input == null || input.isBlank()) return 0.0;
        input = input.trim();
        if (sq.getMode() == SQMODE.MULTICHOICE) {
            var chosen = Arrays.asList(input.split("<n>"));
            double f = sq.getAnswers().stream().filter(a -> chosen.contains(a.getText())).mapToDouble(AnswerDTO::getFraction).sum();
            return Math.max(0, Math.min(100, f));
        }
        if (sq.getMode() == SQMODE.CALCULATED) {
            // a TeX input carries its formula after ";;"
            if (input.startsWith("tex:") && input.contains(";;")) input = input.substring(input.indexOf(";;") + 2);
            Double x = number(input);
            if (x == null) return 0.0;
            double best = 0;
            for (AnswerDTO a : sq.getAnswers()) {
                Double v = number(a.getText());
                if (v != null && Math.abs(x - v) <= tolerance(a.getTolerance(), v)) best = Math.max(best, a.getFraction());
            }
            return best;
        }
        String in = input;
        return sq.getAnswers().stream().filter(a -> in.equals(a.getText() == null ? null : a.getText().trim()))
                .mapToDouble(AnswerDTO::getFraction).max().orElse(0);
    }

    private static Double number(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (Exception e) {
            return null;
        }
    }

    /** "1%": relative to the value, "0.05": absolute, empty: exact */
    private static double tolerance(String tol, double value) {
        if (Cmd.isEmpty(tol)) return 1e-9 * Math.max(1, Math.abs(value));
        tol = tol.trim();
        if (tol.endsWith("%")) {
            Double p = number(tol.substring(0, tol.length() - 1));
            return p == null ? 0 : Math.abs(value) * p / 100.0;
        }
        Double t = number(tol);
        return t == null ? 0 : Math.abs(t);
    }

    /**
     * scores with penalty: when the old answer was already checked and not right, the question's penalty
     * (percent of its points) is deducted
     */
    static TestAntwortDto scorePenalty(QuestionDTO q, TestAntwortDto a, TestAntwortDto old) {
        TestAntwortDto r = score(q, a);
        if (old != null && old.getBewertung() != null && old.getBewertung() != Score.NotScored
                && old.getBewertung() != Score.Correct) {
            r.setPoints(Math.max(0, r.getPoints() - q.getPunkte() * q.getPenalty() / 100.0));
        }
        return r;
    }
}
