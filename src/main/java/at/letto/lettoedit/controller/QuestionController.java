/*
 * Exposes the REST endpoints a teacher uses to edit questions. Each handler unpacks its request
 * body, parsing numeric ids from string maps where needed. It then hands the work to
 * QuestionService, QuestionListService or the question client of the data service through the
 * shared ResponseToolsObject r. On every call loadToken reads the caller's LettoToken from the
 * Spring Security context. The token is passed to the services and is also used to build the
 * data-service client in data(). No request state is kept between calls beyond the injected
 * services and r.
 */
package at.letto.lettoedit.controller;

import at.letto.data.dto.question.ChangePenaltyDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.question.list.QuestionUsedInTestsDTO;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.data.dto.question.search.QuestionSearchDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.data.restclient.data.RestQuestion;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.QuestionListService;
import at.letto.lettoedit.service.QuestionService;
import at.letto.security.LettoToken;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseToolsObject;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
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
public class QuestionController {

    @Autowired
    MicroServiceConfiguration microServiceConfiguration;

    @Autowired
    QuestionService questionService;

    @Autowired
    QuestionListService questionListService;

    /**
     * Builds the data-service client anew on each call with the current request's token, so every
     * remote question call runs under the caller's identity. It only works inside a request thread
     * where loadToken finds an authentication.
     */
    private RestLettoDataService data() { return microServiceConfiguration.getDataService( loadToken() ); }

    /**
     * One response helper shared by all handlers that use it; it takes a method reference, its
     * target and the arguments, and is labelled with the service and controller names.
     */
    private ResponseToolsObject r = new ResponseToolsObject("Letto-(Edit)-Service", "QuestionController" );


    @PostMapping("/edit/api/teacher/question/insert_question")
    public ResponseEntity<DtoAndMsg<QuestionDTO>> insertQuestion(@RequestBody Map<String, String> vals) {
        // getType resolves the type name sent under the key typ.
        QuestionType typ = QuestionType.getType(vals.get("typ"));
        // Every value comes from a string map; a missing key yields null, and Integer.parseInt
        // then throws NumberFormatException here, before r is reached, so that failure is not
        // wrapped by the response helper.
        int idCat                       = Integer.parseInt(vals.get("idCat"));
        String name                     = vals.get("name");
        int pos                         = Integer.parseInt(vals.get("pos"));
        int idLinkQuestion              = Integer.parseInt(vals.get("idLinkQuestion"));

        QuestionDTO qu = new QuestionDTO();
        // The type is applied to a fresh DTO first; user, name and category are set afterwards, so
        // any values the type change writes to those fields are replaced by the request's.
        questionService.changeQuestionType( qu, typ );
        qu.setIdUser(  loadToken().getIdUser() );

        qu.setName( name );
        qu.setIdCategory( idCat );

        // pos and idLinkQuestion are only forwarded to insertQuestion, which does the placement;
        // loadToken is read again here rather than reusing the earlier result.
        return r.getResponse( QuestionService::insertQuestion, questionService, qu, pos, idLinkQuestion, loadToken() );
    }

    @PostMapping("/edit/api/teacher/question/sort_question_list")
    public ResponseEntity<DtoAndMsg<List<QuestionListDTO>>> sortQuestions(@RequestBody Map<String, String> vals) {
        int idCat               = Integer.parseInt(vals.get("idCat"));
        int idTest              = Integer.parseInt(vals.get("idTest"));
        // Unlike insert, sorting goes straight to the data service's question client instead of
        // through QuestionService.
        return r.getRespData(RestQuestion::sortQuestions, data().question, idCat, idTest);
    }

    @PostMapping("/edit/api/teacher/question/sort_questions_in_database")
    public ResponseEntity<DtoAndMsg<String>> sortInDatabase(@RequestBody List<QuestionListDTO> list) {
        return r.getRespErrData( RestQuestion::sortInDatabase, data().question, list );
    }

    @PostMapping("/edit/api/teacher/question/delete_question")
    public ResponseEntity<DtoAndMsg<QuestionDTO>> deleteQuestion(@RequestBody Map<String, String> vals) {
        // This endpoint expects the keys idCategory and idQuestion, not idCat as insert does; the
        // service receives the question id before the category id.
        int idCat        = Integer.parseInt(vals.get("idCategory"));
        int idQuest      = Integer.parseInt(vals.get("idQuestion"));
        return r.getResponse( QuestionService::deleteQuestion, questionService, idQuest, idCat, loadToken() );
    }

    @PostMapping("/edit/api/teacher/question/load_used_tests")
    public ResponseEntity<DtoAndMsg<List<QuestionUsedInTestsDTO>>> loadUsedTestsForQuestion(@RequestBody Integer id) {
        return r.getRespData(RestQuestion::loadUsedTestsForQuestion, data().question, id);
    }

