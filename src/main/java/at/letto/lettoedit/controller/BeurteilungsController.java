/*
 * REST endpoints that load assessment data for teachers and students. Each handler takes the
 * LettoToken of the logged-in user from the Spring Security context. It passes that token with the
 * request values through ResponseToolsObject to the matching BeurteilungService method, and the
 * result comes back wrapped in a DtoAndMsg response.
 */
package at.letto.lettoedit.controller;

import at.letto.data.dto.beurteilung.AlleBeurteilungenDTO;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.beurteilung.BeurteilungService;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseToolsObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class BeurteilungsController {
    @Autowired BeurteilungService beurteilungService;
    @Autowired
    MicroServiceConfiguration microServiceConfiguration;

    /**
     * Response helper named with service and controller strings, shared by all handlers here.
     */
    private ResponseToolsObject r = new ResponseToolsObject("Letto-(Edit)-Service", "BeurteilungsController");

    @PostMapping(value = "/edit/api/teacher/beurt/beurt_load_allebeurteilungen")
    public ResponseEntity<DtoAndMsg<AlleBeurteilungenDTO>> loadBeurteilungen(@RequestBody HashMap<String,String> dto) {
        LettoToken token = loadToken();
        // The request map is handed on unchanged; BeurteilungService decides which keys it reads.
        return r.<BeurteilungService, HashMap<String,String>, AlleBeurteilungenDTO>
                getResponse(BeurteilungService::loadBeurteilungenAll, beurteilungService, dto, token);
    }

    @PostMapping(value = "/edit/api/student/beurt/beurt_load_allebeurteilungen")
    public ResponseEntity<DtoAndMsg<StudentDto>> loadBeurteilungenStudent(@RequestBody HashMap<String,String> dto) {
        LettoToken token = loadToken();
        return r.<BeurteilungService, HashMap<String,String>, StudentDto>
                getResponse(BeurteilungService::loadBeurteilungenStudent, beurteilungService, dto, token);
    }

    @PostMapping(value = "/edit/api/student/beurt/beurt_load_idlks_with_beurt")
    public ResponseEntity<DtoAndMsg<List<Integer>>> loadLkIdsWithBeurteilungen(@RequestBody Map<String,String> vals) {
        // Both ids must be present and numeric, otherwise Integer.parseInt throws
        // NumberFormatException before the service is called.
        int idStudent = Integer.parseInt(vals.get("idStudent"));
        int idSj = Integer.parseInt(vals.get("idSj"));
        LettoToken token = loadToken();
        // Arguments go in the order idSj then idStudent, the reverse of how they are read above.
        return r.<BeurteilungService, Integer,Integer,List<Integer>>
                getResponse(BeurteilungService::loadLkIdsWithBeurteilungen, beurteilungService, idSj,idStudent, token);
    }

    // --------------------------------------------------------------------
    //
    //   INTERNE HILFSFUNKTIONEN
    //
    // --------------------------------------------------------------------

    private LettoToken loadToken() {
        // Requires an authenticated request whose details object is a LettoToken; any other
        // details type causes a ClassCastException.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return (LettoToken)authentication.getDetails();
    }

}
