/*
 * Exposes REST endpoints for teachers and students that read the caller's LettoToken and forward
 * it, or its user id or school, together with the request body to LehrerKlasseService,
 * UserService, TestsService or ConfigService. Each service call goes through
 * ResponseTools.getResponse, which takes a method reference, the service instance and its
 * arguments and returns a DtoAndMsg response entity. The token is read fresh on every call from
 * the Spring Security context of the current request, so each token-based endpoint needs an
 * authenticated request whose details hold a LettoToken. The setup_schulen, ping and test
 * endpoints read no token.
 */
package at.letto.lettoedit.controller;

import at.letto.data.dto.abteilung.AbteilungBaseDto;
import at.letto.data.dto.activity.ActivityChangeDto;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activity.InsertHtmlActivities;
import at.letto.data.dto.activitytype.ActivitytypeBaseDto;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.user.UserDto;
import at.letto.edit.dto.conf.SchoolLoginDto;
import at.letto.lettoedit.service.LehrerKlasseService;
import at.letto.lettoedit.service.UserService;
import at.letto.lettoedit.service.config.ConfigService;
import at.letto.lettoedit.service.testservice.TestsService;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseTools;
import at.letto.tools.rest.ResponseToolsObject;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
@CrossOrigin
public class LehrerKlasseController {

    /**
     * Spring injects this service; school years, activity changes, departments, links, html
     * questions, copies and class students all go through it.
     */
    @Autowired
    LehrerKlasseService lehrerKlasseService;

    @Autowired
    ConfigService configService;

    @Autowired
    UserService userService;

    @Autowired
    TestsService testsService;

    private ResponseToolsObject r = new ResponseToolsObject("Letto-(Edit)-Service", "LehrerKlasseController");

    /*********************************************************************************************
     **                                                                                         **
     **                               Teacher-Student Login                                     **
     **                                                                                         **
     *********************************************************************************************/

