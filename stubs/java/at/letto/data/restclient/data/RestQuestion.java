// Stand-in for the data service's question REST part: only the calls the edit service makes,
// done on the world's question and text-history tables.
package at.letto.data.restclient.data;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.ChangePenaltyDto;
import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.question.list.QuestionKompetenzDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.question.list.QuestionUsedInTestsDTO;
import at.letto.data.dto.question.list.ReturnSaveQuestionDto;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.data.dto.question.search.QuestionSearchDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.data.restclient.SchoolWorld;
import at.letto.tools.rest.DtoAndMsg;

import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import static at.letto.data.restclient.SchoolWorld.copy;
import static at.letto.data.restclient.SchoolWorld.err;
import static at.letto.data.restclient.SchoolWorld.ok;

public class RestQuestion {

    private final RestLettoDataService parent;

    public RestQuestion(RestLettoDataService parent) {
        this.parent = parent;
    }

    private SchoolWorld w() {
        return parent.world();
    }

    private QuestionDTO find(int id) {
        return w().questions.stream().filter(q -> q.getId() == id).findFirst().orElse(null);
    }

    /** die Fragen einer Category in ihrer Reihenfolge */
    private List<QuestionDTO> inCategory(int idCat) {
        return new Vector<>(w().questions.stream().filter(q -> q.getIdCategory() == idCat)
                .sorted(Comparator.comparingInt(QuestionDTO::getSort)).toList());
    }

    /** reiht q an der Position pos seiner Category ein (außerhalb der Liste: am Ende) */
    private void place(QuestionDTO q, int pos) {
        List<QuestionDTO> list = inCategory(q.getIdCategory());
        list.removeIf(x -> x.getId() == q.getId());
        if (pos < 0 || pos > list.size()) pos = list.size();
        list.add(pos, q);
        for (int i = 0; i < list.size(); i++) list.get(i).setSort(i);
    }

