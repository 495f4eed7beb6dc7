/*
 * Handles a student's work on one question of a test attempt: loading it with buttons that depend
 * on the attempt's state, scoring or saving answers, and moving on to the following question.
 * Every write entry point first calls status() to load the detail, attempt and test properties,
 * and refuses with "err_edit_test_stopped" once isStop() reports the test as stopped. Answers pass
 * through TeX conversion and, where scored, the question service, with points rescaled to the
 * detail's weight. saveTestAnswerToDatabase then turns embedded base64 images into files, stores
 * the answer and triggers a recalculation of the attempt's sum. scoreNext and saveNext also find
 * the following detail and return it together with the saved answer.
 */
package at.letto.lettoedit.service.testservice;

import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.enums.AnswerMode;
import at.letto.data.dto.enums.FeedbackMode;
import at.letto.data.dto.tests.TestBereichDetailsDto;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.edit.dto.testquestion.NextQuestionAndOldAnswerDto;
import at.letto.globalinterfaces.ImageService;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.beurteilung.BeurteilungService;
import at.letto.lettoedit.service.config.ConfigService;
import at.letto.math.texparser.TexParser;
import at.letto.question.dto.QuestionWithAnswer;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.question.dto.score.AntwortMitErgebnis;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;
import at.letto.tools.FileMethods;
import at.letto.tools.JSON;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.Score;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class TestQuestionService {

    @Lazy @Autowired private ConfigService configService;
    @Lazy @Autowired private MicroServiceConfiguration mc;
    @Lazy @Autowired private TestsService testsService;
    @Lazy @Autowired private BeurteilungService beurteilungService;

    @PostConstruct
    public void init() {

    }

    //CheckInTestPossible bedeutet, ob laut TestEigenschaft ein prüfen Button angezeigt werden darf
    public boolean isCheckInTestPossible(TestEigenschaftsDto test, LettoToken token) {
        // A missing test counts as allowing the check; an unresolvable schema or grading type
        // forbids it.
        if (test == null) return true;
        BeurteilungsconfigDTO schema = beurteilungService.getSchema(test.getIdLk(),token);
        if (schema == null) return false;
        String mode = test.getMode();
        // The grading type is looked up by the test mode in the schema. When it is missing there,
        // it is loaded by its designation from the data service and put into this schema object's
        // hash, so later lookups on the same object find it.
        BeurteilungsartDTO ba = schema.getBeurteilungsart(mode,"",true);
        if (ba == null) {
            ba = DtoAndMsg.get(data(token).beurtConfig.loadBeurteilungsartByBezeichner(mode));
            if (ba == null) return false;
            schema.getBeurteilungsartHash().put(mode,ba);
        }
        return ba.getBeurteilungsart().isCheckPossible();
    }
    //isCheckPossible bedeutet, ob hier ein prüfen Button angezeigt werden soll
    public boolean isCheckPossible(TestEigenschaftsDto test, QuestionWithAnswer qa, LettoToken token) {
        // A check button needs both the test mode's permission and a loaded question; essay
        // questions never get one.
        if (isCheckInTestPossible(test,token)) {
            if (qa == null) return false;
            QuestionType typ = qa.getAngabe().getQuestionType();
            if (typ == QuestionType.MoodleEssay) return false;
            return true;
        }
        return false;
    }

    /**
     * Returns true while the attempt is unfinished or when a stop time is set and already past;
     * otherwise the test mode's check permission decides. A missing attempt or test throws a
     * MsgException with a message key.
     */
    private boolean isShowTestResults(int idVersuch,LettoToken token) {
        TestVersuchDto v = DtoAndMsg.get(mc.getDataService(token).tests.loadTestVersuchSimple(idVersuch));
        if (v == null) throw new MsgException("test_err_testversuch_does_not_exist");
        TestEigenschaftsDto t = testsService.loadTestEigenschaften(v.getIdTest(), token);
        if (t == null) throw new MsgException("errTestNotFound");
        if (!v.isFinished() || (t.isStop() && t.getTestStop() != null && t.getTestStop().before(new Date()))) return true;
        return isCheckInTestPossible(t, token);
    }
    /**
     * A null test counts as stopped. Otherwise the stop flag must be set, and either no stop time
     * is given or it has passed; e.g. flag set with a stop time tomorrow gives false, so writing
     * is still allowed.
     */
    public boolean isStop(TestEigenschaftsDto t) {
        if (t == null) return true;
        return  (t.isStop() && (t.getTestStop() == null || t.getTestStop().before(new Date())));
    }






    /**
     * Bundles the records loaded by status() with the stop flag; findNextQuestion replaces v with
     * the attempt reloaded with its details.
     */
    @AllArgsConstructor
    class Info {
        TestDetailDto td;
        TestVersuchDto v;
        TestEigenschaftsDto t;
        boolean testStop;
        public boolean canWrite() {return !testStop;}
    }

    /**
     * The loads run in this order because each id comes from the previous record: detail, then its
     * attempt, then the attempt's test. Any missing record throws a MsgException.
     */
    private Info status(int idTd, LettoToken token) {
        // Detail einlesen und Fehler prüfen
        TestDetailDto td = DtoAndMsg.get(mc.getDataService(token).td.loadTestDetailById(idTd));
        if (td == null) throw new MsgException("test_err_testdetail_does_not_exist");
        TestVersuchDto v = DtoAndMsg.get(mc.getDataService(token).tests.loadTestVersuchSimple(td.getIdTestVersuch()));
        if (v == null) throw new MsgException("test_err_testversuch_does_not_exist");
        TestEigenschaftsDto t = testsService.loadTestEigenschaften(v.getIdTest(), token);
        if (t == null) throw new MsgException("errTestNotFound");
        boolean testStop = isStop(t);
        return new Info(td,v,t,testStop);
    }

    //Lädt nur die HTML-Angabe einer Frage
    public QuestionHtmlDTO loadHtmlQuestion(int idQuestion, LettoToken token) {
        // The id is prefixed with "question:" and encrypted with the configured password before
        // the student load.
        String encID  = ENCRYPT.enc("question:"+idQuestion,mc.getUserUserPassword());
        QuestionWithAnswer q = DtoAndMsg.get(mc.getQuestionService().loadQuestionStudent(encID, 0, token.getToken()));
        return q.getAngabe();
    }


    public QuestionWithAnswer loadQuestionFromDetail(int idTd, LettoToken token) {
        Info i = status(idTd,token);

        // Frage je nach Status einlesen
        QuestionWithAnswer ret;
        // Results are only included when the attempt is finished and the test is stopped, or for a
        // teacher. A student who finished before the stop gets the version without results.
        if (i.v.isFinished() && (i.testStop || token.isTeacher())) {
            // Test ist abgeschlossen und vorbei oder ein Lehrer sieht nach
            ret = DtoAndMsg.get(mc.getTestQuestionService().loadTestQuestionWithResults(i.td.getIdQuestion(), i.td.getSelektor(), i.td.getDataset(),token.getToken()));
        } else {
            // Frage zum Lösen oder Nachschauen vorbereiten (ohne Ergebnis)
            ret = DtoAndMsg.get(mc.getTestQuestionService().loadTestQuestion(i.td.getIdQuestion(), i.td.getSelektor(), i.td.getDataset(),token.getToken()));
        }
        // es gibt eine abgegebene Antwort
        TestAntwortDto ta = i.td.getTestAntwort();
        // A stored answer from the detail replaces the answer that came with the question.
        if (ta != null) {
            ret.setAntwort(ta);
        }

        boolean checkPossible = isCheckPossible(i.t, ret,token);

        String buttons = "";
        // After the attempt is finished, feedback text is cleared unless the mode is
        // FeedbackQuestion or FeedbackAfterTest.
        if (i.v.isFinished() &&
                !i.t.getFeedback().equals(FeedbackMode.FeedbackQuestion) && !i.t.getFeedback().equals(FeedbackMode.FeedbackAfterTest)) {
            ret.getAngabe().setFeedback("");
        }
        // Buttons are a comma-separated list of keys. For a non-OnRamp test without penalty, with
        // check possible and no documents, this gives "next_quest,save,check". For OnRamp it
        // starts from "" and becomes ",save,check_next".
        if (!i.v.isFinished() && !i.testStop) {
            // Test noch nicht abgeschlossen und noch nicht vorbei
            // bei OnRamp gibt es keinen Button für die nächste Frage
            buttons = i.t.isOnRamp()?"":"next_quest";
            buttons += ",save";
            if (checkPossible && !i.t.isOnRamp() && !i.t.isAbzugBeiMehrfachantwort()) buttons += ",check";
            if (checkPossible && i.t.isOnRamp())  buttons += ",check_next";
            // The penalty check is only offered in penalty mode, for questions with a positive
            // penalty, outside OnRamp; in that mode the plain check is left out above.
            if (i.t.isAbzugBeiMehrfachantwort() && ret.getAngabe().getPruefenAbzug() > 0 && !i.t.isOnRamp() && i.t.isAbzugBeiMehrfachantwort()) buttons += ",check_penalty";
            if ((!i.testStop) && ret.getAngabe().isAddDocumentsPossible()) buttons += ",add_document";
            // While the test runs, feedback is kept only in FeedbackQuestion mode, and then a help
            // button appears if any feedback text remains.
            if (!i.t.getFeedback().equals(FeedbackMode.FeedbackQuestion)) ret.getAngabe().setFeedback("");
            if (i.t.getFeedback().equals(FeedbackMode.FeedbackQuestion) && !Cmd.isEmpty(ret.getAngabe().getFeedback())) buttons += ",help";
            if (ret.getAngabe().isAddDocumentsPossible()) buttons += ",doc";
        }
        // Finished or stopped attempts leave buttons as "", so no actions are offered.
        ret.getAngabe().setButtons(buttons);
        // Detail and test ids are written into the answer so that later save or score calls can
        // resolve it through status().
        ret.getAntwort().setIdDetail(idTd);
        ret.getAntwort().setIdTest(i.td.getIdTest());
        return ret;
    }







    /**
     * Missing question id, dataset or test id in the answer are filled from the detail before
     * scoring.
     */
    public TestAntwortDto score(AnswerMode mode,TestAntwortDto a,boolean clearLehrerBeurteilung, LettoToken token) {
        Info i = status(a.getIdDetail(),token);

        if (i.canWrite()) {
            if (a.getIdQuestion() == 0) a.setIdQuestion(i.td.getIdQuestion());
            if (Cmd.isEmpty(a.getDataset())) a.setDataset(i.td.getDataset());
            if (a.getIdTest() == 0) a.setIdTest(i.td.getIdTest());

            answerTexHandling(a);
            AntwortMitErgebnis erg = DtoAndMsg.get(mc.getQuestionService().score(a,token.getToken()));
            TestAntwortDto erg_antwort = erg.getAntwortAufFrage();
            // Points are rescaled from the question's maximum to the detail's weight; e.g. 3 of 6
            // question points on a detail worth 10 gives 3*10/6 = 5.
            erg_antwort.setPoints(erg_antwort.getPoints()*i.td.getPoints()/i.td.getPointsQuestion());
            erg_antwort = saveTestAnswerToDatabase(erg_antwort, token);
            return erg_antwort;
        }
        throw new MsgException("err_edit_test_stopped");
    }

    /**
     * Finds the detail after idTd: the next one in the same area, or the first one of the
     * following area when idTd is last in its area. j counts areas and k details inside the area.
     */
    private TestDetailDto findNextQuestion(Info i, int idTd, LettoToken token) {
        // Reloaded because the attempt from status() holds no details to walk through.
        i.v = testsService.loadTestVersuch(i.v.getId(), i.v.getIdTest(), false, true, null, token);  // status() holds the attempt without details
        int j = 0;
        TestDetailDto next = null;
        out : for (TestBereichDetailsDto b : i.v.getBereiche()) {
            int k = 0;
            for (TestDetailDto td : b.getTestDetails()) {
                if (td.getId() == idTd) {
                    // td gefunden
                    if (b.getTestDetails().size() <= k + 1) {
                        if (i.v.getBereiche().size() < j) throw new MsgException("err_edit_no_next_question");
                        else {
                            // nächste Frage im nächsten Bereich suchen
                            try {
                                // For the last area, or an empty following area, get() throws; the
                                // exception is swallowed, next stays null and the check below
                                // reports that there is no next question.
                                next = i.v.getBereiche().get(j + 1).getTestDetails().get(0);
                            } catch (Exception ignore) {
                            }
                        }
                    } else {
                        next = b.getTestDetails().get(k + 1);
                    }
                    break out;
                }
                k++;
            }
            j++;
        }
        if (next == null) {
            throw new MsgException("err_edit_no_next_question");
        }
        return next;
    }

    /**
     * Matches the data-URL prefix up to "base64,". Group 1 is the image type used as extension;
     * e.g. "data:image/png;base64,..." yields "png", and "data:image/svg+xml;base64,..." yields
     * "svg" with "+xml" in group 2.
     */
    private static Pattern patternBase64File = Pattern.compile("data:image\\/([^;+]*)(\\+[^;]*)?.*base64,");
    /**
     * Each sub-answer whose first input is an image data URL is decoded and written to a file, and
     * its input becomes "file:" plus the relative path. Any failure in that block is swallowed and
     * the input is left as it was, since it is only replaced after a successful write. Afterwards
     * the answer is stored and the attempt sum recalculated.
     */
    public TestAntwortDto saveTestAnswerToDatabase(TestAntwortDto a, LettoToken token) {
        int idDetail = a.getIdDetail();
        //Base64-Bilder als Datei speichern und den Input durch file:dateiname ersetzen
        a.getSqAntworten().forEach(sqa -> {
            if (sqa != null) {
                String inp = sqa.getFirstAnswer().getInput();
                if (inp != null && inp.startsWith("data:image/")) {

                    Matcher m = patternBase64File.matcher(inp);
                    if (m.find()) {
                        String ext = m.group(1);
                        // Stripping the matched prefix leaves only the base64 payload.
                        String img = inp.replaceAll(patternBase64File.pattern(),"");
                        if (!Cmd.isEmpty(ext) && !Cmd.isEmpty(img)) {
                            try {
                                // The MIME decoder tolerates line breaks inside the payload.
                                byte[] inhalt = Base64.getMimeDecoder().decode(img);
                                String filename = ImageService.generateFilename(inhalt, ext);
                                if (filename.length()==0) throw new RuntimeException("Dateiname kann nicht erzeugt werden!");

                                TestEigenschaftsDto test = testsService.loadTestEigenschaften(a.getIdTest(), token);
                                // Files go below the projects root, then the school, then the
                                // test's document folder. The stored reference keeps only the
                                // document-folder part, so it is relative to the school folder.
                                String pathProjektAbgaben = TestResultsService.completePath(mc.getPathProjekte()) +
                                        token.getSchool() + "/";
                                String relPath = test.getPathToDocuments();
                                String path = pathProjektAbgaben + relPath;

                                if (!path.isEmpty()) Files.createDirectories(Paths.get(path));

                                //Datei speichern
                                String name = token.getUsername() + "_" + a.getIdDetail() + "_" + filename;
                                name = Cmd.renameFile(name);
                                File f = new File(path + "/" + name);
                                FileMethods.createFile(f);
                                try (FileOutputStream fos = new FileOutputStream(f)) {
                                    if (inhalt != null) fos.write(inhalt);
                                } catch (FileNotFoundException e) {
                                    throw new MsgException("err.file.notfound", filename);
                                } catch (IOException e) {
                                    throw new MsgException("err.file.notwriteable", filename);
                                }
                                String tdName = relPath + "/" + name;
                                // The joined sub-answer input is cleared so that the base64
                                // payload is not stored; only the first answer carries the file
                                // reference.
                                sqa.setInput("");     // löschen, damit das base64 nicht in die Datenbank geschrieben wird
                                sqa.getFirstAnswer().setInput("file:" + tdName);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
        });

        // Negative scores are stored as 0.
        if (a.getPoints() < 0) a.setPoints(0);
        int id = DtoAndMsg.get(data(token).td.saveStudentAnswerToDB(a));
        a.setId(id);
        // Recalculates the attempt's sum after each stored answer.
        calcTestPunkte(a.getIdDetail(),token);
        return a;
    }

    /**
     * Only sub-answers whose input contains "tex:" are changed. Each answer starting with "tex:"
     * keeps its part before ";;" and gets the parsed formula appended; e.g. "tex:x^2;;old" becomes
     * "tex:x^2;;" plus the parser output. Null inputs become "", and all inputs are joined with
     * "<n>" into the sub-answer's input.
     */
    private void answerTexHandling(TestAntwortDto a) {
        a.getSqAntworten().forEach(sqA -> {
            if (sqA.getInput().contains("tex:")) {
                String inp = sqA.getAntworten().stream().map(an -> {
                    String txt = an.getInput()!=null?an.getInput():"";
                    if (txt.startsWith("tex:")) {
                        // TexParsing durchführen
                        String[] x = txt.split(";;");
                        String inpTex = x[0].replaceAll("^tex:", "");
                        String formula = TexParser.parseToString(inpTex);
                        txt = x[0] + ";;" + formula;
                        an.setInput(txt);
                    } else {
                        an.setInput(txt);
                    }
                    return txt;
                }).collect(Collectors.joining("<n>"));
                sqA.setInput(inp);
            }
        });
    }

    /**
     * Loads the detail and stops quietly if it is missing; otherwise asks for a sum-only rescore
     * of its attempt, passing the ids as strings.
     */
    @Async
    protected void calcTestPunkte(int idTd, LettoToken token) {
        DtoAndMsg<TestDetailDto> tdRet = mc.getDataService(token).td.loadTestDetailById(idTd);
        if (tdRet.getData() == null) return;
        TestDetailDto d = tdRet.getData();
        HashMap<String,String> dto = new HashMap<>() {{
            put("idVersuch",""+d.getIdTestVersuch());
            put("idTest",""+d.getIdTest());
            put("calcSumOnly","true");
        }};
        testsService.rescoreTestVersuch(dto,token);
    }




    /**
     * Scores and stores the answer, then returns the next question with the saved answer. If there
     * is no next question, the MsgException comes after the answer was already stored.
     */
    public NextQuestionAndOldAnswerDto scoreNext(TestAntwortDto a, LettoToken token) {
        Info i = status(a.getIdDetail(),token);

        if (i.canWrite()) {

            answerTexHandling(a);
            TestAntwortDto erg_antwort = DtoAndMsg.get(mc.getQuestionService().score(a,token.getToken())).getAntwortAufFrage();
            erg_antwort.setPoints(erg_antwort.getPoints()*i.td.getPoints()/i.td.getPointsQuestion());
            erg_antwort = saveTestAnswerToDatabase(erg_antwort, token);

            TestDetailDto next = findNextQuestion(i,a.getIdDetail(),token);
            QuestionWithAnswer q = loadQuestionFromDetail(next.getId(), token);
            return new NextQuestionAndOldAnswerDto(q.getAngabe(),q.getAntwort(),q.getErgebnisseText(),erg_antwort);
        }
        throw new MsgException("err_edit_test_stopped");
    }

    //      Frage speichern und nächste Frage liefern
    public NextQuestionAndOldAnswerDto saveNext(TestAntwortDto a, LettoToken token) {
        Info i = status(a.getIdDetail(),token);
        if (i.canWrite()) {

            answerTexHandling(a);
            TestAntwortDto erg_antwort = saveTestAnswerToDatabase(a, token);

            TestDetailDto next = findNextQuestion(i,a.getIdDetail(),token);
            QuestionWithAnswer q = loadQuestionFromDetail(next.getId(), token);
            return new NextQuestionAndOldAnswerDto(q.getAngabe(),q.getAntwort(),q.getErgebnisseText(),erg_antwort);
        }
        throw new MsgException("err_edit_test_stopped");
    }

    //Antwort mit Abzug bei Mehrfachantwort bewerten
    public TestAntwortDto scorePenalty(TestAntwortDto a, LettoToken token) {
        Info i = status(a.getIdDetail(),token);
        if (i.canWrite()) {

            TestAntwortDto oldAnswer = DtoAndMsg.get(mc.getDataService(token).td.loadLastTestAntwort(a.getIdDetail()));
            String oldAnswerJson = JSON.objToJson(oldAnswer);

            answerTexHandling(a);
            TestAntwortDto erg_antwort = DtoAndMsg.get(mc.getTestQuestionService().scorePenalty(a,oldAnswerJson,token.getToken()));
            erg_antwort.setPoints(erg_antwort.getPoints()*i.td.getPoints()/i.td.getPointsQuestion());
            erg_antwort = saveTestAnswerToDatabase(erg_antwort, token);
            return erg_antwort;
        }
        throw new MsgException("err_edit_test_stopped");
    }

    //Antworten speichern ohne dass Prüfen gedrückt wurde
    public TestAntwortDto saveAnswer(TestAntwortDto a, LettoToken token) {
        Info i = status(a.getIdDetail(),token);
        if (i.canWrite()) {
            a.setBewertung(Score.NotScored);
            return saveTestAnswerToDatabase(a, token);
        }
        throw new MsgException("err_edit_test_stopped");
    }


    /**
     * Shorthand for the data service bound to the caller's token.
     */
    public RestLettoDataService data(LettoToken token) {
        return mc.getDataService(token);
    }

}
