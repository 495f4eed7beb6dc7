// Stand-in for the data service's test-detail REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.data.restclient.SchoolWorld;
import at.letto.tools.JSON;
import at.letto.tools.rest.DtoAndMsg;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;

import static at.letto.data.restclient.SchoolWorld.copy;
import static at.letto.data.restclient.SchoolWorld.err;
import static at.letto.data.restclient.SchoolWorld.ok;

/**
 * Answers each call from the in-memory lists of parent.world() and edits those lists in place,
 * where the library's client sends the call over REST to the data service. Loads return copies,
 * and a lookup that finds nothing still gives a successful result holding null. The save methods
 * return an error key only when the detail id is unknown.
 */
public class RestTestDetails {

    private final RestLettoDataService parent;

    public RestTestDetails(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<TestDetailDto> loadTestDetailById(int idTd) {
        return ok(details(td -> td.getId() == idTd).stream().findFirst().orElse(null));
    }

    public DtoAndMsg<List<TestDetailDto>> loadTestDetailsByTestId(int idTest) {
        return ok(details(td -> td.getIdTest() == idTest));
    }

    public DtoAndMsg<TestAntwortDto> loadLastTestAntwort(int idDetail) {
        return ok(copy(letzteAntwort(idDetail)));
    }

    public DtoAndMsg<List<TestAntwortDto>> loadLastTestAnswers(Set<Integer> idsDetails) {
        return ok(new Vector<>(idsDetails.stream().map(this::letzteAntwort).filter(Objects::nonNull).map(SchoolWorld::copy).toList()));
    }

    public DtoAndMsg<String> saveTestDetailAnswer(int idDetail, String jsonAnswer) {
        TestDetailDto td = parent.world().testDetails.stream().filter(x -> x.getId() == idDetail).findFirst().orElse(null);
        if (td == null) return err("test_err_testdetail_does_not_exist");
        td.setTestAntwortJson(jsonAnswer);
        td.setTestAntwort(null);
        return ok("");
    }

    /** the answer is kept as a new row and becomes the answer of its detail; gives the row's id */
    public DtoAndMsg<Integer> saveStudentAnswerToDB(TestAntwortDto a) {
        TestDetailDto td = parent.world().testDetails.stream().filter(x -> x.getId() == a.getIdDetail()).findFirst().orElse(null);
        if (td == null) return err("test_err_testdetail_does_not_exist");
        TestAntwortDto row = copy(a);
        row.setId(SchoolWorld.nextId(parent.world().testAntworten, TestAntwortDto::getId));
        parent.world().testAntworten.add(row);
        td.setTestAntwortJson(JSON.objToJson(row));
        td.setTestAntwort(null);
        return ok(row.getId());
    }

    /** die zuletzt gespeicherte Antwort des Details, null wenn es keine gibt */
    private TestAntwortDto letzteAntwort(int idDetail) {
        return parent.world().testAntworten.stream().filter(a -> a.getIdDetail() == idDetail)
                .max(Comparator.comparingInt(TestAntwortDto::getId)).orElse(null);
    }

    /** Kopien der Details, mit dem Schüler ihres Versuchs */
    List<TestDetailDto> details(Predicate<TestDetailDto> filter) {
        return new Vector<>(parent.world().testDetails.stream().filter(filter).map(td -> {
            TestDetailDto c = copy(td);
            parent.world().testVersuche.stream().filter(v -> v.getId() == td.getIdTestVersuch()).findFirst().ifPresent(v -> {
                c.setIdUser(v.getIdUser());
                c.setUser(fullname(parent.world(), v.getIdUser()));
            });
            return c;
        }).toList());
    }

    /** "Nachname Vorname" des Benutzers */
    static String fullname(SchoolWorld world, int idUser) {
        return world.users.stream().filter(u -> u.getId() == idUser).findFirst()
                .map(u -> u.getNachname() + " " + u.getVorname()).orElse("");
    }
}