    /** Texte, Subfragen, Antworten und Kompetenzen gehören zu q; neue Subfragen und Kompetenzen bekommen Ids */
    private void linkParts(QuestionDTO q) {
        List<SubQuestionDTO> sqs = w().questions.stream().flatMap(x -> x.getSubQuestions().stream()).toList();
        long idSq = sqs.stream().mapToLong(SubQuestionDTO::getId).max().orElse(0) + 1;
        int idKomp = sqs.stream().flatMap(sq -> sq.getKompetenzen().stream())
                .mapToInt(KompetenzSubquestionDTO::getId).max().orElse(0) + 1;
        q.getMoodleTexte().forEach(t -> t.setIdQuestion(q.getId()));
        if (q.getQuestionComment() != null) q.getQuestionComment().setIdQuestion(q.getId());
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            sq.setIdQuestion(q.getId());
            if (sq.getId() <= 0) sq.setId(idSq++);
            for (AnswerDTO a : sq.getAnswers()) a.setIdSubQuestion(sq.getId());
            for (KompetenzSubquestionDTO k : sq.getKompetenzen()) {
                k.setIdSubQuestion(sq.getId());
                if (k.getId() <= 0) k.setId(idKomp++);
            }
        }
    }

    /** die Tests, in denen die Frage als Testfrage vorkommt */
    private List<QuestionUsedInTestsDTO> usedIn(int idQuestion) {
        return new Vector<>(w().tests.stream()
                .filter(t -> t.getTestGruppen().stream().flatMap(g -> g.getBereiche().stream())
                        .flatMap(b -> b.getGruppierungen().stream()).flatMap(f -> f.getTestFragen().stream())
                        .anyMatch(tf -> tf.getIdQuestion() == idQuestion))
                .map(t -> new QuestionUsedInTestsDTO(t.getIdTest(),
                        t.getTestEigenschaften() == null ? "" : t.getTestEigenschaften().getName()))
                .toList());
    }

    private QuestionListDTO listDto(QuestionDTO q, int idTest) {
        QuestionListDTO l = new QuestionListDTO();
        l.setId(q.getId());
        l.setIdCategory(q.getIdCategory());
        l.setName(q.getName());
        l.setQuestionType(q.getQuestionType());
        l.setSort(q.getSort());
        l.setInTest(idTest > 0 && usedIn(q.getId()).stream().anyMatch(t -> t.getIdTest() == idTest));
        q.getSubQuestions().stream().flatMap(sq -> sq.getKompetenzen().stream())
                .map(KompetenzSubquestionDTO::getIdKompetenz).distinct()
                .forEach(id -> l.getKompetenzen().add(new QuestionKompetenzDTO(id, "")));
        return l;
    }

    public DtoAndMsg<QuestionDTO> loadQuestion(int idQuestion) {
        QuestionDTO q = find(idQuestion);
        if (q == null) return err("question.notFound");
        return ok(copy(q));
    }

    public DtoAndMsg<ReturnSaveQuestionDto> saveQuestion(SaveQuestionDto saveQuestionDto) {
        QuestionDTO old = find(saveQuestionDto.getQuestionDto().getId());
        if (old == null) return err("question.notFound");
        QuestionDTO q = copy(saveQuestionDto.getQuestionDto());
        linkParts(q);
        q.setSort(old.getSort());
        w().questions.set(w().questions.indexOf(old), q);
        if (q.getIdCategory() != old.getIdCategory()) place(q, saveQuestionDto.getPos());
        ReturnSaveQuestionDto ret = new ReturnSaveQuestionDto();
        ret.setQuestionDto(copy(q));
        usedIn(q.getId()).forEach(t -> ret.getIdsTests().add(t.getIdTest()));
        return ok(ret);
    }

    public DtoAndMsg<QuestionDTO> insertQuestion(SaveQuestionDto saveQuestionDto) {
        QuestionDTO q = copy(saveQuestionDto.getQuestionDto());
        q.setId(SchoolWorld.nextId(w().questions, QuestionDTO::getId));
        linkParts(q);
        place(q, saveQuestionDto.getPos());
        w().questions.add(q);
        return ok(copy(q));
    }

    public DtoAndMsg<QuestionDTO> deleteQuestion(int idQuestion) {
        QuestionDTO q = find(idQuestion);
        if (q == null) return err("question.notFound");
        w().questions.remove(q);
        w().questionTextHistory.removeIf(h -> h.getIdQuestion() == idQuestion);
        return ok(copy(q));
    }

    public DtoAndMsg<QuestionDTO> cloneQuestion(int idQuestion, int idCat, int pos) {
        QuestionDTO orig = find(idQuestion);
        if (orig == null) return err("question.notFound");
        QuestionDTO q = copy(orig);
        q.setId(SchoolWorld.nextId(w().questions, QuestionDTO::getId));
        if (idCat > 0) q.setIdCategory(idCat);
        q.getSubQuestions().forEach(sq -> {
            sq.setId(0);
            sq.getKompetenzen().forEach(k -> k.setId(0));
        });
        linkParts(q);
        place(q, pos);
        w().questions.add(q);
        return ok(copy(q));
    }

    public DtoAndMsg<List<QuestionListDTO>> loadQuestionsInCategory(int idCateg, int idTest) {
        return ok(new Vector<>(inCategory(idCateg).stream().map(q -> listDto(q, idTest)).toList()));
    }

    /** sortiert die Fragen der Category nach dem Namen */
    public DtoAndMsg<List<QuestionListDTO>> sortQuestions(int idCat, int idTest) {
        List<QuestionDTO> list = inCategory(idCat);
        list.sort(Comparator.comparing(QuestionDTO::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
        for (int i = 0; i < list.size(); i++) list.get(i).setSort(i);
        return loadQuestionsInCategory(idCat, idTest);
    }

    /** speichert die Reihenfolge der Liste */
    public DtoAndMsg<String> sortInDatabase(List<QuestionListDTO> list) {
        for (QuestionListDTO l : list)
            if (find(l.getId()) == null) return err("question.notFound");
        for (int i = 0; i < list.size(); i++) find(list.get(i).getId()).setSort(i);
        return ok("");
    }

    public DtoAndMsg<List<QuestionUsedInTestsDTO>> loadUsedTestsForQuestion(int idQuestion) {
        return ok(usedIn(idQuestion));
    }

    public DtoAndMsg<List<QuestionTextHistoryDTO>> loadHistory(long idQuestion) {
        return ok(copy(w().questionTextHistory.stream().filter(h -> h.getIdQuestion() == idQuestion).toList()));
    }

    public DtoAndMsg<String> saveHistory(QuestionTextHistoryDTO history) {
        QuestionTextHistoryDTO h = copy(history);
        h.setId(SchoolWorld.nextId(w().questionTextHistory, QuestionTextHistoryDTO::getId));
        w().questionTextHistory.add(h);
        return ok("");
    }

    /** Fragen, in deren Namen oder Fragetext der Suchtext vorkommt (ohne Groß-/Kleinschreibung) */
    public DtoAndMsg<List<QuestionListDTO>> searchQuestion(QuestionSearchDto search) {
        String s = search.getSearch() == null ? "" : search.getSearch().toLowerCase();
        return ok(new Vector<>(w().questions.stream()
                .filter(q -> contains(q.getName(), s) || (!q.getMoodleTexte().isEmpty() && contains(q.getQuestionText().getText(), s)))
                .map(q -> listDto(q, 0)).toList()));
    }

    private static boolean contains(String text, String s) {
        return text != null && text.toLowerCase().contains(s);
    }

    /** setzt den Abzug je weiterem Versuch für alle Fragen der Category */
    public DtoAndMsg<String> changePenalty(ChangePenaltyDto dto) {
        inCategory(dto.getIdCategory()).forEach(q -> q.setPenalty(dto.getPenalty()));
        return ok("");
    }
}
