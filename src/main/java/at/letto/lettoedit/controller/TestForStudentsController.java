/*
 * Exposes the endpoints a student uses while taking a test. These cover loading, creating and
 * opening a TestVersuch, fetching rendered questions, saving and scoring answers, and moving to
 * the next question. Further handlers store results and files, load a dashboard and reset a focus
 * loss. Each handler parses or forwards its request body and delegates to TestsService or
 * TestQuestionService, passing the caller's LettoToken from the Spring Security context. Most
 * handlers go through the shared ResponseToolsObject r. The last three instead call the static
 * ResponseTools.getResponse.
 */
package at.letto.lettoedit.controller;

import at.letto.data.dto.dashboard.DashboardAllDto;
import at.letto.data.dto.enums.AnswerMode;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.edit.dto.test.TestVersucheAndTest;
import at.letto.edit.dto.testquestion.NextQuestionAndOldAnswerDto;
import at.letto.edit.dto.testresult.VersuchResultDto;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.LehrerKlasseService;
import at.letto.lettoedit.service.testservice.GroupingService;
import at.letto.lettoedit.service.testservice.TestQuestionService;
import at.letto.lettoedit.service.testservice.TestsService;
import at.letto.question.dto.QuestionWithAnswer;
import at.letto.question.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseTools;
import at.letto.tools.rest.ResponseToolsObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class TestForStudentsController {

    @Autowired
    TestsService testsService;

    @Autowired
    TestQuestionService testQuestionService;

    @Autowired
    GroupingService groupingService;

    @Autowired
    LehrerKlasseService lkService;

    @Autowired
    MicroServiceConfiguration microServiceConfiguration;

    @Autowired
    private HttpServletRequest request;

    /**
     * Shared response helper for the handlers that use r, labelled with this controller's name.
     */
    private ResponseToolsObject r = new ResponseToolsObject("Letto-(Edit)-Service", "TestForStudentsController" );



    @PostMapping("/edit/api/student/test/load_test_versuche")
    public ResponseEntity<DtoAndMsg<TestVersucheAndTest>> loadTestVersucheByTestAndUser(@RequestBody Map<String, String> vals) {
        // Both ids must arrive as decimal strings or parseInt throws before the service is called;
        // the service receives idUser before idTest.
        int idTest              = Integer.parseInt(vals.get("idTest"));
        int idUser              = Integer.parseInt(vals.get("idUser"));
        LettoToken token        = loadToken();
        return r.getResponse( TestsService::findTestVersucheByUserId, testsService,  idUser, idTest, token);
    }

    @PostMapping("/edit/api/student/test/create_test_versuch")
    public ResponseEntity<DtoAndMsg<TestVersuchDto>> createTestVersuch(@RequestBody Map<String, String> vals) {
        LettoToken token        = loadToken();
        // The raw map is forwarded whole, so which keys are required is decided by
        // createTestVersuchForStudent, not here.
        return r.getResponse( TestsService::createTestVersuchForStudent, testsService, vals, token);
    }

    @PostMapping("/edit/api/student/test/create_test_versuch_result")
    public ResponseEntity<DtoAndMsg<VersuchResultDto>> createTestVersuchResult(@RequestBody Map<String, String> vals) {
        LettoToken token        = loadToken();
        // As with creation, the whole map goes to the service, which validates its keys.
        return r.getResponse( TestsService::createTestVersuchForStudentResult, testsService, vals, token);
    }

    @PostMapping("/edit/api/student/test/open_test_versuch")
    public ResponseEntity<DtoAndMsg<TestVersuchDto>> openTestVersuchByID(@RequestBody Map<String, String> vals) {
        // ip is taken as sent in the body and is null if the key is absent; it is passed to
        // loadTestVersuch together with the constant true.
        int idVersuch           = Integer.parseInt(vals.get("idVersuch"));
        int idTest              = Integer.parseInt(vals.get("idTest"));
        String ip               = vals.get("ip");
        LettoToken token        = loadToken();
        return r.getResponse( TestsService::loadTestVersuch, testsService, idVersuch, idTest, true, ip, token);
    }


    @PostMapping("/edit/api/student/load_html_id")
    public ResponseEntity<DtoAndMsg<QuestionHtmlDTO>> loadHtmlQuestionById(@RequestBody Integer id) {
        // The question id comes as a bare number in the body and is resolved under the student's
        // token.
        return r.getResponse( TestQuestionService::loadHtmlQuestion, testQuestionService, id, loadToken());
    }

    @GetMapping("/edit/api/student/load_by_td")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<QuestionWithAnswer>> loadQuestionByTd(@RequestParam Integer idTd) {
        // The only GET handler here: the detail id arrives as the query parameter idTd instead of
        // in a JSON body.
        return r.getResponse( TestQuestionService::loadQuestionFromDetail, testQuestionService, idTd, loadToken());
    }

    @PostMapping("/edit/api/student/score")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<TestAntwortDto>> score(@RequestBody TestAntwortDto dto) {
        // The AnswerMode is fixed to beurteilen and the flag to false, so the client cannot choose
        // either.
        return r.getResponse( TestQuestionService::score, testQuestionService, AnswerMode.beurteilen, dto, false, loadToken());
    }

    @PostMapping("/edit/api/student/test_question_score_next")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<NextQuestionAndOldAnswerDto>> scoreNext(@RequestBody TestAntwortDto dto) {
        // Unlike score, the DTO is passed with only the token, and the result bundles the next
        // question with the previous answer.
        return r.getResponse( TestQuestionService::scoreNext, testQuestionService, dto, loadToken());
    }

    @PostMapping("/edit/api/student/test_question_score_penalty")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<TestAntwortDto>> scorePenalty(@RequestBody TestAntwortDto dto) {
        return r.getResponse( TestQuestionService::scorePenalty, testQuestionService, dto, loadToken());
    }

    @PostMapping("/edit/api/student/test_question_next")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<NextQuestionAndOldAnswerDto>> saveAndNext(@RequestBody TestAntwortDto dto) {
        return r.getResponse( TestQuestionService::saveNext, testQuestionService, dto, loadToken());
    }

    @PostMapping("/edit/api/student/save_question_answer")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<TestAntwortDto>> saveAnswer(@RequestBody TestAntwortDto dto) {
        return r.getResponse( TestQuestionService::saveAnswer, testQuestionService, dto, loadToken());
    }

    @PostMapping("/edit/api/student/test_versuch_score")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<TestVersuchDto>> rescoreTestVersuch(@RequestBody Map<String, String> vals) {
        // The map is forwarded whole; its keys are checked by scoreTestVersuchStudent.
        return r.getResponse( TestsService::scoreTestVersuchStudent, testsService, vals, loadToken() );
    }

    @PostMapping("/edit/api/student/store_proz_test_versuch")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<String>> storeProzentTestVersuch(@RequestBody Map<String, String> vals) {
        // Forwarded whole like the other map-based handlers; the service returns a String result.
        return r.getResponse( TestsService::storeProzentTestVersuch, testsService, vals, loadToken());
    }

    @PostMapping("/edit/api/student/test_versuch_save")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<String>> saveTestVersuch(@RequestBody TestVersuchDto v) {
        // The complete TestVersuchDto sent by the client is handed to saveTestVersuch.
        return r.getResponse( TestsService::saveTestVersuch, testsService, v, loadToken());
    }

    @PostMapping("/edit/api/student/test_dashboard")
    public ResponseEntity<DtoAndMsg<DashboardAllDto>>dashBoard(@RequestBody Map<String, String> vals) {
        int idUser              = Integer.parseInt(vals.get("idUser"));
        int idSj                = Integer.parseInt(vals.get("idSj"));
        // Uses the static ResponseTools rather than r; the user id comes from the body, not from
        // the token.
        return ResponseTools.getResponse( TestsService::loadDashboard, testsService, idUser, idSj, loadToken());
    }


    @PostMapping("/edit/api/student/store_files_for_detail")
    public ResponseEntity<DtoAndMsg<String>> saveTestDetailFiles(@RequestBody Map<String, String> dto) {
        // Again the static ResponseTools, with the map forwarded whole to saveTestDetailFiles.
        return ResponseTools.getResponse( TestsService::saveTestDetailFiles, testsService, dto, loadToken());
    }


    // Wenn der Focus verloren wurde, kann der Focus-Verlust mit diesem Service gelöscht werden
    @PostMapping("/edit/api/teacher/clear_focus_lost")
    public ResponseEntity<DtoAndMsg<String>> clearFocusLost(@RequestBody int id) {
        // Mapped under the teacher path although it sits in this controller; the body is a bare
        // JSON number bound to a primitive int.
        return ResponseTools.getResponse( TestsService::clearFocusLost, testsService, id, loadToken());
    }


    /**
     * Same lookup as in QuestionController: missing authentication gives a NullPointerException,
     * and details that are not a LettoToken give a ClassCastException.
     */
    private LettoToken loadToken() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return (LettoToken) authentication.getDetails();
    }
}
