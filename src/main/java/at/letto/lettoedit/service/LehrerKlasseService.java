/*
 * Forwards requests about school years, teacher classes, departments, internet links and
 * activities to the school's data service, and unwraps each DtoAndMsg answer. The REST client is
 * chosen by token or by school name. A teacher's school years are kept in a two-level concurrent
 * map, by school and then by user. That map is reloaded on request and emptied for a whole school
 * by clearCache. After an activity's visibility changes, or after an activity is cut or copied,
 * the activity is looked up as a test and that test's cache is cleared, always after the data
 * service has made the change.
 */
package at.letto.lettoedit.service;

import at.letto.data.dto.abteilung.AbteilungBaseDto;
import at.letto.data.dto.activity.ActivityChangeDto;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activity.InsertHtmlActivities;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.user.UserDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.testservice.TestsService;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Schuljahre, Lehrer-Klassen und Aktivitäten eines Lehrers oder Schülers über das Datenservice
 */
@Service
public class LehrerKlasseService {

    /**
     * Supplies the REST data client for a token or a school name; it is reached only through the
     * two data helpers at the end.
     */
    @Autowired
    MicroServiceConfiguration microServiceConfiguration;

    /**
     * Used after activity changes to find the test that belongs to an activity and clear its
     * cached state.
     */
    @Autowired TestsService testsService;

    // Schuljahre der Lehrer je Schule und idUser
    private Map<String, Map<Integer, List<SchuljahrDto>>> lehrerSchuljahre = new ConcurrentHashMap<>();

    /**
     * Returns the cached list unless reloadFromDB is set or this user has no entry yet in the
     * token's school. Example: two calls for user 2 with reloadFromDB false reach the data service
     * once; a third call with true fetches again and replaces the entry.
     */
    public List<SchuljahrDto> loadLehrerSchuljahre(int idUser, LettoToken token, boolean reloadFromDB) {
        // computeIfAbsent creates the inner map atomically, so concurrent first calls for one
        // school end up sharing the same inner map.
        Map<Integer, List<SchuljahrDto>> schuljahre = lehrerSchuljahre.computeIfAbsent(token.getSchool(), s -> new ConcurrentHashMap<>());
        if (reloadFromDB || !schuljahre.containsKey(idUser)) {
            // The freshly loaded list overwrites any older list for this user.
            schuljahre.put(idUser, DtoAndMsg.get(data(token).lehrerKlasse.loadLehrerSchuljahre(idUser)));
        }
        // The list is read back from the map, so a cached answer and a fresh load take the same
        // return path.
        return schuljahre.get(idUser);
    }

    /**
     * Not cached, unlike the teacher's school years, and addressed by school name instead of by
     * token.
     */
    public SchuljahrDto loadLehrerAllActivitiesInSchuljahr(int idSj, String school) {
        return DtoAndMsg.get(data(school).lehrerKlasse.loadLehrerAllActivitiesInSchuljahr(idSj));
    }

    public List<AbteilungBaseDto> loadAbteilungen(String school) {
        return DtoAndMsg.get(data(school).lehrerKlasse.loadAbteilungen());
    }

    public List<SchuljahrDto> loadStudentSchuljahre(int idUser, String school) {
        return DtoAndMsg.get(data(school).lehrerKlasse.loadStudentSchuljahre(idUser));
    }

    public ActivityChangeDto saveChangeActivity(ActivityChangeDto dto, LettoToken token) {
        return DtoAndMsg.get(data(token).lehrerKlasse.saveChangeActivity(dto));
    }

    /** ist die Aktivität ein Test, wird auch dessen Cache gelöscht */
    public String changeActivityVisibility(int idActivity, boolean visible, LettoToken token) {
        // The change is made in the data service first, so the test cache is cleared only after
        // the new visibility is stored.
        DtoAndMsg.check(data(token).lehrerKlasse.changeActivityVisibility(idActivity, visible));
        // The test properties come from the database for this activity; null means the activity is
        // not a test and no cache is cleared.
        TestEigenschaftsDto test = testsService.loadTestEigenschaftenByActivityFromDb(idActivity, token);
        if (test != null) testsService.clearTestCache(test.getId(), token);
        return "";
    }

    public InetlinksBaseDto loadInetLink(Integer id, LettoToken token) {
        return DtoAndMsg.get(data(token).lehrerKlasse.loadInetLink(id));
    }

    public List<ActivityDto> insHtmlQuestion(InsertHtmlActivities dto, LettoToken token) {
        return DtoAndMsg.get(data(token).lehrerKlasse.insHtmlQuestion(dto));
    }

    /**
     * @param vals idActivity, idLk (die Lehrer-Klasse, in die eingefügt wird) und cut ("true": ausschneiden, sonst kopieren)
     * ist die Aktivität ein Test, wird auch dessen Cache gelöscht
     */
    public ActivityDto cutCopyActivity(Map<String, String> vals, LettoToken token) {
        // vals goes to the data service as it is; the id of the returned activity is then used for
        // the test lookup.
        ActivityDto a = DtoAndMsg.get(data(token).lehrerKlasse.cutCopyActivity(vals));
        TestEigenschaftsDto test = testsService.loadTestEigenschaftenByActivityFromDb(a.getId(), token);
        if (test != null) testsService.clearTestCache(test.getId(), token);
        return a;
    }

    public List<UserDto> loadStudentsInKlasse(int idKlasse, LettoToken token) {
        return DtoAndMsg.get(data(token).lehrerKlasse.loadStudentsInKlasse(idKlasse));
    }

    public LehrerKlasseDto loadLehrerKlasseDto(int idLk, LettoToken token) {
        return DtoAndMsg.get(data(token).lehrerKlasse.loadLehrerKlasse(idLk));
    }

    public void clearCache(LettoToken token) {
        // Drops the cached school years of every user of the token's school, so each user's next
        // loadLehrerSchuljahre goes to the data service.
        lehrerSchuljahre.remove(token.getSchool());
    }

    /**
     * The client is resolved on every call; this service keeps no reference to it.
     */
    private RestLettoDataService data(LettoToken token) {
        return microServiceConfiguration.getDataService(token);
    }

    private RestLettoDataService data(String school) {
        return microServiceConfiguration.getDataService(school);
    }
}
