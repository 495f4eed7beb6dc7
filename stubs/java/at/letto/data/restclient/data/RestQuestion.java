// Stand-in for the data service's question REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.question.ChangePenaltyDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.question.list.QuestionUsedInTestsDTO;
import at.letto.data.dto.question.list.ReturnSaveQuestionDto;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.data.dto.question.search.QuestionSearchDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.tools.rest.DtoAndMsg;

import java.util.List;

public class RestQuestion {

    private final RestLettoDataService parent;

    public RestQuestion(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<QuestionDTO> loadQuestion(int idQuestion) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.loadQuestion");
    }

    public DtoAndMsg<ReturnSaveQuestionDto> saveQuestion(SaveQuestionDto saveQuestionDto) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.saveQuestion");
    }

    public DtoAndMsg<QuestionDTO> insertQuestion(SaveQuestionDto saveQuestionDto) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.insertQuestion");
    }

    public DtoAndMsg<QuestionDTO> deleteQuestion(int idQuestion) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.deleteQuestion");
    }

    public DtoAndMsg<QuestionDTO> cloneQuestion(int idQuestion, int idCat, int pos) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.cloneQuestion");
    }

    public DtoAndMsg<List<QuestionListDTO>> loadQuestionsInCategory(int idCateg, int idTest) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.loadQuestionsInCategory");
    }

    public DtoAndMsg<List<QuestionListDTO>> sortQuestions(int idCat, int idTest) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.sortQuestions");
    }

    public DtoAndMsg<String> sortInDatabase(List<QuestionListDTO> list) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.sortInDatabase");
    }

    public DtoAndMsg<List<QuestionUsedInTestsDTO>> loadUsedTestsForQuestion(int idQuestion) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.loadUsedTestsForQuestion");
    }

    public DtoAndMsg<List<QuestionTextHistoryDTO>> loadHistory(long idQuestion) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.loadHistory");
    }

    public DtoAndMsg<String> saveHistory(QuestionTextHistoryDTO history) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.saveHistory");
    }

    public DtoAndMsg<List<QuestionListDTO>> searchQuestion(QuestionSearchDto search) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.searchQuestion");
    }

    public DtoAndMsg<String> changePenalty(ChangePenaltyDto dto) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestQuestion.changePenalty");
    }
}