    @PostMapping(value={"/edit/api/teacher/test"}, consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> testDateDto( @RequestBody ActivityChangeDto x ) {
        // Echoes only the name of the bound ActivityChangeDto, which shows whether a JSON body was
        // mapped onto the DTO.
        return ResponseEntity.ok(x.getName());
    }

    // TODO: FIXME: Besser: auth/lk_teacher/... lt. Swagger prüfen
    @PostMapping("/edit/api/teacher/lk_teacher/load_schuljahre")
    public ResponseEntity<DtoAndMsg<List<SchuljahrDto>>> loadLehrerSchuljahre(@RequestBody Boolean reloadFromDB) {
        // The user id and the full token are both taken from the same security context, and the
        // reloadFromDB flag from the body is passed on unchanged.
        int idUser = loadToken().getIdUser();
        return ResponseTools.getResponse(LehrerKlasseService::loadLehrerSchuljahre, lehrerKlasseService, idUser, loadToken(), reloadFromDB);
    }

    @PostMapping("/edit/api/teacher/lk_teacher/all_from_schuljahr")
    public ResponseEntity<DtoAndMsg<SchuljahrDto>> loadLehrerAllActivitiesInSchuljahr(@RequestBody int idSj) {
        // The school year id comes from the body, while the school is taken from the token, not
        // from the client.
        return ResponseTools.getResponse(LehrerKlasseService::loadLehrerAllActivitiesInSchuljahr, lehrerKlasseService, idSj, loadToken().getSchool());
    }

    // TODO: FIXME: Protokoll + Cookie zur Prüfung umsetzen
    @PostMapping("/edit/api/teacher/load_abteilungen")
    public ResponseEntity<DtoAndMsg<List<AbteilungBaseDto>>> loadAbteilungen() {
        // Departments are loaded for the school named in the caller's token; the request has no
        // body.
        return ResponseTools.getResponse(LehrerKlasseService::loadAbteilungen, lehrerKlasseService, loadToken().getSchool());
    }


    /*********************************************************************************************
     **                                                                                         **
     **                                Schüler-Eltern-Login                                     **
     **                                                                                         **
     *********************************************************************************************/

    @PostMapping("/edit/api/student/lk_student/load_schuljahre")
    public ResponseEntity<DtoAndMsg<List<SchuljahrDto>>> loadStudentSchuljahre() {
        // Students get their school years by their own user id and school from the token, so the
        // client sends no id.
        int idUser = loadToken().getIdUser();
        return ResponseTools.getResponse(LehrerKlasseService::loadStudentSchuljahre, lehrerKlasseService, idUser, loadToken().getSchool());
    }


    /*********************************************************************************************
     **                                                                                         **
     **                                  Admin-User-Login                                       **
     **                                                                                         **
     *********************************************************************************************/

    @PostMapping("/edit/api/student/ping2")
    public ResponseEntity<String> pingPost2() {
        // A plain liveness reply that calls no service; this one lies under the student api path,
        // the next one outside /edit/api.
        return ResponseEntity.ok("pong2");
    }

    @PostMapping("/edit/ping1")
    public ResponseEntity<String> pingPost1() {
        return ResponseEntity.ok("pong");
    }

    @PostMapping({"/edit/api/student/user/user_by_name"})
    public ResponseEntity<DtoAndMsg<UserDto>> loadUserByName(@RequestBody String name) {
        // The body is read as a plain string, so the whole request body is used as the user name
        // and looked up within the token's school.
        return ResponseTools.getResponse(UserService::loadUserByName, userService, name, loadToken().getSchool());
    }


    /*********************************************************************************************
     **                                                                                         **
     **                                         Activities                                      **
     **                                                                                         **
     *********************************************************************************************/


    /*****************  activities  ****************************/

    @PostMapping(value = {"/edit/api/teacher/lk_change_activity"}, consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<DtoAndMsg<ActivityChangeDto>> saveChangeActivity(@RequestBody ActivityChangeDto dto) {
        // The edited activity and the token go to the service, which returns the saved
        // ActivityChangeDto in the response.
        return ResponseTools.getResponse(LehrerKlasseService::saveChangeActivity, lehrerKlasseService, dto, loadToken());
    }

    @PostMapping("/edit/api/teacher/lk_activity_types")
    public ResponseEntity<DtoAndMsg<List<ActivitytypeBaseDto>>> loadActivityTypes() {
        // Activity types come from TestsService rather than LehrerKlasseService, with the whole
        // token passed along.
        return ResponseTools.getResponse(TestsService::loadActivityTypes, testsService, loadToken());
    }



    /*********************************************************************************************
     **                                                                                         **
     **                                         html                                            **
     **                                                                                         **
     *********************************************************************************************/

    /*****************  html  **********************************/

    @PostMapping("/edit/api/teacher/base_load_inetlink")
    public ResponseEntity<DtoAndMsg<InetlinksBaseDto>> loadInetLink(@RequestBody Integer id) {
        // A boxed Integer id is bound from the body and passed with the token to fetch one
        // internet link.
        return ResponseTools.getResponse(LehrerKlasseService::loadInetLink, lehrerKlasseService, id, loadToken());
    }

    @PostMapping("/edit/api/teacher/base_html_question")
    public ResponseEntity<DtoAndMsg<List<ActivityDto>>> insHtmlQuestion(@RequestBody InsertHtmlActivities dto) {
        // The service turns the InsertHtmlActivities body into a list of ActivityDto, which is
        // returned.
        return ResponseTools.getResponse(LehrerKlasseService::insHtmlQuestion, lehrerKlasseService, dto, loadToken());
    }


    /*****************  config  ********************************/

    @PostMapping("/edit/open/setup_schulen")
    public ResponseEntity<DtoAndMsg<List<SchoolLoginDto>>> loadSchulen() {
        // Lies under the open path and passes no token, so the school list is served without
        // reading the security context.
        return ResponseTools.getResponse(ConfigService::loadSchulen, configService);
    }


    /*********************************************************************************************
     **                                                                                         **
     **                                        (tools)                                          **
     **                                                                                         **
     *********************************************************************************************/

    /**************************  cut copy paste activities ****************************************/

    @PostMapping(path = {"/edit/api/teacher/clone_activity"})
    public ResponseEntity<DtoAndMsg<ActivityDto>> cutCopyActivity(@RequestBody final Map<String, String> vals) {
        // The map of string values is passed unchanged with the token; the service decides which
        // keys drive cutting or copying.
        return ResponseTools.getResponse(LehrerKlasseService::cutCopyActivity, lehrerKlasseService, vals,loadToken());
    }


    /***************************  load Students in Class ******************************************/

    @PostMapping("/edit/api/teacher/load_students_in_klasse")
    public ResponseEntity<DtoAndMsg<List<UserDto>>> loadStudentsInKlasse(@RequestBody int idKlasse) {
        // Loads the students of the class whose id comes from the body, passing the token along.
        return ResponseTools.getResponse(LehrerKlasseService::loadStudentsInKlasse, lehrerKlasseService, idKlasse, loadToken());
    }


    /*********************************************************************************************
     **                                                                                         **
     **                                     sonstiges                                           **
     **                                                                                         **
     *********************************************************************************************/

    // FIXME: in Service auslagern
    private LettoToken loadToken() {
        // Takes the Authentication of the current request; if none is set, the next line throws a
        // NullPointerException.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The details must be a LettoToken, otherwise the cast throws a ClassCastException. Since
        // loadToken runs while the arguments are evaluated, before getResponse is entered, both
        // failures escape the endpoint method.
        return (LettoToken) authentication.getDetails();
    }

}
