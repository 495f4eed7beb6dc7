/*
 * Exposes the teacher-side operations on tests over HTTP. These cover loading test content,
 * toggling activity visibility, moving, deleting and isolating test questions, setting question
 * points, grouping questions, loading results and clearing test caches. Each handler unpacks its
 * request body (a DTO, a bare int, or a string map parsed field by field) and reads the caller's
 * LettoToken through loadToken. It then passes a method reference, the target service and the
 * arguments to the shared ResponseToolsObject, which produces the ResponseEntity. The actual work
 * is done in TestsService, GroupingService, LehrerKlasseService and TestResultsService;
 * loadNewTests and showIp run without a token.
 */
package at.letto.lettoedit.controller;

import at.letto.data.dto.gruppierung.InitTestInfoDto;
import at.letto.data.dto.testFrage.InsertTestFrageDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.neueTests.NewTests;
import at.letto.data.dto.tests.neueTests.SearchNewTests;
import at.letto.edit.dto.testquestion.GroupingTestFragenDto;
import at.letto.edit.dto.testquestion.IsolateFrageDto;
import at.letto.edit.dto.testquestion.MoveTestFrageDto;
import at.letto.edit.dto.testresult.TestResultsDto;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.LehrerKlasseService;
import at.letto.lettoedit.service.testservice.GroupingService;
import at.letto.lettoedit.service.testservice.TestResultsService;
import at.letto.lettoedit.service.testservice.TestsService;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseToolsObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The class-level mapping has no path, so every handler spells out its full path, and those paths
 * fall under three prefixes: /edit/api/teacher, /edit/auth/user/extern and /edit/open.
 */
@RestController()
@RequestMapping()
public class TestsController {

    @Autowired
    TestsService testsService;

    @Autowired
    GroupingService groupingService;

    @Autowired
    LehrerKlasseService lkService;

    @Autowired
    MicroServiceConfiguration microServiceConfiguration;

    @Autowired
    TestResultsService testResultsService;

    /**
     * One shared helper for all handlers: getResponse invokes the given service method with the
     * given arguments and wraps its result into the DtoAndMsg response, so handlers contain no
     * response-building code of their own.
     */
    private ResponseToolsObject r = new ResponseToolsObject("Letto-(Edit)-Service","TestsController");

    @PostMapping("/edit/api/teacher/test/load_full")
    public ResponseEntity<DtoAndMsg<TestInhaltDto>> loadTestInhalt(@RequestBody int id)
    {
        LettoToken token = loadToken();
        return r.getResponse(TestsService::loadTestInhalt, testsService, id, token);
    }

    @PostMapping("/edit/api/teacher/test/activity_change_visible")
    public ResponseEntity<DtoAndMsg<String>> changeActivityVisibility(@RequestBody Map<String,String> vals)
    {
        // A missing or non-numeric "idActivity" makes parseInt throw NumberFormatException before
        // the service is called.
        int     idActivity = Integer.parseInt(vals.get("idActivity"));
        // Only the exact string "true" counts, so "TRUE", "1" or a missing key all give false
        // rather than an error.
        boolean visible = "true".equals(vals.get("visible"));
        LettoToken token = loadToken();
        return r.getResponse(LehrerKlasseService::changeActivityVisibility, lkService, idActivity, visible, token);
    }

    @PostMapping("/edit/api/teacher/test/move_testfrage")
    public ResponseEntity<DtoAndMsg<List<TestFrageDto>>> moveTestfrage(@RequestBody MoveTestFrageDto dto)
    {
        LettoToken token = loadToken();
        return r.getResponse(TestsService::moveTestfrage, testsService, dto, token);
    }

    @PostMapping("/edit/api/teacher/test/del_testfrage")
    public ResponseEntity<DtoAndMsg<String>> delTestFrage(@RequestBody Map<String,String> vals)
    {
        // Both keys must be present and numeric; either one failing to parse aborts the request
        // before the delete is attempted.
        int     idTest = Integer.parseInt(vals.get("idTest"));
        int     idTestfrage = Integer.parseInt(vals.get("idTestfrage"));
        LettoToken token = loadToken();
        return r.getResponse(TestsService::delTestFrage, testsService, idTest, idTestfrage, token);
    }

    @PostMapping("/edit/api/teacher/test/isolate_testfrage")
    public ResponseEntity<DtoAndMsg<String>> isolateTestFrage(@RequestBody IsolateFrageDto dto)
    {
        LettoToken token = loadToken();
        // Only the test id and the list from the DTO are forwarded, not the DTO itself.
        return r.getResponse(TestsService::isolateTestFrage, testsService, dto.getIdTest(),dto.getTestfragen(), token);
    }

    @PostMapping("/edit/api/teacher/test/update_testfrage_points")
    public ResponseEntity<DtoAndMsg<String>> updateTestFragePoints(@RequestBody Map<String,String> vals)
    {
        // Here the question id is passed before the test id, the reverse of delTestFrage's
        // argument order.
        int     idTestfrage = Integer.parseInt(vals.get("idTestfrage"));
        int     idTest = Integer.parseInt(vals.get("idTest"));
        // Double.parseDouble accepts "2.5" but rejects "2,5", so the client must send points with
        // a dot as the decimal separator.
        double  points = Double.parseDouble(vals.get("points"));
        LettoToken token = loadToken();
        return r.getResponse(TestsService::updateTestFragePoints, testsService, idTestfrage, idTest, points, token);
    }