    @PostMapping("/edit/api/teacher/question/clone_question")
    public ResponseEntity<DtoAndMsg<QuestionDTO>> cloneQuestion(@RequestBody Map<String, String> vals) {
        // Clone and move read the same three keys and pass them in the same order: question,
        // target category, position.
        int idQuestion              = Integer.parseInt(vals.get("idQuestion"));
        int idCategory              = Integer.parseInt(vals.get("idCategory"));
        int pos                     = Integer.parseInt(vals.get("pos"));
        return r.getResponse(QuestionService::cloneQuestion, questionService, idQuestion, idCategory, pos, loadToken());
    }

    @PostMapping("/edit/api/teacher/question/move_question")
    public ResponseEntity<DtoAndMsg<QuestionDTO>> moveQuestion(@RequestBody Map<String, String> vals) {
        int idQuestion              = Integer.parseInt(vals.get("idQuestion"));
        int idCategory              = Integer.parseInt(vals.get("idCategory"));
        int pos                     = Integer.parseInt(vals.get("pos"));
        return r.getResponse(QuestionService::moveQuestion, questionService, idQuestion, idCategory, pos, loadToken());
    }

    @CrossOrigin
    @PostMapping("/edit/api/teacher/question/load_question")
    public ResponseEntity<DtoAndMsg<QuestionDTO>> loadQuestion(@RequestBody Integer id) {
        // @CrossOrigin lets pages from other origins call this endpoint, unlike most handlers in
        // this class.
        return r.getResponse(QuestionService::loadQuestion, questionService, id, loadToken());
    }

    @PostMapping("/edit/api/teacher/question/quest_save_msg")
    public ResponseEntity<DtoAndMsg<QuestionDTO>> saveQuestionMsg(@RequestBody QuestionCommentDTO dto) {
        return r.getResponse(QuestionService::saveQuestionComment, questionService, dto, loadToken());
    }

    @PostMapping("/edit/api/teacher/question/save_question")
    public ResponseEntity<DtoAndMsg<QuestionDTO>> saveQuestion(@RequestBody SaveQuestionDto dto) {
        return r.getResponse(QuestionService::saveQuestion, questionService, dto, loadToken());
    }

    @PostMapping("/edit/api/teacher/question/load_in_category")
    public ResponseEntity<DtoAndMsg<List<QuestionListDTO>>> loadQuestionsInCategory(@RequestBody Map<String, String> vals) {
        int idTest               = Integer.parseInt(vals.get("idTest"));
        int idCateg              = Integer.parseInt(vals.get("idCateg"));
        // idCateg is passed before idTest, the reverse of the order in which the keys are read.
        return r.getResponse( QuestionListService::loadQuestionsInCategory, questionListService, idCateg, idTest, loadToken());
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Questiontext history
    //--------------------------------------------------------------------------------------------------------------------
    @PostMapping("/edit/api/teacher/question/load_texthistory")
    public ResponseEntity<DtoAndMsg<List<QuestionTextHistoryDTO>>> loadHistory(@RequestBody Integer id) {
        // The body binds to an Integer while the data service's loadHistory is given a long, hence
        // longValue.
        return r.getRespData( RestQuestion::loadHistory, data().question, id.longValue() );
    }

    @PostMapping("/edit/api/teacher/question/save_texthistory")
    public ResponseEntity<DtoAndMsg<String>> saveHistory(@RequestBody QuestionTextHistoryDTO questionTextHistoryDTO) {
        return r.getRespErrData( RestQuestion::saveHistory, data().question, questionTextHistoryDTO );
    }


    //--------------------------------------------------------------------------------------------------------------------
    // Suche in den Fragen
    //--------------------------------------------------------------------------------------------------------------------
    @PostMapping("/edit/api/teacher/question/search_question")
    public ResponseEntity < DtoAndMsg<List<QuestionListDTO>> > searchQuestion(@RequestBody QuestionSearchDto search) {
        // Search criteria go unchanged to the data service, and the list comes back as produced
        // there.
        return r.getRespData( RestQuestion::searchQuestion, data().question, search );
    }


    //--------------------------------------------------------------------------------------------------------------------
    // Prozentpunkte Abstufung ändern
    //--------------------------------------------------------------------------------------------------------------------
    @PostMapping("/edit/api/teacher/question/change_penalty")
    public ResponseEntity < DtoAndMsg<String> > changePenalty(@RequestBody ChangePenaltyDto dto) {
        // Penalty changes go directly to the data service with no local QuestionService step.
        return r.getRespErrData( RestQuestion::changePenalty, data().question, dto );
    }


    /**
     * Reads the LettoToken stored in the authentication details; with no authentication a
     * NullPointerException follows, and details of another type raise ClassCastException.
     */
    private LettoToken loadToken() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return (LettoToken) authentication.getDetails();
    }

}
