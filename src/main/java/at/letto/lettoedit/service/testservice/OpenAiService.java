/*
 * Collects everything an AI model needs to grade the free-text answers of a test. Student inputs
 * come from the test results: each attempt is loaded, each answer is split per subquestion, and
 * the inputs are grouped by test question id. Then each test question's question data is loaded;
 * only essays and questions with free-text subquestions are kept, and their text is split at Q
 * markers into per-subquestion prompts, with images, model solution, grading instruction and the
 * matching student inputs attached. The result also carries the AI key from the configuration, a
 * fixed German prompt, and the test's id and name.
 */
package at.letto.lettoedit.service.testservice;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.edit.dto.testresult.TestResultsDto;
import at.letto.edit.dto.testresult.openAi.OpenAiFreitextInput;
import at.letto.edit.dto.testresult.openAi.OpenAiQuestion;
import at.letto.edit.dto.testresult.openAi.OpenAiStudentInput;
import at.letto.edit.dto.testresult.openAi.OpenAiSubQuestion;
import at.letto.edit.dto.testresult.openAi.SqInputHelper;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.config.ConfigService;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.question.dto.renderedQuestion.feedback.FeedbackDto;
import at.letto.question.dto.renderedQuestion.feedback.FeedbackSqDto;
import at.letto.question.serviceStatic.QuestionFeedbackService;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.rest.DtoAndMsg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpenAiService {

    /**
     * Source of the test results, whose attempts supply the student answers.
     */
    @Autowired
    TestResultsService testResultsService;
    /**
     * Gives access to the data service for loading questions and to the image service for building
     * image URLs.
     */
    @Autowired
    MicroServiceConfiguration  mc;
    /**
     * Read for the AI key stored under "aiKey".
     */
    @Autowired
    ConfigService configService;
    /**
     * Loads single attempts and the test content with its questions.
     */
    @Autowired
    TestsService testsService;


    /**
     * Builds the complete AI grading input for one test; questions without a matching free-text
     * subquestion are dropped, and questions that have no student inputs still appear, only
     * without input lists.
     */
    public OpenAiFreitextInput loadTestFreitextInputs(int idTest, LettoToken token) {

        // Eingaben der Schüler holen
        TestResultsDto results = testResultsService.loadTestResults(idTest, true, true,true,token);

        // nur die reinen Eingabefelder
        Map<Integer, List<SqInputHelper>> inputs = results.getGruppen().stream()
                .map(g->g.getVersuche())                                                    // Liste aller Versuche
                .flatMap(List::stream)
                .filter(Objects::nonNull)
                .filter(v -> v.getId()>0)
                .map(v -> testsService.loadTestVersuch(v.getId(),idTest,false,true,"",token))
                .map(v -> v.getBereiche()).flatMap(List::stream)
                .map(b -> b.getTestDetails()).flatMap(List::stream)
                .filter(td -> td.getTestAntwort()!=null && td.getTestAntwort().getSqAntworten()!=null)
                .map(td -> {
                    if (td != null && td.getTestAntwort() != null) {


                        // One OpenAiStudentInput is built for each subquestion answer of this test
                        // detail.
                        List<TestAntwortSqDto> ans = td.getTestAntwort().getSqAntworten();
                        List<SqInputHelper> erg = ans.stream()
                                .map(sqa -> {
                                            OpenAiStudentInput d = new OpenAiStudentInput();
                                            d.setIdTestDetail(td.getId());
                                            // The answer's own input is the default text; the
                                            // first entry of its answer list replaces it when
                                            // present, and any exception there (empty or missing
                                            // list) keeps the default.
                                            d.setText(sqa.getInput());
                                            try {
                                                d.setText(sqa.getAntworten().getFirst().getInput());
                                            } catch (Exception e) {
                                            }
                                            // The student's uploaded files become the input's
                                            // image list, and the helper keeps them as well for
                                            // the Q0 handling further down.
                                            d.setImg(td.getStudentFiles());
                                            d.setIdUser(td.getIdUser());
                                            d.setName(td.getUser());
                                            // The helper carries the subquestion name and the test
                                            // question id, which later serve as the grouping key
                                            // and the filter.
                                            return new SqInputHelper(sqa.getSq(), td.getIdTestFrage(), d,td.getStudentFiles());
                                        }
                                ).collect(Collectors.toList());

                        /********************************************************************************/
                        /* Grafikeingabe erzeugen                                                       */
                        /********************************************************************************/
                        // zu dieser Eingabe muss eventuell das Bild der Korrekturansicht noch eingefügt werden
                        erg.stream()
                                .filter(e -> e.getSqName().equals("Qimg"))
                                .map(e -> e.getInput().getText())
                                .filter(txt -> !Cmd.isEmpty(txt) && txt.startsWith("file:"))
                                .findFirst().ifPresent(file -> {
                                    // A Qimg input whose text starts with "file:" is turned into a
                                    // project document URL, and that single URL replaces the image
                                    // list of the first input of this answer; only the first such
                                    // input is used.
                                    List<String> files = new Vector<>();
                                    files.add(documentURL(file,token));
                                    erg.get(0).getInput().setImg(files);
                                });

                        // Everything is finally grouped by test question id, so each entry holds
                        // the inputs of all students and attempts for that question.
                        return erg;
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .collect(Collectors.groupingBy(SqInputHelper::getIdTestfrage));


        // Fragen holen
        TestInhaltDto t = testsService.loadTestInhalt(idTest,token);
        // A flat list of every test question across groups, areas and groupings.
        List<TestFrageDto> tfs = t.getTestGruppen().stream()
                .map(g -> g.getBereiche()).flatMap(List::stream)
                .map(b -> b.getGruppierungen()).flatMap(List::stream)
                .map(gr -> gr.getTestFragen()).flatMap(List::stream)
                .collect(Collectors.toList());

        List<OpenAiQuestion> questions = tfs.stream()
                .map(tf -> {
                    DtoAndMsg<QuestionDTO> ret = mc.getDataService(token).question.loadQuestion(tf.getIdQuestion());
                    QuestionDTO q = DtoAndMsg.get(ret);

                    // ist diese Frage für uns interessant?
                    if (!q.getQuestionType().equals(QuestionType.MoodleEssay) && q.getSubQuestions().stream().map(sq->sq.getMode()).filter(mode->mode.equals(SQMODE.FREITEXT)).count()<=0) {
                        return null;
                    }

                    // Feedback der Frage holen
                    String fb = q.getGeneralFeedback().getText();
                    // The general feedback text is parsed into per-subquestion feedback, which
                    // supplies the model solutions and AI instructions.
                    FeedbackDto feedback = QuestionFeedbackService.loadFeedback(fb);

                    // AI Frage erzeugen
                    OpenAiQuestion qAi = new OpenAiQuestion();
                    qAi.setName(q.getName());
                    qAi.setIdTestfrage(tf.getId());

                    // Freitext-Angaben der Fragen für die Zuordnung holen
                    String qtext = q.getQuestionText().getText();
                    // The text before each Q marker becomes the prompt of that marker's name, and
                    // text after the last marker is not used; "Describe X [Q1] Explain Y <Q2>"
                    // gives Q1 "Describe X" and Q2 "Explain Y".
                    Matcher matcher = qPattern.matcher(qtext);
                    int start = 0;
                    HashMap<String,String> sqTexte = new HashMap<>();
                    boolean found=false;
                    while (matcher.find()) {
                        found=true;
                        String sqText = qtext.substring(start, matcher.start()).trim();
                        String name = matcher.group("name");
                        sqTexte.put(name, sqText);
                        start = matcher.end();
                    }
                    // Without any marker, the whole question text is the prompt of the first
                    // subquestion.
                    if (!found) {
                        sqTexte.put(q.getSubQuestions().get(0).getName(), qtext);
                    }

                    // Bilder der Fragen holen
                    qAi.setImages(q.getMoodleTexte().stream()
                            .map(text -> text.getFiles())
                            .flatMap(List::stream)
                            .filter(f -> !Cmd.isEmpty(f.getMd5()))
                            .map(f -> mc.getImageService().getURL(f.getMd5() + "." + FilenameUtils.getExtension(f.getFilename())))
                            .collect(Collectors.toList())
                    );

                    // Unterfragen der berücksichtigten Fragen erzeugen
                    qAi.setSubQuestions(q.getSubQuestions().stream()
                            .filter(sq -> sq.getMode().equals(SQMODE.TEXT) || sq.getMode().equals(SQMODE.FREITEXT))
                            .map(sq -> {
                                OpenAiSubQuestion sqAi = new OpenAiSubQuestion();
                                sqAi.setSqName(sq.getName());
                                sqAi.setIdSq((int)sq.getId());
                                sqAi.setAngabe(sqTexte.get(sq.getName()));

                                // An unnamed subquestion takes its model solution from the "Q0"
                                // feedback, falling back to the "" entry when Q0 is missing or has
                                // none; any exception, such as a missing entry, leaves the
                                // solution unset.
                                try {
                                    if (Cmd.isEmpty(sq.getName())) {
                                        FeedbackSqDto f = feedback.getFeedbacks().get("Q0");
                                        if (f==null || Cmd.isEmpty(f.getMusterloesung())) {
                                            sqAi.setKorrekteLoesung(feedback.getFeedbacks().get("").getMusterloesung());
                                        } else {
                                            sqAi.setKorrekteLoesung(f.getMusterloesung());
                                        }
                                    } else {
                                        sqAi.setKorrekteLoesung(feedback.getFeedbacks().get(sq.getName()).getMusterloesung());
                                    }
                                    // The solution is converted from HTML to trimmed plain text
                                    // before being sent.
                                    sqAi.setKorrekteLoesung(removeHTML(sqAi.getKorrekteLoesung()));
                                } catch (Exception e) {}

                                // The grading instruction is resolved the same way as the model
                                // solution, with the same Q0 and "" fallback.
                                try {
                                    if (Cmd.isEmpty(sq.getName())) {
                                        FeedbackSqDto f = feedback.getFeedbacks().get("Q0");
                                        if (f==null || Cmd.isEmpty(f.getAiAnweisung())) {
                                            sqAi.setBeurteilungsAnweisung(feedback.getFeedbacks().get("").getAiAnweisung());
                                        } else {
                                            sqAi.setBeurteilungsAnweisung(f.getAiAnweisung());
                                        }
                                    } else {
                                        sqAi.setBeurteilungsAnweisung(feedback.getFeedbacks().get(sq.getName()).getAiAnweisung());
                                    }
                                    sqAi.setBeurteilungsAnweisung(removeHTML(sqAi.getBeurteilungsAnweisung()));
                                } catch (Exception e) {}

                                // Student inputs are looked up by test question id; null means no
                                // student answered this question.
                                List<SqInputHelper> inp = inputs.get(tf.getId());
                                if (inp!=null) {
                                    if (Cmd.isEmpty(sq.getName())) {
                                        // An unnamed subquestion is renamed Q0 on the loaded
                                        // question, so the name filter below compares the inputs
                                        // against Q0.
                                        sq.setName("Q0");
                                    }
                                    sqAi.setInputs(inp.stream()
                                            .filter(a -> a.getSqName().equals(sq.getName()))
                                            .map(dto -> {
                                                // Bildliste immer anlegen, bei Q0 die Dateien des Schülers anhängen
                                                OpenAiStudentInput in = dto.getInput();
                                                // Every input gets a non-null image list; for Q0,
                                                // the student's uploaded files are appended to it.
                                                if (in.getImg()==null) {
                                                    in.setImg(new Vector<>());
                                                }
                                                if (dto.getSqName().equals("Q0") && dto.getStudentFiles()!=null && dto.getStudentFiles().size()>0) {
                                                    in.getImg().addAll(dto.getStudentFiles());
                                                }
                                                return dto.getInput();
                                            })
                                            .collect(Collectors.toList()));

                                }
                                return sqAi;
                            })
                            .collect(Collectors.toList())
                    );
                    return qAi;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        OpenAiFreitextInput ret = new OpenAiFreitextInput();
        // The AI key is read from the configuration for the caller's token.
        ret.setAiKey(configService.get("aiKey",token).getText());
        // This German prompt goes in front of the JSON document and asks for a bare JSON array of
        // per-question, per-subquestion ratings, each with an idTestDetail, feedback and a
        // percentage rating; the closing \s keeps the trailing space that a text block would
        // otherwise strip.
        ret.setAiFeedback("""
            Du erhältst ein JSON-Dokument, das Informationen zu mehreren Prüfungsfragen enthält. Jede Prüfungsfrage kann mehrere Unterfragen (subQuestions) haben.
            Zu jeder Unterfrage gibt es eine Musterlösung und die Antworten der Schüler.
            Deine Aufgabe ist es, die Schülerantworten zu bewerten und Feedback zu geben, wie die Antworten verbessert werden können.
            Verwende die Musterlösung als Referenz und gib ein detailliertes, aber leicht verständliches Feedback für jede Schülerantwort.
            Als Antwort wird nur ein JSON-Dokument erwartet, das in folgendem Format strukturiert ist:
            [ { "idTestfrage": <idTestfrage>, "subQuestions": [ { "bewertungen": [ { "idTestDetail": <idTestDetail>, "feedback": "<Feedback>", "bewertung": <Bewertung in Prozent> } ] } ] } ]
            Gib die Antwort bitte nur als reinen JSON-String ohne zusätzliche Erklärungen oder Formatierungen zurück.
            Hier ist das JSON-Dokument:\s"""
        );
        ret.setIdTest(idTest);
        ret.setTestName(t.getTestEigenschaften().getName());
        ret.setQuestions(questions);
        return ret;
    }

    /**
     * Die Filename <file:/....> muss in eine URL umgewandelt werden
     * @param in Dateiname mit file: Präfix
     * @param token Benutzerschlüssel
     * @return URL
     */
    private String documentURL(String in, LettoToken token) {
        in = in.replaceAll("file:","");
        // Every "file:" is removed, and the image service base URL with "images" replaced by
        // "projekte" is joined with the school and the path; "file:a/x.png" for school "s1"
        // becomes "<base>/projekte/s1/a/x.png".
        String school = token.getSchool();
        String baseUrl = mc.getImageService().getURL("").replaceAll("images","projekte");
        return baseUrl+school+"/"+in;
    }


    /**
     * Matches a subquestion marker: an opening < or [, optional spaces, Q with optional digits
     * captured as name (for example "Q" or "Q3"), optional spaces, and a closing > or ]; the
     * brackets need not pair, so "[Q1>" also matches.
     */
    public static Pattern qPattern = Pattern.compile("[<\\[]\\s*(?<name>Q(?<nr>[0-9]+)?)\\s*[>\\]]");

    private String removeHTML(String html) {
        // Empty or null input gives an empty string; anything else is parsed in GUI mode and
        // rendered as trimmed plain text.
        if (Cmd.isEmpty(html)) return "";
        HTMLmain nKorr = new HTMLmain(html, HTMLParser.HTMLPARSEMODE.GUI);
        return nKorr.toString(HTMLMODE.PLAINTEXT, null, null, 0).trim();
    }

}
