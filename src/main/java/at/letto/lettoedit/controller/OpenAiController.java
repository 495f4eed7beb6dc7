/*
 * Serves the free-text answers of one test. It passes the test id from the body and the caller's
 * LettoToken, read from the Spring Security context, to OpenAiService and wraps the result as a
 * DtoAndMsg response.
 */
package at.letto.lettoedit.controller;

import at.letto.edit.dto.testresult.openAi.OpenAiFreitextInput;
import at.letto.lettoedit.service.testservice.OpenAiService;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseToolsObject;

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
public class OpenAiController {

    @Autowired
    private OpenAiService openAiService;

    private ResponseToolsObject r = new ResponseToolsObject("Open-AI-Service", "OpenAiController");


    @PostMapping("/edit/api/teacher/loadFreitexte")
    public ResponseEntity<DtoAndMsg<OpenAiFreitextInput>> loadFreitextAntworten(@RequestBody Integer idTest) {
        // The token is read before getResponse runs, so a missing authentication throws outside
        // the response wrapper.
        return r.getResponse(OpenAiService::loadTestFreitextInputs,openAiService, idTest, loadToken());
    }

    /**
     * The request's Authentication must carry a LettoToken as its details, otherwise the cast or a
     * null authentication throws.
     */
    private LettoToken loadToken() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return (LettoToken) authentication.getDetails();
    }
}