    @PostMapping("/edit/api/teacher/test/grouping_testfragen")
    public ResponseEntity<DtoAndMsg<TestInhaltDto>> groupingTestFragen(@RequestBody GroupingTestFragenDto dto)
    {
        LettoToken token = loadToken();
        // Returns the whole updated TestInhaltDto, so the client can redraw the test after
        // grouping instead of reloading it.
        return r.getResponse(GroupingService::groupingTestFragen, groupingService, dto.getIdTest(),dto.getIdsTestfragen(), dto.getAnzahl(), token);
    }

    @PostMapping("/edit/api/teacher/test/grouping_anzahl")
    public ResponseEntity<DtoAndMsg<String>> changeGroupingAnzahl(@RequestBody Map<String,String> vals)
    {
        int     idTest = Integer.parseInt(vals.get("idTest"));
        int     idGruppierung = Integer.parseInt(vals.get("idGruppierung"));
        int     anzahl = Integer.parseInt(vals.get("anzahl"));
        LettoToken token = loadToken();
        // anzahl is forwarded unchecked; any range rule on it is left to the service.
        return r.getResponse(GroupingService::changeGroupingAnzahl, groupingService, idTest, idGruppierung, anzahl, token);
    }

    @PostMapping("/edit/api/teacher/test/grouping_remove")
    public ResponseEntity<DtoAndMsg<TestInhaltDto>> removeGruppierung(@RequestBody Map<String,String> vals)
    {
        int     idTest = Integer.parseInt(vals.get("idTest"));
        int     idGruppierung = Integer.parseInt(vals.get("idGruppierung"));
        LettoToken token = loadToken();
        // Like grouping, removal answers with the refreshed test content rather than a message
        // string.
        return r.getResponse(GroupingService::removeGruppierung, groupingService, idTest, idGruppierung, token);
    }

    @PostMapping("/edit/api/teacher/test/load_init_test_info")
    public ResponseEntity<DtoAndMsg<InitTestInfoDto>> loadInitTestInfo(@RequestBody Map<String,String> vals)
    {
        LettoToken token = loadToken();
        // The map is forwarded unparsed, so the service alone decides which keys it reads.
        return r.getResponse(TestsService::loadInitTestInfo, testsService, vals, token);
    }

    @PostMapping("/edit/api/teacher/test/save_test_frage")
    public ResponseEntity<DtoAndMsg<String>> insertTestQuestion(@RequestBody InsertTestFrageDto dto)
    {
        LettoToken token = loadToken();
        return r.getResponse(TestsService::insertTestQuestion, testsService, dto, token);
    }

    @PostMapping("/edit/api/teacher/test/test_results")
    public ResponseEntity<DtoAndMsg<TestResultsDto>> loadTestResults(@RequestBody Map<String,String> vals)
    {
        LettoToken token = loadToken();
        // As with loadInitTestInfo, the raw map goes to the service, which interprets its keys.
        return r.getResponse(TestResultsService::loadTestResults, testResultsService, vals, token);
    }

    @PostMapping("/edit/auth/user/extern/new_tests")
    public ResponseEntity<DtoAndMsg<List<NewTests>>> loadNewTests(@RequestBody SearchNewTests search) {
        return r.getResponse(TestsService::loadNewTests, testsService, search);
    }

    @GetMapping("/edit/open/show_ip")
    public ResponseEntity<String> showIp() {
        // The request is taken from the thread-bound RequestContextHolder instead of a method
        // parameter, which works only while a servlet request is active on this thread.
        HttpServletRequest req = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        req.getHeader("Host");
        // Headers that are absent print as the text "null", since String.format renders a null %s
        // that way; for example, a request without a proxy shows "RealIP: null".
        String x = String.format("Host: %s - RealIP: %s, - X-Forwarded-For: %s, - X-Forwarded-Proto: %s, - requestAdress: %s ",
                req.getHeader("Host"),req.getHeader("X-Real-IP"), req.getHeader("X-Forwarded-For"), req.getHeader("X-Forwarded-Proto"), req.getRemoteAddr());
        return ResponseEntity.ok(x);
    }

    @PostMapping("/edit/api/teacher/test/del_testversuch")
    public ResponseEntity<DtoAndMsg<String>> delTestVersuch(@RequestBody int id) {
        // Same pattern as loadTestInhalt: a bare int id in the body, with the token read inline.
        return r.getResponse(TestsService::delTestVersuch, testsService, id, loadToken());
    }

    @PostMapping("/edit/api/teacher/clearTestCache")
    public ResponseEntity<DtoAndMsg<String>> clearTestCache(@RequestBody int id) {
        // Clears the cached data of the one test whose id is the bare-int body.
        return r.getResponse(TestsService::clearTestCache, testsService, id, loadToken());
    }

    @PostMapping("/edit/api/teacher/clearTestCacheAll")
    public ResponseEntity<DtoAndMsg<String>> clearTestCacheAll() {
        // Takes no body; the token is the only argument passed to the service.
        LettoToken token = loadToken();
        return r.getResponse(TestsService::clearTestCacheAll, testsService, token);
    }

    /**
     * Expects the security layer to have stored a LettoToken as the authentication details. With
     * no authentication, getAuthentication returns null and this throws NullPointerException;
     * details of another type cause ClassCastException.
     */
    private LettoToken loadToken(){
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return (LettoToken)authentication.getDetails();
    }
}
