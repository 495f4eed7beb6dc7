/*
 * Serves test work for the editor. It loads test contents through a static cache and sends every
 * read and write of tests, attempts (TestVersuch), details and answers to the data microservice
 * chosen per token by data(). Student paths (createTestVersuchForStudent, loadTestVersuch,
 * scoreTestVersuchStudent) check IP range, visibility, password, time window, attempt limit and
 * focus loss before they hand out an attempt. Teacher paths build result tables through
 * loadHeader, mapTo and addGruppenInfo, and rescore attempts through the question service. Grades
 * come from the attempt's point ratio, looked up in the assessment scheme of the teacher class
 * that BeurteilungService supplies. Shared state is the cache, which is built in init and must
 * exist before any load, a static German collator, and a per-school map of activity types.
 */
package at.letto.lettoedit.service.testservice;

import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.activity.ActivityChangeDto;
import at.letto.data.dto.activitytype.ActivitytypeBaseDto;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.beurteilung.StudentGroupDto;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.beuteilungsschema.NoteAndSymbol;
import at.letto.data.dto.dashboard.DashboardAllDto;
import at.letto.data.dto.gruppierung.InitTestInfoDto;
import at.letto.data.dto.testFrage.InsertTestFrageDto;
import at.letto.data.dto.tests.CreateEmptyTestVersuchDTO;
import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestBereichDetailsDto;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.neueTests.NewTests;
import at.letto.data.dto.tests.neueTests.SearchNewTests;
import at.letto.data.dto.tests.score.TestDetailAndAnswer;
import at.letto.data.dto.tests.score.TestScoreDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.edit.FeedbackVersuch;
import at.letto.edit.dto.test.TestVersucheAndTest;
import at.letto.edit.dto.testquestion.MoveTestFrageDto;
import at.letto.edit.dto.testresult.DetailResultlDto;
import at.letto.edit.dto.testresult.FrageResultDto;
import at.letto.edit.dto.testresult.HeaderResultsDto;
import at.letto.edit.dto.testresult.ResultsConfigDto;
import at.letto.edit.dto.testresult.TestGruppeResultsDto;
import at.letto.edit.dto.testresult.TestResultsDto;
import at.letto.edit.dto.testresult.VersuchResultDto;
import at.letto.edit.restclient.LettoServerService;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.beurteilung.BeurteilungService;
import at.letto.lettoedit.service.config.ConfigService;
import at.letto.lettoedit.service.testservice.cache.CacheTest;
import at.letto.question.dto.score.CreateAnswerForQuestion;
import at.letto.question.restclient.QuestionRestService;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.IP;
import at.letto.tools.JSON;
import at.letto.tools.enums.Score;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring keeps one instance of this service, so the instance fields (mapper, activityTypesMap,
 * logger) are shared by all requests. Lombok generates accessors, equals/hashCode and toString
 * over every field, including the injected services.
 */
@Service
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class TestsService{

    private @Getter @Setter Logger logger = LoggerFactory.getLogger(TestsService.class);
    /**
     * Static and assigned only in init, so every load, put and remove on it depends on the bean's
     * PostConstruct having run first.
     */
    private static CacheTest<TestInhaltDto> testCache;

    /**
     * The injections are lazy, so each collaborator is resolved on first use rather than when this
     * bean is built.
     */
    private @Lazy @Getter @Setter @Autowired(required = true)ConfigService configService;
    private @Lazy @Getter @Setter @Autowired(required = true)MicroServiceConfiguration microServiceConfiguration;
    private @Lazy @Getter @Setter @Autowired(required = true)BeurteilungService beurteilungService;           // Beurteilungsmodule Services verwenden

    /**
     * Used in findTestVersucheByUserId to copy test properties onto a fresh DTO, so the password
     * can be blanked on the copy without touching the loaded properties.
     */
    private @Getter @Setter ModelMapper mapper = new ModelMapper();
    /**
     * A single static instance for all calls; setStrength is called on it before each name sort,
     * and at SECONDARY strength case differences are ignored while accent differences still count.
     */
    private static Collator collator = Collator.getInstance(Locale.GERMAN);

    // Aktivitäten verwaltung
    @Getter @Setter Map<Integer, List<ActivitytypeBaseDto>> activityTypesMap = new ConcurrentHashMap<>();

    @PostConstruct
    public void init(){
        // Builds the cache with the service configuration it needs for loading; 500 is passed as
        // the first argument of CacheTest.
        testCache = new CacheTest<>(500, microServiceConfiguration);
    }

    /** gibt die Anzahl der Fragen eines Testversuches zurück */
    public int getAnzahlFragenInTestversuch(int idTestversuch, LettoToken token) {
        // The data service counts the questions, so the test contents are neither loaded nor
        // cached here.
        return DtoAndMsg.get(data(token).tests.getAnzahlFragenInTestversuch(idTestversuch));
    }

    /** eine Kopie der Eigenschaften des Tests wird zurückgegeben */
    public TestEigenschaftsDto loadTestEigenschaften(int idTest, LettoToken token) {
        // Reads from the cached test contents, unlike the FromDb variants below, which always ask
        // the data service.
        return loadTestInhalt(idTest, token).getTestEigenschaften();
    }
    /** eine Kopie der Eigenschaften des Tests wird direkt aus der Datenbank geladen */
    public TestEigenschaftsDto loadTestEigenschaftenFromDb(int idTest, LettoToken token) {
        return DtoAndMsg.get(data(token).tests.loadTestEigenschaften(idTest));
    }
    /** eine Kopie der Eigenschaften des Tests wird direkt aus der Datenbank geladen */
    public TestEigenschaftsDto loadTestEigenschaftenByActivityFromDb(int idActivity, LettoToken token) {
        return DtoAndMsg.get(data(token).tests.loadTestEigenschaftenByActivityId(idActivity));
    }

    /** gibt die Notenbezeichnung des TestVersuches */
    public NoteAndSymbol getTestNote(TestVersuchDto v, TestEigenschaftsDto test, BeurteilungsconfigDTO schema, LettoToken token){
        // The empty symbol pair is the result when there is no attempt, when a point value is
        // missing, or when PunkteSoll is -1, the marker that createTestVersuch puts on blocked
        // attempts.
        NoteAndSymbol erg = new NoteAndSymbol("","");
        if(v == null) return erg;
        if(v.getPunkteIst() != null && v.getPunkteSoll() != null && v.getPunkteSoll() != -1){
            // A non-positive maximum other than -1 cannot give a percentage, so a placeholder pair
            // is returned instead of a grade.
            if(v.getPunkteSoll() <= 0){
                return new NoteAndSymbol("--- X ---","--- X ---");
            }
            // Percent here runs 0..100, e.g. 15 of 20 points gives 75.0; elsewhere in this class
            // Prozent is stored as a fraction such as 0.75.
            double proz;
            try{ proz = v.getPunkteIst()/v.getPunkteSoll()*100.0; }
            catch(Exception e){ proz = 0.0; }
            // The kind of assessment is looked up by the test's mode in the given scheme first,
            // and then in the scheme the data service finds for that mode. Any failure, including
            // a null scheme or an unknown mode, becomes err_beurt_not_defined.
            try{
                BeurteilungsartDTO ba = schema.getBeurteilungsartHash().get(test.getMode());
                if(ba == null) {
                    BeurteilungsconfigDTO schDef = DtoAndMsg.get(data(token).beurtConfig.findSchemaForBeurteilungsart(test.getMode()));
                    ba = schDef.getBeurteilungsartHash().get(test.getMode());
                }
                erg = ba.getNoteAndSymbol(proz);
            }
            catch(Exception e2){
                throw new MsgException("err_beurt_not_defined");
            }
        }
        return erg;
    }

    /**
     * Both ends are inclusive: for min 0 and max 2, Math.random()*3 lies in [0,3) and truncates to
     * 0, 1 or 2.
     */
    private int getRandom(int min, int max) {
        return min + (int)(Math.random() * ((max - min) + 1));
    }

    /**
     * Sucht den letzten (abschließenden) TestVersuch
     * @param idUser
     * @param idTest
     * @return
     */
    public TestVersuchDto findLastTestVersuch(int idUser, int idTest, LettoToken token) {
        // Sorts the user's attempts by ascending start date and keeps the last element, so the
        // result is the attempt started most recently, or null when there is none. It goes through
        // findTestVersucheByUserId and so carries its visibility check for students.
        return this.findTestVersucheByUserId(idUser, idTest, token)
                .getTestVersuche().stream()
                .sorted(new Comparator<TestVersuchDto>() {
                    @Override
                    public int compare(TestVersuchDto o1, TestVersuchDto o2) {
                        try {
                            return o1.getStartDatum().compareTo(o2.getStartDatum());
                        }
                        catch (Exception e){}
                        return -1;
                    }
                })
                .reduce((v1, v2) -> v2) // Get the last element
                .orElse(null); // Return null if the stream is empty
    }

    /**
     * Suche alle TestVersuchDTOs die für den Benutzer durchgeführt worden sind
     * @param idUser
     * @param idTest
     * @return
     */
    public TestVersucheAndTest findTestVersucheByUserId(int idUser, int idTest, LettoToken token) {

        // Test properties come from the cache; a student asking for an invisible test gets an
        // exception before any attempt is loaded.
        TestEigenschaftsDto t = this.loadTestEigenschaften(idTest, token);
        TestEigenschaftsDto test = new TestEigenschaftsDto();
        if(!t.isVisible() && token.isStudent()) throw new MsgException("err.test.not.visible");
        // The password is cleared on the mapped copy only, so the properties held in the cache
        // keep it for the password check in createTestVersuchForStudent.
        mapper.map(t, test);
        test.setPassword("");   // Passwort rauslöschen
        // Attempts are loaded fresh from the data service each time; only the test properties pass
        // through the cache.
        List<TestVersuchDto> v = DtoAndMsg.get(data(token).tests.loadTestVersucheByUserId(idUser, idTest));
        return new TestVersucheAndTest(v, test);
    }

    /**
     * Suche alle TestVersuchDtos für diesen Benutzer mit der Test-ID
     * @param idUser
     * @param idTest
     * @param token
     * @return
     */
    private List<TestVersuchDto> findTestVersucheByUserAndId(int idUser, int idTest, LettoToken token) {
        // Same query as findTestVersucheByUserId, but with no test load, no visibility check and
        // no password removal; createTestVersuchForStudent uses it to count existing attempts.
        List<TestVersuchDto> v = DtoAndMsg.get(data(token).tests.loadTestVersucheByUserId(idUser, idTest));
        return v;
    }


    /**
     * Versuch wird mit allen Fragen und TestAntwortDetails geladen
     * @param idTestversuch
     * @param idTest
     * @param checkFocus
     * @param ip
     * @param token
     * @return
     */
    public TestVersuchDto loadTestVersuch(int idTestversuch, int idTest, boolean checkFocus, String ip, LettoToken token) {
        // Checks run in this order: IP range, visibility for students, existence of the attempt,
        // then the time window. The time window applies only to unfinished attempts, so finished
        // ones stay viewable after the test has closed.
        TestInhaltDto test = loadTestInhalt(idTest, token);
        // The school-wide ipRanges setting supplies the name substitutions that the static
        // checkIpRange applies to the test's range.
        String ipRanges = configService.loadString("ipRanges", token);
        checkIpRange(test.getTestEigenschaften(), ip, ipRanges);
        if(!test.getTestEigenschaften().isVisible() && token.isStudent()){
            throw new MsgException("err_test_not visible");
        }
        TestVersuchDto v = DtoAndMsg.get(data(token).tests.loadTestVersuchComplete(idTestversuch, test));
        if(v == null){
            throw new MsgException("err_test_versuch_not_existing", new String[]{""+idTestversuch, ""+idTest});
        }
        if(!v.isFinished() && !isTestAvailable(test.getTestEigenschaften(), new Date())){
            throw new MsgException("err_test_time_error", new String[]{""+idTestversuch, ""+idTest});
        }
        // Dauertest hat ein Flag nicht verlassen
        if(checkFocus && !v.isFinished() && test.getTestEigenschaften().isDontLeave() && !v.isFocusLostCleared()){
            // With checkFocus set on a test that must not be left, loading an unfinished attempt
            // whose focus loss was not cleared counts as leaving: the attempt is marked finished
            // and focus-lost, a "C:" time line is added to the log, and the areas are emptied.
            // These changes are made only on the returned object; this method calls no save.
            v.setFinished(true);
            String protokoll = v.getFocusLostProtokoll();
            if(protokoll == null) protokoll = "";
            protokoll += "C:"+ Datum.simpleTimeFormat.format(new Date()) +"\n";
            v.setFocusLostProtokoll(protokoll);
            v.setFocusLost(true);
            v.setBereiche(new Vector<>());  // keine Daten anpassen
            return v;
        }
        // A finished attempt still flagged focus-lost is refused until a teacher calls
        // clearFocusLost.
        if(v.isFinished()) {
            if(v.isFocusLost()){
                throw new MsgException("err_test_focuslost_not_cleared");
            }
            // Stored as a fraction, e.g. 15/20 gives 0.75, while getTestNote works from the 0..100
            // value.
            v.setProzent(v.getPunkteIst() / v.getPunkteSoll());
            BeurteilungsconfigDTO schema = beurteilungService.getSchema(test.getTestEigenschaften().getIdLk(), token);
            v.setNoteAndSymbol(getTestNote(v, test.getTestEigenschaften(), schema, token));
            // check - is it allowed?
            if (!checkShowTestVersuchResults(v, test, token)) {
                v.setBereiche(new Vector<>());  // keine Daten anpassen
                return v;
            }
        }
        else {
            // For a fixed order the start detail is chosen by getIdNextDetail, which may also
            // clear the stored start position.
            if(test.getTestEigenschaften().isFixReihenfolge()) {
                int id = this.getIdNextDetail(v, test, token);
                v.setIdDetailStart(id);
            }

        }
        return v;
    }

    /** mit allDetails wird der Versuch ohne die Prüfungen für Schüler vollständig geladen (Lehrer-Auswertung) */
    public TestVersuchDto loadTestVersuch(int idTestversuch, int idTest, boolean checkFocus, boolean allDetails, String ip, LettoToken token) {
        // allDetails skips the IP, visibility, time and focus checks and returns the complete
        // attempt as the data service delivers it.
        if (allDetails) return reloadTestVersuch(idTestversuch, loadTestInhalt(idTest, token), token);
        return loadTestVersuch(idTestversuch, idTest, checkFocus, ip, token);
    }

    /***
     * teste ob Übertragung von IP zulässig ist
     * @param t Testeigenschaften mit Secure Eigenschaften
     * @param ip ip der Übertragung
     */
    private void checkIpRange(TestEigenschaftsDto t, String ip, String definitions) {
        // A test with no IP range is open from anywhere, so neither the request nor the ipRanges
        // definitions are looked at.
        if(Cmd.isEmpty(t.getIpRange())) return; // kein Test durchführen, wenn nicht eingetragen
        // bei bedarf ip auslesen
        if(Cmd.isEmpty(ip)){
            // The client address is taken from X-Real-IP and, if that is empty, from
            // X-Forwarded-For; RequestContextHolder.currentRequestAttributes throws
            // IllegalStateException when no request is bound to the thread.
            HttpServletRequest req = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
            ip = req.getHeader("X-Real-IP");
            if (Cmd.isEmpty(ip)) {
                ip = req.getHeader("X-Forwarded-For");
            }
        }
        // Both outcomes are logged with address, range and definitions; a mismatch ends in
        // err_invalid_ip_range carrying the address and the range.
        if(!checkIpRange(t.getIpRange(),ip,definitions)) {
            logger.error(String.format("IP-Restriction: remote: %s - range: %s - definitions: %s",
                    ip, t.getIpRange(), definitions));

            throw new MsgException("err_invalid_ip_range",new String[]{ip,t.getIpRange()});
        }
        logger.info(String.format("IP-OK: remote: %s - range: %s - definitions: %s",
                ip, t.getIpRange(), definitions));
    }


    /**
     * Logic für überprüfen der IP ERlaubnis
     * @param range
     * @param remoteAdress
     * @param definitions
     * @return true wenn ok
     */
    public static boolean checkIpRange(String range, String remoteAdress, String definitions) {
        // An empty range accepts every address, whatever the definitions hold.
        if(Cmd.isEmpty(range)) return true;

        // Definitions have the form "NAME:VALUE;NAME:VALUE", and each NAME is replaced by its
        // VALUE in the range before the check; e.g. range "A" with definitions "A:X" becomes "X".
        // replaceAll treats NAME as a regular expression, and an entry whose value itself contains
        // ':' splits into more than two parts and is skipped.
        if(!Cmd.isEmpty(definitions)) {
            for(String s : definitions.split(";")) {
                String[] x = s.split(":");

                if(x.length == 2) {
                    range = range.replaceAll(x[0], x[1]);
                }
            }
        }
        return IP.checkIP(range, remoteAdress);
    }

    /**
     * Decides whether a student may see the details of an attempt; for unfinished attempts the
     * answer is true.
     */
    private boolean checkShowTestVersuchResults(TestVersuchDto v, TestInhaltDto test, LettoToken token) {
        if (v.isFinished()) {
            TestEigenschaftsDto t = test.getTestEigenschaften();
            // Once a stopped test's stop time has passed, results are shown whatever the scheme
            // says.
            if (t.isStop() && t.getTestStop() != null && t.getTestStop().before(new Date())) {
                return true;
            } else {
                // Otherwise the checkPossible flag of the test mode's kind of assessment decides.
                // A kind missing from the scheme is loaded by its name and stored in the scheme's
                // hash so later calls find it there; if it cannot be found at all, results stay
                // hidden.
                String mode = t.getMode();
                BeurteilungsconfigDTO schema = beurteilungService.getSchema(t.getIdLk(), token);
                BeurteilungsartDTO ba = schema.getBeurteilungsart(mode, "", true);
                if (ba == null) {
                    ba = DtoAndMsg.get(data(token).beurtConfig.loadBeurteilungsartByBezeichner(mode));
                    if (ba == null) {
                        return false;
                    }
                    schema.getBeurteilungsartHash().put(mode, ba);
                }
                if (ba.getBeurteilungsart().isCheckPossible()) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * No IP, visibility, time or focus check is made here; only the allDetails branch of
     * loadTestVersuch calls it.
     */
    private TestVersuchDto reloadTestVersuch(int idTestversuch, TestInhaltDto test, LettoToken token) {
        return DtoAndMsg.get(data(token).tests.loadTestVersuchComplete(idTestversuch, test));
    }

    /**
     * Versuch wird ohne Fragen und ohne TestAntworDetails geladen
     * @param idTestversuch
     * @return
     */
    public TestVersuchDto loadTestVersuchSimple(int idTestversuch, LettoToken token) {
        // Only the attempt row is loaded, without questions or answer details; clearFocusLost and
        // sperrenTestVersuch modify this form and save it back.
        TestVersuchDto v = DtoAndMsg.get(data(token).tests.loadTestVersuchSimple(idTestversuch));
        return v;
    }

    /** sucht die Versuche ohne Details */
    public List<TestVersuchDto> loadTestVersucheSimple(int idTest, LettoToken token) {
        // The teacher class scheme is fetched once and reused for the grade of every attempt in
        // the list.
        TestInhaltDto test = loadTestInhalt(idTest, token);
        BeurteilungsconfigDTO schema = beurteilungService.getSchema(test.getTestEigenschaften().getIdLk(), token);
        // Sorting by full name ignores case at this strength; the setting changes the shared
        // static collator.
        collator.setStrength(Collator.SECONDARY);
        List<TestVersuchDto> versuche = DtoAndMsg.<List<TestVersuchDto>>get(data(token).tests.loadTestVersucheSimple(idTest))
                .stream().sorted(Comparator.comparing(TestVersuchDto::getFullname, collator)).collect(Collectors.toList());
        // Percent and grade are filled in per attempt, and any failure, such as missing points or
        // an undefined grade, is swallowed so that one attempt cannot stop the list.
        versuche.forEach(v -> {
                try {
                    v.setProzent(v.getPunkteIst() / v.getPunkteSoll());
                    v.setNoteAndSymbol(getTestNote(v, test.getTestEigenschaften(), schema, token));
                }
                catch (Exception e){ }
        });
        return versuche;
    }

    /** gibt den gewünschten Test zurück, vorhandene Testinformationen in der Eigenschaftsklasse werden ergänzt, fehlende werden nachgeladen */
    public TestInhaltDto loadTestInhalt(int idTest, LettoToken token) {
        // Ids of zero or less give null without touching the cache, so callers that chain
        // getTestEigenschaften need a positive id.
        if(idTest <= 0) return null;
        return testCache.load(idTest, token);
    }

    /**
     * Fails with errTestNotFound when no properties are loaded. The name is set on the loaded
     * properties and then stored through the test's activity.
     */
    public void changeName(int idTest, String name, LettoToken token){
        TestEigenschaftsDto t = loadTestEigenschaften(idTest, token);
        if(t == null) throw new MsgException("errTestNotFound");
        t.setName(name);
        // wie die Sichtbarkeit wird der Name über die Aktivität des Tests gespeichert
        ActivityChangeDto a = new ActivityChangeDto();
        // The activity id comes from the getter named getIdAcitiviy on the test properties.
        a.setId(t.getIdAcitiviy());
        a.setName(name);
        DtoAndMsg.check(data(token).lehrerKlasse.saveChangeActivity(a));
    }

    /**
     * Visibility is saved through the activity, set on the loaded properties, and then the LETTO
     * server is asked to drop its cached copy of this test.
     */
    public void changeVisible(int idTest, boolean visible, LettoToken token){
        TestEigenschaftsDto t = loadTestEigenschaften(idTest, token);
        if(t == null){
            throw new MsgException("errTestNotFound");
        }
        t.setVisible(visible);
        DtoAndMsg.check(data(token).lehrerKlasse.changeActivityVisibility(t.getIdAcitiviy(), visible));
        // The server client is built for the token's school and authenticates with the token
        // string.
        LettoServerService lettoService = new LettoServerService(token.getSchool());
        lettoService.clearTestCache(idTest, token.getToken());
    }

    public String clearTestCache(int idTest, LettoToken token){
        // Only the editor's own cache entry is removed; the LETTO server's cache is left alone.
        testCache.remove(idTest, token);
        return "";
    }

    public String clearTestCacheAll(LettoToken token){
        // Empties the whole local cache map and then asks the LETTO server to clear its cache,
        // passing -1 instead of a test id.
        testCache.cache.clear();
        LettoServerService lettoService = new LettoServerService(token.getSchool());
        lettoService.clearTestCache(-1, token.getToken());
        return "";
    }

    /** liefert einen nicht geCacheten komplett Test aus der DB */
    public TestInhaltDto loadTestInhaltFromDatabase(int idTest, LettoToken token) {
        // Bypasses the cache and does not store the result in it.
        TestInhaltDto t = DtoAndMsg
                .get(data(token).tests.loadTestFull(idTest));
        return t;
    }

    /**
     * Expects idTest, idUser and idGruppe as integer strings; a missing or non-numeric value ends
     * in NumberFormatException. The checks run as IP range, visibility (for every role, not only
     * students), password, then attempt availability, and only after all of them is a normal,
     * unblocked attempt created.
     */
    public TestVersuchDto createTestVersuchForStudent(Map<String, String> vals, LettoToken token) {
        int idTest = Integer.parseInt(vals.get("idTest"));
        int idUser = Integer.parseInt(vals.get("idUser"));
        int idGruppe = Integer.parseInt(vals.get("idGruppe"));
        String ip = vals.get("ip");
        String pwd = vals.get("pwd");
        TestInhaltDto test = this.loadTestInhalt(idTest, token);
        TestEigenschaftsDto t = test.getTestEigenschaften();
        // The same ipRanges definitions as in loadTestVersuch are used, so both paths accept the
        // same addresses.
        String ipRanges = configService.loadString("ipRanges", token);
        checkIpRange(test.getTestEigenschaften(), ip, ipRanges);
        if (!t.isVisible()) {
            throw new MsgException("err.test.not.visible");
        }

        // Check Password
        if (!Cmd.isEmpty(t.getPassword())) {
            // Compared as exact strings, so case and surrounding spaces matter; a test with an
            // empty password takes no password.
            if (!t.getPassword().equals(pwd)) {
                throw new MsgException("err.test.open.wrong.password");
            }
        }
        // Refused when the attempt limit is reached, when an unfinished attempt already exists, or
        // when the test is outside its time window.
        if (!this.isNewTestVersuchAvailable(test, findTestVersucheByUserAndId(idUser, idTest, token))) {
            throw new MsgException("err.test.open.no.further.trials");
        }
        return this.createTestVersuch(test, idUser, idGruppe, false, token);
    }

    public VersuchResultDto createTestVersuchForStudentResult(Map<String, String> vals, LettoToken token) {
        TestVersuchDto v = createTestVersuchForStudent(vals, token);
        // Only the exact string "true" in showNoGroups expands grouped questions into one column
        // per question.
        return mapToResult(v, loadTestInhalt(v.getIdTest(), token), "true".equals(vals.get("showNoGroups")), token);
    }

    /** Lehrer hebt den Focus-Verlust eines Versuches auf, der Schüler kann weiterarbeiten */
    public String clearFocusLost(int idVersuch, LettoToken token) {
        TestVersuchDto v = loadTestVersuchSimple(idVersuch, token);
        if (v == null) throw new MsgException("test_err_testversuch_does_not_exist");
        // Setting FocusLostCleared keeps the focus check in loadTestVersuch from locking the
        // reopened attempt again.
        if (v.isFocusLost()) v.setFinished(false);   // nur ein wegen Focus-Verlust gesperrter Versuch wird wieder geöffnet
        v.setFocusLost(false);
        v.setFocusLostCleared(true);
        saveTestVersuchAll(v, token);
        return "";
    }

    /***
	  @return	neuer, an den Test angepasster TestVersuch des Users in der angegebenen Aufgabengruppe
	 */
    public TestVersuchDto createTestVersuch(TestInhaltDto test, int idUser, int idGruppe, boolean forceBlocked, LettoToken token){
        // A negative idGruppe selects the first test group, which fails with an index error when
        // the test has no groups.
        TestVersuchDto v = new TestVersuchDto();
        v.setIdUser(idUser);
        v.setIdTest(test.getIdTest());
        if(idGruppe < 0) v.setIdTestGruppe(test.getTestGruppen().get(0).getId());
        else v.setIdTestGruppe(idGruppe);
        v.setStartDatum(new Date());
        v.setFinished(false);
        // A blocked attempt gets -1 for both point values and starts finished; getTestNote and
        // rescoreTestVersuch recognise this state and skip grading and rescoring.
        if(forceBlocked){
            v.setPunkteSoll(-1.0);
            v.setPunkteIst(-1.0);
            v.setFinished(true);
        }
        // The data service completes the new attempt with questions and details for the chosen
        // group and returns the stored version.
        return adaptTo(v, test, token);
    }

    public TestVersuchDto saveTestVersuchAll(TestVersuchDto testVersuchDto, LettoToken token) {
        return DtoAndMsg.get(data(token).tests.saveTestVersuch(testVersuchDto, false));
    }

    /**
     * Collects the test-question ids that appear among the attempt's details but not among the
     * questions of group g. Example: details for questions 5, 7 and 9 against a group holding 5
     * and 9 give [7].
     */
    private List<Integer> findQuestonsToRemove(TestVersuchDto v, TestGruppeDto g){
        List<Integer> idsTestfragenInTest = g.getBereiche().stream().map(b -> b.getGruppierungen())
                .flatMap(fgl -> fgl.stream())
                .map(gr -> gr.getTestFragen())
                .flatMap(tfl -> tfl.stream())
                .map(tf -> tf.getId())
                .collect(Collectors.toList());
        // The lookup uses a list, so each check is linear in the group's question count.
        return v.getBereiche().stream().map(b -> b.getTestDetails())
                .flatMap(fgl -> fgl.stream())
                .filter(td -> !idsTestfragenInTest.contains(td.getIdTestFrage()))
                .map(td -> td.getIdTestFrage())
                .collect(Collectors.toList());
    }

    public TestVersuchDto adaptTo(TestVersuchDto v, TestInhaltDto t, LettoToken token){
        return this.adaptToDatabase(v, t, token);
    }

    /**
     * TestVersuchDto wird an das TestDto angepasst, fallst der Test verändert wurde
     *
     * @param v Versuch
     * @param t Test
     * @return TestVersuch mit angepassten Inhalten
     */
    public TestVersuchDto adaptToDatabase(TestVersuchDto v, TestInhaltDto t, LettoToken token) {
        return adaptToDatabase(v, t, true, token);
    }

    public TestVersuchDto adaptToDatabase(TestVersuchDto v, TestInhaltDto t, boolean save, LettoToken token) {
        // The attempt returned by the data service replaces the argument, so callers must use the
        // return value; the save flag is not passed on.
        v = DtoAndMsg.get(data(token).tests.adaptTestVersuch(v, t));
        if(t.getTestEigenschaften().isFragenMischen()){
            // TODO mischen da verschoben
        }
        return v;
    }



    /** checkt ob Test im Status verfügbar ist */
    public boolean isTestAvailable(TestEigenschaftsDto test, Date d) {
        // A null start means no start limit, and the stop time only applies while the stop flag is
        // set. The limits are exclusive, so an instant equal to the start or stop time still
        // counts as available.
        if(test.getTestStart() != null && d.before(test.getTestStart())) return false;
        if(test.isStop() && test.getTestStop() != null && d.after(test.getTestStop())) return false;
        return true;
    }

    public boolean isNewTestVersuchAvailable(TestInhaltDto test, List<TestVersuchDto> versuche) {
        if(test == null) return false;
        boolean openTest = false;
        // A test without a mode never opens a new attempt.
        if(test.getTestEigenschaften().getMode() == null) return false;
        if(versuche != null){
            int vAnz = versuche.size();
            int erl = test.getTestEigenschaften().getErlaubteVersuche();
            // A limit of zero or less means unlimited. With 2 allowed and 2 existing attempts the
            // answer is false; with 1 existing, the open-attempt and time checks still follow.
            if(vAnz > 0 && vAnz >= erl && erl > 0){
                return false;
            }
            for(TestVersuchDto v : versuche){
                // Any unfinished attempt blocks a new one, so a student continues that attempt
                // instead of starting another.
                if(!v.isFinished()) openTest = true;
            }
        }

        if(openTest) return false;
        // With no blocking attempt, only the test's time window decides.
        return isTestAvailable(test.getTestEigenschaften(), new Date());
    }

    public TestInhaltDto closeTest(TestInhaltDto test, LettoToken token) {
        // One timestamp is used for both the stored stop and the local properties, so they match
        // exactly.
        Date stop = new Date();
        DtoAndMsg.check(data(token).tests.stopTest(test.getIdTest(), stop, true));
        test.getTestEigenschaften().setStop(true);
        test.getTestEigenschaften().setTestStop(stop);
        // The changed contents are written into the cache, so later loads see the stop without
        // another database read.
        testCache.put(test, token);
        return test;
    }

    /**
     * Diese Methode erzeugt leere TestVersuche für jeden Schüler, der einem Test,
     * EXAM-Fragebogen oder einer Infoveranstaltung zugewiesen ist, für die es noch keine
     * Testversuche gibt.
     *
     * @param idTest
     */
    public void insertEmptyVersuche(int idTest, LettoToken token) {
        // Wraps the single id in a set for the bulk query, then creates one attempt for each
        // student row it returns.
        Set<Integer> idTests = new HashSet<>(1);
        idTests.add(idTest);
        DtoAndMsg.<List<CreateEmptyTestVersuchDTO>>get(data(token).tests.loadStudentsForCreateVersuch(idTests)).forEach(i -> startTestUser(i, token));
    }

    public List<TestVersuchDto> findOpenTestVersucheByTestId(int idTest, LettoToken token) {
        return DtoAndMsg.get(data(token).tests.loadOpenTestVersucheByTestId(idTest));
    }

    public String rescoreX(int idTestVersuch, int idTest, boolean closeVersuch, boolean rescoreTestFragen, boolean rescoreNotScored, boolean clearLehrerBeurteilung) {
        return "";
    }

    /** Berechnet max Punktezahl für ganzen Test */
    public double calcTestSum(TestInhaltDto t, int idGruppe) {
        // Maximum points for one test group: a Gruppierung with Anz 0 adds all its question
        // points, while one with Anz n adds n times the first question's points, e.g. three
        // questions at 2 points with Anz 2 give 4. An unknown group id gives 0.0.
        return t.getTestGruppen().stream().filter(g -> g.getId() == idGruppe)
                .findFirst()
                .map(g -> g.getBereiche()
                        .stream().map(b -> b.getGruppierungen()).flatMap(l -> l.stream())
                        .map(gr -> gr.getAnz() == 0 ?
                                gr.getTestFragen().stream().mapToDouble(TestFrageDto::getPoints).sum() :
                                gr.getTestFragen().stream()
                                        .findFirst()
                                        .map(tf -> tf.getPoints() * gr.getAnz())
                                        .orElse(0.0))
                        .mapToDouble(s -> s).sum())
                .orElse(0.0);
    }

    public TestAntwortDto loadAntwortForTestDetail(TestDetailDto td, int idTest, LettoToken token) {
        // Answer JSON stored on the detail is preferred; if it cannot be parsed, the exception is
        // dropped and the data service's last answer is used instead.
        TestAntwortDto a = null;
        // erste Variante - es ist JSON eingetragen
        if (td.getTestAntwortJson() != null && !td.getTestAntwortJson().isEmpty()) {
            try {
                a = JSON.jsonToObj(td.getTestAntwortJson(), TestAntwortDto.class);
                a.setIdDetail(td.getId());
            } catch (Exception e) {
                // keine Aktion
            }
        }

        // Zweiter Versuch - Antwort nicht vorhanden - die vorhandene Antwort wird geladen
        if (a == null) {
            // A last answer found this way is written into the detail as JSON and saved at once,
            // so later calls can read it from the detail.
            a = DtoAndMsg.get(data(token).td.loadLastTestAntwort(td.getId()));
            if (a != null) {
                a.setIdDetail(td.getId());
                td.setTestAntwortJson(JSON.objToJson(a));
                // gleich speichern
                DtoAndMsg.get(data(token).td.saveTestDetailAnswer(td.getId(), td.getTestAntwortJson()));
            }

        }
        return a;
    }


    /**
     * True when the scheme of the test mode allows results to be checked; no scheme gives false,
     * and a kind of assessment missing from the scheme is loaded by name and cached in the
     * scheme's hash, as in checkShowTestVersuchResults.
     */
    public boolean isCheckPossibleForTest(int idTest, LettoToken token) {
        TestEigenschaftsDto test =  loadTestInhalt(idTest, token).getTestEigenschaften();
        BeurteilungsconfigDTO schema = beurteilungService.getSchema(test.getIdLk(), token);
        if (test == null) {
            return true;
        }
        if (schema == null) {
            // Parametrierung unvollständig
            return false;
        }
        String mode = test.getMode();
        BeurteilungsartDTO ba = schema.getBeurteilungsart(mode, "", true);
        if (ba == null) {
            ba = DtoAndMsg.get(data(token).beurtConfig.loadBeurteilungsartByBezeichner(mode));
            if (ba == null) {
                return false;
            }
            // Cache
            schema.getBeurteilungsartHash().put(mode, ba);
        }
        return ba.getBeurteilungsart().isCheckPossible();
    }

    public ObjAndMsg<VersuchResultDto> sperrenTestVersuch(ResultsConfigDto conf, LettoToken token) {
        // Locks an attempt by hand: it is finished, marked focus-lost and gets an "S:" time line
        // in its log.
        int idVersuch = conf.getIdTestVersuch();
        boolean showNoGroups  = conf.isShowNoGroups();
        TestVersuchDto v = this.loadTestVersuchSimple(idVersuch, token);
        v.setFinished(true);
        v.setFocusLostCleared(false);
        // FocusLostCleared is reset, so a later clearFocusLost can reopen the attempt and the
        // focus check applies again afterwards.
        v.setFocusLost(true);
        String protokoll = v.getFocusLostProtokoll();
        if(protokoll == null) protokoll = "";
        protokoll += "S:"+Datum.simpleTimeFormat.format(new Date())+"\n";
        v.setFocusLostProtokoll(protokoll);
        TestVersuchDto ret = this.saveTestVersuchAll(v, token);
        return new ObjAndMsg<>(mapToResult(ret, loadTestInhalt(v.getIdTest(), token), showNoGroups, token));
    }

    /**
     * Builds one result row the same way as loadTestResults but for a single attempt; the test
     * contents supply the column headers of the attempt's group.
     */
    private VersuchResultDto mapToResult(TestVersuchDto v, TestInhaltDto t, boolean showNoGroups, LettoToken token){
        VersuchResultDto vResult =
                new VersuchResultDto(v.getId(), v.getIdLk(), v.getIdUser(), v.getIdTestGruppe(), v.getFullname(), v.getSokratesId(),
                        "", v.getSchuelergruppe(), v.isFinished(), v.getPunkteIst(), v.getPunkteSoll(), v.getProzent(), v.getNote(),
                        Datum.formatDateTime(v.getStartDatum()), Datum.formatDateTime(v.getStopDatum()),
                        v.isFocusLost(), v.isFocusLostCleared(), v.getFocusLostProtokoll(), v.getIndexStartQuestion(),v.getReihenfolge(), new Vector<>(), v.getLastSelection());
        // The headers are built afresh on every call, so showNoGroups directly changes how many
        // columns the row gets.
        List<TestGruppeResultsDto> gruppenListe = loadHeader(t, showNoGroups);
        Map<Integer, TestGruppeResultsDto> mapGroupById = gruppenListe.stream()
                .collect(Collectors.toMap(g -> g.getIdGruppe(), g -> g));

        TestGruppeResultsDto gruppe = mapGroupById.get(v.getIdTestGruppe());
        if(gruppe != null){
            // The details list starts as one null per header column, so set(pos) can place details
            // at any column.
            vResult.setDetails(this.getEmptyList(gruppe.getHeader().size()));
            v.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(z -> z.stream()).forEach(td -> {
                // A detail whose question has no column is dropped. If its column is taken, the
                // next free column to the right is used, e.g. two details at column 3 fill 3 and
                // 4; with no free column left, the detail is lost.
                int pos = gruppe.findFragenPos(td.getIdTestFrage());
                if(pos >= 0){
                    DetailResultlDto tdRes = mapTo(td);
                    tdRes.setUser(v.getFullname());
                    if(vResult.getDetails().get(pos) == null) vResult.getDetails().set(pos, tdRes);
                    else{
                        while(pos < vResult.getDetails().size() && vResult.getDetails().get(pos) != null){ pos++; }
                        if(pos < vResult.getDetails().size()) vResult.getDetails().set(pos, tdRes);
                    }
                }
            });
        }
        // Fills in the student's group name when the teacher class configuration asks for groups.
        this.addGruppenInfo(vResult, t.getTestEigenschaften().getId(), token);
        return vResult;
    }

    public int getIdNextDetail(TestVersuchDto v, TestInhaltDto t, LettoToken token) {
        // Only fixed-order tests use a stored start index or the first unanswered detail; all
        // others start at the first detail of the first area.
        if(t.getTestEigenschaften().isFixReihenfolge()){
            String index = v.getIndexStartQuestion();
            // Without a stored index, the first detail in area order that has no answer JSON is
            // chosen, or 0 when every detail is answered.
            if(Cmd.isEmpty(index)) {
                // DetailId finden die noch keine Antwort hat
                return v.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(l -> l.stream())
                        .filter(td -> td.getTestAntwortJson() == null || td.getTestAntwortJson().isEmpty())
                        .findFirst()
                        .map(td -> td.getId()).orElse(0);
            }
            // The stored start position is cleared before it is used, so it applies to this one
            // load only.
            this.saveTestVersuchStartPos(v.getId(), "", token);
            try {
                // The index is 1-based, as "area-question" or just "question": "2-3" selects area
                // 1, detail 2 (0-based), and "5" selects area 0, detail 4.
                String[] x = index.split("-");
                int ber = 0;
                int i = 0;
                if(x.length == 2){
                    ber = Integer.parseInt(x[0])-1;
                    i = Integer.parseInt(x[1])-1;
                }
                else if(x.length == 1){
                    i = Integer.parseInt(x[0])-1;
                }
                // Bad numbers, out-of-range indexes or an index such as "0" fall through to the
                // first detail of the first area.
                if( i >= 0 && ber >= 0){
                    return v.getBereiche().get(ber).getTestDetails().get(i).getId();
                }
            }
            catch (Exception e){}
        }
        // Gives 0 when the attempt has no areas or its first area has no details.
        return v.getBereiche().stream().findFirst()
                .map(b -> b.getTestDetails().stream().findFirst().map(td -> td.getId()).orElse(0))
                .orElse(0);
    }
    public void saveTestVersuchStartPos(int idVersuch, String pos, LettoToken token) {
        DtoAndMsg.get(data(token).tests.saveTestVersuchStartPos(idVersuch, pos));
    }

    public TestResultsDto loadTestResults(ResultsConfigDto conf, LettoToken token) {
        // The two entry points differ only in inputTable, which decides whether students without
        // an attempt get placeholder details.
        return loadTestResults(conf.getIdTest(), conf.isAllStudents(),false, conf.isShowNoGroups(),  token);
    }

    public TestResultsDto loadTestResultsInput(ResultsConfigDto conf, LettoToken token) {
        return loadTestResults(conf.getIdTest(), conf.isAllStudents(), true, conf.isShowNoGroups(), token);
    }

    /**
     * Testergebnisse: Pro TestGruppe: evtl. mehrere Versuche zu mehreren Usern
     *  Spalten: Fragen, Zeilen: TestVersuche
     * 1. Fragen und Fragengruppen laden
     * 2. alle User, die an dem TestVersuch beteiligt sind laden
     * todo 3. optional (allStudents): eine Liste aller Schüler laden
     *  4. Spaltenzahl berechnen
     *  5. Testversuche laden, jeweils Zeile anlegen und ergänzen
     *  6. optional **) Fehlende TestVersuch für alle Schüler ergänzen
     *  7. TestDetails laden, in Test-Map plazieren
     *  8. letzte TestDetails laden und in leeren Platzhalter ergänzen, ergänzen der TestDetails in Test-Map
     *  Fertig
     *
     *  **) Spalte der Aufgaye zurechnen
     *
     * @param idTest
     * @return
     */
    private TestResultsDto loadTestResults(int idTest, boolean allStudents, boolean inputTable, boolean showNoGroups, LettoToken token) {
        // Results are built from the cached contents plus fresh attempt, detail and answer data
        // from the data service.
        TestInhaltDto t = loadTestInhalt(idTest, token);
        System.out.println("Testinhalt geladen");
        BeurteilungsconfigDTO schema = beurteilungService.getSchema(t.getTestEigenschaften().getIdLk(), token);

        TestEigenschaftsDto test = t.getTestEigenschaften();
        int idLk = test.getIdLk();
        // When the test is linked only to a class assessment, the teacher class id is taken from
        // it and stored on the properties, which addGruppenInfo later reads. The scheme above was
        // already fetched with the earlier value.
        if(idLk <= 0 && test.getIdKlassenbeurteilung() > 0){
            idLk = DtoAndMsg.get(data(token).beurteilung.loadIdLkBeurteilung(test.getIdKlassenbeurteilung()));
            test.setIdLk(idLk);
        }

        List<TestVersuchDto> versuche = DtoAndMsg.get(data(token).tests.loadTestVersucheSimple(idTest));
        System.out.println(versuche.size() + " Testversuche geladen");
        // Percent and grade per attempt; any failure leaves percent at 0.0 instead of ending the
        // table.
        versuche.forEach(v -> {
            try {
                v.setProzent(v.getPunkteIst() / v.getPunkteSoll());
                v.setNoteAndSymbol(getTestNote(v, t.getTestEigenschaften(), schema, token));
            }
            catch (Exception e){ v.setProzent(0.0);}
        });

        // Students of the teacher class decide which attempts appear in the table.
        List<StudentDto> students = DtoAndMsg.get(data(token).beurteilung
                .loadStudents(idLk));
        // Attempts of users who are not students of the class are dropped before they are turned
        // into result rows.
        List<VersuchResultDto> vers = versuche.stream()
                .filter(v -> students.stream().anyMatch(s -> s.getId() == v.getIdUser()))
                .map(v -> {
                    Optional<StudentDto> s = students.stream().filter(st -> st.getId() == v.getIdUser()).findFirst();
                    if (s.isPresent()) {
                        return new VersuchResultDto(v.getId(), v.getIdLk(), v.getIdUser(), v.getIdTestGruppe(), v.getFullname(), v.getSokratesId(),
                                "", v.getSchuelergruppe(), v.isFinished(), v.getPunkteIst(), v.getPunkteSoll(), v.getProzent(), v.getNote(),
                                Datum.formatDateTime(v.getStartDatum()), Datum.formatDateTime(v.getStopDatum()),
                                v.isFocusLost(), v.isFocusLostCleared(), v.getFocusLostProtokoll(), v.getIndexStartQuestion(), v.getReihenfolge(), new Vector<>(),
                                v.getLastSelection());
                    }
                    return null;
                })
                .filter(v -> v != null)
                .collect(Collectors.toList());
        System.out.println(vers.size() + " Testversuche umgewandelt in VersuchsResult");

        // All details of every attempt of the test are loaded in one call.
        List<TestDetailDto> tds = DtoAndMsg.get(data(token).td.loadTestDetailsByTestId(idTest));
        System.out.println(tds.size() + " TestDetails geladen");
        tds.stream()
                .filter(td -> !Cmd.isEmpty(td.getTestAntwortJson()))
                .forEach(td -> td.getTestAntwort());
        // Details without answer JSON have their last stored answers fetched in one batch call;
        // each answer found is attached, turned into JSON and saved separately, with one save call
        // per answer.
        final Set<Integer> idsMissingAnswers = tds.stream()
                .filter(td -> Cmd.isEmpty(td.getTestAntwortJson()))
                .map(TestDetailDto::getId)
                .collect(Collectors.toSet());
        List<TestAntwortDto> answers = DtoAndMsg.get(data(token).td.loadLastTestAnswers(idsMissingAnswers));
        System.out.println(answers.size() + " Testantworten geladen");
        // Collectors.toMap throws IllegalStateException on duplicate keys, so detail ids must be
        // unique in this list.
        Map<Integer, TestDetailDto> tdMapId = tds.stream().collect(Collectors.toMap(TestDetailDto::getId, td -> td));
        for(TestAntwortDto answer:answers){
            if(answer == null) continue;
            TestDetailDto td = tdMapId.get(answer.getIdDetail());
            if(td != null){
                td.setTestAntwort(answer);
                td.setTestAntwortJson(JSON.objToJson(answer));
                DtoAndMsg.get(data(token).td.saveTestDetailAnswer(td.getId(), td.getTestAntwortJson()));
            }
        }
        System.out.println("Testdetails JSON Answer in DB gespeichert");

        // Each test group gets its own header; rows are added to the group their attempt belongs
        // to, and rows with an unknown group are in no group list.
        List<TestGruppeResultsDto> gruppenListe = loadHeader(t, showNoGroups);
        Map<Integer, TestGruppeResultsDto> mapGroupById = gruppenListe.stream()
                .collect(Collectors.toMap(g -> g.getIdGruppe(), g -> g));
        for(VersuchResultDto v: vers){
            if(mapGroupById.containsKey(v.getIdGruppe())){
                mapGroupById.get(v.getIdGruppe()).getVersuche().add(v);
            }
        }
        // erste Gruppe festlegen
        TestGruppeResultsDto firstGroup = gruppenListe.get(0);
        // Alle User, die keinen Versuch angelegt haben anlegen
        if(allStudents){
            // Needs at least one test group, since the first one receives the empty rows.
            System.out.println(students.size() + " Studenten geladen");
            if(allStudents && firstGroup != null){
                // Students without any attempt get an empty row in the first group. In input-table
                // mode it holds one placeholder detail for each header column with questions,
                // using the column's first question and ids of 0.
                List<VersuchResultDto> leereVersuche = students.stream()
                        .filter(s -> versuche.stream().noneMatch(v -> v.getIdUser() == s.getId()))
                        .map(s -> {
                            VersuchResultDto v = new VersuchResultDto();
                            v.setIdUser(s.getId());
                            v.setFullname(s.getFullName2());
                            v.setSokratesId(s.getSokratesID());
                            if(inputTable) {
                                v.setDetails( firstGroup.getHeader().stream()
                                        .filter(h -> h.getFragen() != null && h.getFragen().size() > 0)
                                        .map(h -> {
                                            FrageResultDto tf = h.getFragen().get(0);
                                            return new DetailResultlDto(0, 0, tf.getIdFrage(), h.getIdGruppeFragen(),
                                                    "", 0.0, 0, tf.getFragenName(), "",
                                                    new Vector<>(), new Vector<>(), new Vector<>(), v.getFullname());
                                        }).collect(Collectors.toList()));
                            }
                            return v;
                        })
                        .collect(Collectors.toList());
                firstGroup.getVersuche().addAll(leereVersuche);
                vers.addAll(leereVersuche);
                System.out.println(leereVersuche.size()+" Leere Versuche angelegt");
            }
        }
        // May remove rows from vers through the group filter, and returns whether group names are
        // shown.
        boolean gruppenInfo = this.addGruppenInfo(t.getTestEigenschaften().getIdLk(), vers, token);
        // der Schülergruppenfilter gilt auch für die Versuche in den Gruppen
        gruppenListe.forEach(g -> g.getVersuche().retainAll(vers));

        System.out.println("Beginn Einbauen der TestDetails in die Testversuche");

            // Detail slots are sized to the group's header, so every column of a row starts empty.
            vers.forEach(v -> {
                TestGruppeResultsDto gruppe = mapGroupById.get(v.getIdGruppe());
                if(gruppe != null){
                    v.setDetails(this.<DetailResultlDto>getEmptyList(gruppe.getHeader().size()));
                }
            });
            // On duplicate attempt ids the first row is kept.
            Map<Integer, VersuchResultDto> mapVersuche = vers.stream().collect(Collectors.toMap(v -> v.getId(), v->v, (v1, v2) -> v1));
            System.out.println(mapVersuche.size()+"TestVersuchsMap");
            // Details are grouped by attempt so each attempt's own order can be applied to them.
            Map<Integer, List<TestDetailDto>> mapIdVersuchToTds = tds.stream()
            .collect(Collectors.groupingBy(d->d.getIdTestVersuch()));
            // TestDetails je Versuch in die Reihenfolge des Versuches bringen
            mapVersuche.values().forEach(v ->{
                // Reihenfolge is read as a bracketed list of indexes into the loaded details:
                // "[2,0,1]" puts details 2, 0 and 1 in that order. Entries that fail to parse or
                // fall out of range are skipped.
                List<TestDetailDto>  d = mapIdVersuchToTds.get(v.getId());
                if(d != null) {
                    List<TestDetailDto> sorted = new Vector<>();
                    for(String p:v.getReihenfolge().replaceAll("\\[", "").replaceAll("\\]","").split(",")){
                        try{
                            int x = Integer.parseInt(p.trim());
                            if(d.get(x) != null) sorted.add(d.get(x));
                        }
                        catch (Exception e){}
                    }
                    mapIdVersuchToTds.put(v.getId(), sorted);
                }
            });
            // Places each detail in its attempt's row, using the same column search and move-right
            // rule as mapToResult.
            tds.forEach(td -> {
                if(mapVersuche.containsKey(td.getIdTestVersuch())) {
                    VersuchResultDto v = mapVersuche.get(td.getIdTestVersuch());
                    TestGruppeResultsDto gruppe = mapGroupById.get(v.getIdGruppe());
                    if (gruppe != null) {
                        int pos = gruppe.findFragenPos(td.getIdTestFrage());
                        // The number is the 1-based place of the detail in the attempt's order, or
                        // 0 when the ordering skipped it.
                        td.setBpNrSchueler(mapIdVersuchToTds.get(v.getId()).indexOf(td) + 1);
                        if (pos >= 0) {
                            DetailResultlDto tdRes = mapTo(td);
                            tdRes.setUser(v.getFullname());
                            if (v.getDetails().get(pos) == null) v.getDetails().set(pos, tdRes);
                            else {
                                while (pos < v.getDetails().size() && v.getDetails().get(pos) != null) {
                                    pos++;
                                }
                                if (pos < v.getDetails().size()) v.getDetails().set(pos, tdRes);
                            }
                        }
                    }
                }
            });
        System.out.println("Ende: "+gruppenListe.size()+" -- "+gruppenListe.get(0).getHeader());
        // Rows are sorted by full name within each group, with case ignored.
        collator.setStrength(Collator.SECONDARY);  // Ignoriert die Groß- und Kleinschreibung
        gruppenListe.stream().forEach(g -> g.setVersuche(g.getVersuche().stream()
                .sorted(Comparator.comparing(VersuchResultDto::getFullname, collator))
                .collect(Collectors.toList())));
        return new TestResultsDto(gruppenListe, t.getTestEigenschaften().getName(), gruppenInfo);
    }

    /**
     * Adds group names to the result rows and applies the teacher class's group filter; the rows
     * removed by the filter are gone from the caller's list too.
     */
    private boolean addGruppenInfo(int idLk, List<VersuchResultDto> versuche, LettoToken token){
        // Gruppen hinzufügen
        BeurteilungsconfigDTO schema = beurteilungService.getSchema(idLk, token);

        // The class configuration is a JSON-array-like string. Only the outer brackets are
        // stripped and the elements are split on commas and trimmed, so "[groups, grSel:3A]" turns
        // groups on and sets the filter to "3A".
        String lkConf = DtoAndMsg.get(data(token).beurteilung.loadLehrerKlasseConfig(idLk));
        boolean gruppenInfo = false;
        String groupFilter = "";
        if(!Cmd.isEmpty(lkConf)){
            // von JSON-Array String in Liste von Strings ungewandelt
            lkConf = lkConf.replaceAll("^\\[","").replaceAll("\\]$","");
            List<String> showTestModes = Arrays.asList(lkConf.split(",")).stream().map(m -> m.trim()).collect(Collectors.toList());
            gruppenInfo = showTestModes.contains("groups");
            groupFilter = showTestModes.stream().filter(c -> c.startsWith("grSel:")).findFirst().orElse("").replaceAll("grSel:","").trim();
        }
        else{
            // Without a class configuration, the scheme's grouping flag decides and no filter is
            // set.
            gruppenInfo = schema.isGruppierung();
        }
        if(gruppenInfo) {
            // If a user appears in more than one group, the last entry wins.
            Map<Integer, StudentGroupDto> mapGruppen = DtoAndMsg.<List<StudentGroupDto>>get(data(token).beurteilung.loadStudentGroups(idLk))
                    .stream().collect(Collectors.toMap(g -> g.getIdUser(), g -> g, (g1, g2) -> g2));

            versuche.forEach(v -> {
                if (mapGruppen.containsKey(v.getIdUser())) {
                    v.setSchuelergruppe(mapGruppen.get(v.getIdUser()).getGruppenName());
                }
            });
        }
        // A row is kept only when its group name is a prefix of the filter, e.g. filter "3A" keeps
        // "3A" and "3" but drops "3B". A row with no group name throws inside the try and is
        // therefore kept.
        if(!Cmd.isEmpty(groupFilter)){
            Iterator<VersuchResultDto> iter = versuche.iterator();
            while(iter.hasNext()){
                if(iter.hasNext()) {
                    VersuchResultDto v = iter.next();
                    try {
                        if (!groupFilter.startsWith(v.getSchuelergruppe())) iter.remove();
                    }catch (Exception ex){}
                }
            }
        }
        return gruppenInfo;
    }

    /**
     * Single-row form used by mapToResult: it sets the student's group name if the configuration
     * asks for groups, but applies no group filter.
     */
    private boolean addGruppenInfo(VersuchResultDto v, int idTest, LettoToken token) {
        int idLk = loadTestInhalt(idTest, token).getTestEigenschaften().getIdLk();
        BeurteilungsconfigDTO schema = beurteilungService.getSchema(idLk, token);
        if (schema == null) {
            return false;
        }
        String lkConf = DtoAndMsg.get(data(token).beurteilung.loadLehrerKlasseConfig(idLk));
        boolean showGroups = false;

        if(!Cmd.isEmpty(lkConf)){
            // von JSON-Array String in Liste von Strings ungewandelt
            lkConf = lkConf.replaceAll("^\\[","").replaceAll("\\]$","");
            List<String> showTestModes = Arrays.asList(lkConf.split(",")).stream().map(m -> m.trim()).collect(Collectors.toList());
            showGroups = showTestModes.contains("groups");
        }
        else{
            showGroups = schema.isGruppierung();
        }
        // The returned flag is the scheme's grouping setting, whatever showGroups decided.
        boolean gruppenInfo = schema.isGruppierung();
        if(showGroups) {
            Map<Integer, StudentGroupDto> mapGruppen = DtoAndMsg.<List<StudentGroupDto>>get(data(token).beurteilung.loadStudentGroups(idLk))
                    .stream().collect(Collectors.toMap(g -> g.getIdUser(), g -> g, (g1, g2) -> g2));

            if (mapGruppen.containsKey(v.getIdUser())) {
                v.setSchuelergruppe(mapGruppen.get(v.getIdUser()).getGruppenName());
            }
        }
        return gruppenInfo;
    }


    /**
     * Filled with n nulls so List.set works at any index below n; n 0 gives an empty list.
     */
    public <T> List<T> getEmptyList(int n){
        List<T> erg = new Vector<>(n);
        for(int i = 0; i < n; i++) erg.add(null);
        return erg;
    }

    /**
     * Turns a detail into a result cell; points are null when the detail has no answer.
     */
    private DetailResultlDto mapTo(TestDetailDto td) {
        DetailResultlDto res = new DetailResultlDto();

        res.setId(td.getId());
        res.setIdTestVersuch(td.getIdTestVersuch());
        res.setIdTestFrage(td.getIdTestFrage());
        res.setFragenName(td.getFragenname());
        // The feedback document is given as an image-service URL, and only when a feedback file
        // name exists.
        if (!Cmd.isEmpty(td.getFeedbackFilename())) {
            res.setFeedbackDocument(microServiceConfiguration.getImageService().getURL(td.getFeedbackFilename()));
        }
        res.setFiles(td.getFiles());    // Files beifügen
        res.setBpNr(td.getBpNrSchueler());

        // Colour and points both come from the detail's answer object, so they reflect whatever
        // answer was attached before this call.
        res.setColorClass(getFeedbackColor(td.getTestAntwort()));
        res.setPoints(td.getTestAntwort() != null ? td.getTestAntwort().getPoints() : null);

        return res;
    }

    /**
     * Columns run in area order. A Gruppierung with Anz 0, or any Gruppierung when showNoGroups is
     * set, gets one column per question; otherwise it gets Anz columns numbered by group and slot.
     * Example: two plain questions and a group with Anz 3 give columns 0-1 for the questions and
     * 2-4 for group 1, slots 1 to 3.
     */
    private List<TestGruppeResultsDto> loadHeader(TestInhaltDto t, boolean showNoGroups){
        List<TestGruppeResultsDto> gruppen = new Vector<TestGruppeResultsDto>();
        t.getTestGruppen().forEach(g -> {
            TestGruppeResultsDto gr = new TestGruppeResultsDto();
            gr.setName(g.getGruppenName());
            gr.setIdGruppe(g.getId());
            int i = 0;
            int countGroup = 0;
            for(TestBereichDto b:g.getBereiche()){
                for(FragenGruppierung fg:b.getGruppierungen()){
                    // The column index i restarts at 0 for each test group, and so does the group
                    // counter.
                    if(fg.getAnz() == 0 || showNoGroups){
                        for(TestFrageDto tf:fg.getTestFragen()){
                            gr.getHeader().add(new HeaderResultsDto(tf, i++));
                        }
                    }
                    else{
                        countGroup++;
                        for(int j = 0; j < fg.getAnz(); j++){
                            gr.getHeader().add(new HeaderResultsDto(fg, i++, countGroup, j+1));
                        }
                    }
                }
            }
            gruppen.add(gr);
        });

        return gruppen;
    }

    /**
     * Single-id entry point into the bulk attempt creation.
     */
    public void insertTestVersucheForAllStudents(int idTests, LettoToken token) {
        Set<Integer> ids = new HashSet<>();
        ids.add(idTests);
        this.insertNotwendigeSchuelerVersuche(ids, token);
    }

    // Beurteilung von TestFrageDto vornehmen
    private boolean check(TestAntwortDto a, boolean clearLehrerBeurteilung) {

        // Tells whether an answer should be scored again: no answer means no, an automatically
        // scored answer means yes, and a teacher-scored one only when teacher scores are being
        // cleared.
        if (a == null) {
            return false;
        }
        if (!a.isManuellScored()) {
            return true;
        }
        if (clearLehrerBeurteilung) {
            return true;
        }
        return false;
    }

    /**
     * Sets points for a test question in the data service and in the loaded test contents, without
     * clearing the cache.
     */
    public String updateTestFragePoints(int idTestfrage, int idTest, double points, LettoToken token) {
        TestInhaltDto test = loadTestInhalt(idTest, token);
        // Searches every test group; the first question with the id is used.
        TestFrageDto testfrage = test.getTestGruppen().stream()
                .map(g -> g.getBereiche())
                .flatMap(z -> z.stream())
                .map(b -> b.getGruppierungen()).flatMap(l -> l.stream())
                .map(gr -> gr.getTestFragen())
                .flatMap(z -> z.stream())
                .filter(tf -> tf.getId() == idTestfrage)
                .findFirst()
                .orElse(null);

        if (testfrage == null) {
            throw new MsgException("tf.err.testfrage_not_found");
        }
        // ein Punktesatz für Gruppen
        if (testfrage.getGruppierung() > 0) {
            // A question in a Gruppierung shares one point value with its whole group, so the data
            // service updates the group and every question in each Gruppierung that contains this
            // one is changed locally.
            DtoAndMsg
                    .check(data(token).tests.updateTestFragePointsInGruppe(testfrage.getGruppierung(), points));
            test.getTestGruppen().stream()
                    .map(g -> g.getBereiche())
                    .flatMap(z -> z.stream())
                    .map(b -> b.getGruppierungen()).flatMap(l -> l.stream())
                    .filter(gr -> gr.getTestFragen().stream().anyMatch(f -> f.getId() == testfrage.getId()))
                    .map(gr -> gr.getTestFragen())
                    .flatMap(z -> z.stream())
                    .forEach(tf -> tf.setPoints(points));
        } else {
            // A question outside any group has only its own points changed.
            DtoAndMsg
                    .check(data(token).tests.updateTestFragePoints(testfrage.getId(), points));
            testfrage.setPoints(points);
        }
        return "";
    }

    /**
     * Fails with a message when the attempt does not exist; otherwise it is deleted before its
     * test is looked up.
     */
    public String delTestVersuch(int id, LettoToken token) {
        TestVersuchDto v = DtoAndMsg.get(data(token).tests.loadTestVersuchSimple(id));
        if (v == null) {
            throw new MsgException("Testversuch wurde in DB nicht gefunden");
        }
        // After deletion the user's stored entries in the linked class assessment and assessment
        // are overwritten with an empty grade and 0.0.
        DtoAndMsg.check(data(token).tests.delTestVersuch(id));

        TestEigenschaftsDto t = loadTestEigenschaften(v.getIdTest(), token);
        BeurteilungsconfigDTO schema = beurteilungService.getSchema(t.getIdLk(), token);
        if (t == null) {
            throw new RuntimeException("Test zu Testversuch existert nicht!");
        }
        // Bewertung löschen
        if (t.getIdKlassenbeurteilung() > 0) {
            // The scheme id is passed with the reset, so the entries stay tied to the teacher
            // class scheme.
            beurteilungService.saveInKlassenBeurteilung( "", 0.0, v.getIdUser(),
                    t.getIdKlassenbeurteilung(), schema.getId(), token);
        }
        if (t.getIdBeurteilung() > 0) {
            beurteilungService.saveInBeurteilung("", 0.0, v.getIdUser(),
                    t.getIdBeurteilung(), schema.getId(), token);
        }

        return "";
    }

    /**
     * Rückgabe des Feedback-Textes zu einer Bewertung
     *
     * @param bewertung
     * @return
     */
    public String getFeedback(Score bewertung) {
        // Feedback text and colour both come from FeedbackVersuch, so this class sets no wording
        // of its own.
        return FeedbackVersuch.getFeedback(bewertung);
    }

    /**
     * Returns the colour class for a detail's answer; mapTo puts it on each result cell.
     */
    public String getFeedbackColor(TestAntwortDto answer) {
        return FeedbackVersuch.getFeedbackColor(answer);
    }

    /**
     * Creates a blocked attempt for a user, with -1 points and finished, in a randomly chosen test
     * group, and returns its result row.
     */
    public ObjAndMsg<VersuchResultDto> blockTestVersuch(ResultsConfigDto conf, LettoToken token) {
        int idUser = conf.getIdUser();
        int idTest = conf.getIdTest();
        TestInhaltDto test = this.loadTestInhalt(idTest, token);
        // Each test group is equally likely; a test with no groups makes the range empty and ends
        // in an index error.
        int gruppenNr = this.getRandom(0, test.getTestGruppen().size() - 1);
        int idGruppe = test.getTestGruppen().get(gruppenNr).getId();
        // Blocked attempts count toward the attempt limit in isNewTestVersuchAvailable, because
        // that method counts every attempt.
        TestVersuchDto testVersuch = this.createTestVersuch(test, idUser, idGruppe, true, token);
        return new ObjAndMsg<>(mapToResult(testVersuch, test, conf.isShowNoGroups(), token));
    }

    /**
     * Same random group choice as blockTestVersuch, but the attempt is open for work.
     */
    public ObjAndMsg<VersuchResultDto> createTestVersuchResult(ResultsConfigDto conf, LettoToken token) {
        int idUser = conf.getIdUser();
        int idTest = conf.getIdTest();
        TestInhaltDto test = this.loadTestInhalt(idTest, token);
        int gruppenNr = this.getRandom(0, test.getTestGruppen().size() - 1);
        int idGruppe = test.getTestGruppen().get(gruppenNr).getId();
        TestVersuchDto testVersuch = this.createTestVersuch(test, idUser, idGruppe, false, token);
        return new ObjAndMsg<>(mapToResult(testVersuch, test, conf.isShowNoGroups(), token));
    }

    /**
     * Every attempt of each listed test is marked finished and saved one by one;
     * loadTestVersucheSimple also computes percent and grade on the way.
     */
    public void closeTestVersuche(Set<Integer> idTests, LettoToken token) {
        // TestVersuche finden
        idTests.forEach(id -> {
            List<TestVersuchDto> vers = this.loadTestVersucheSimple(id, token);
            // Tests schliessen
            vers.forEach(v -> {
                v.setFinished(true);
                this.saveTestVersuchAll(v, token);
            });
        });
    }

    /**
     * Gibt einen Consumer mit einem Counter zurück für die forEach Methode von Streams.
     *
     * @param consumer Ein BiConsumer, der den Index und das aktuelle Element akzeptiert.
     * @param <T>      Der Typ der Elemente im Stream.
     * @return Ein Consumer, der den Index und das aktuelle Objekt an den übergebenen BiConsumer weitergibt.
     */
    public static <T> Consumer<T> withCounter(BiConsumer<Integer, T> consumer) {
        // The counter lives in the returned consumer, so it goes up across every call: elements a
        // and b arrive as (0,a) and (1,b). AtomicInteger keeps the counts distinct if calls
        // overlap.
        AtomicInteger counter = new AtomicInteger(0);
        return item -> consumer.accept(counter.getAndIncrement(), item);
    }

    /**
     * All persistence goes through the data service that the configuration picks for the token.
     */
    public RestLettoDataService data(LettoToken token){
        return microServiceConfiguration.getDataService(token);
    }

    /**
     * The school variant serves calls with no user token, such as loadNewTests.
     */
    public RestLettoDataService data(String school){
        return microServiceConfiguration.getDataService(school);
    }

    /**
     * Diese Methode legt für alle Schüler, die in den Testdefinitionen die Tests
     * angegeben sind, zu diesen Tests TestVersuch an
     * @param idTests
     * @param token
     */
    public void insertNotwendigeSchuelerVersuche(Set<Integer> idTests, LettoToken token) {
        // One attempt is created for each student row the data service lists for the given tests.
        List<CreateEmptyTestVersuchDTO> x = DtoAndMsg.get(data(token).tests.loadStudentsForCreateVersuch(idTests));
        Map<Integer, List<CreateEmptyTestVersuchDTO>> testMapStudents = x.stream()
                // nach Test gruppieren
                .collect(Collectors.groupingBy(a -> a.getIdTest()));
        // Alle TestVersuche können in einem Rutsch angelegt werden
        x.forEach(i -> this.startTestUser(i, token));
    }

    /**
     * Builds an empty attempt for a listed student and lets the data service add the questions and
     * save it.
     */
    public TestVersuchDto startTestUser(CreateEmptyTestVersuchDTO i, LettoToken token){
        Date d = new Date();
        // Goes to the cache directly, without the positive-id guard of loadTestInhalt.
        TestInhaltDto test = testCache.load(i.getIdTest(), token);
        TestVersuchDto v = new TestVersuchDto();
        v.setIdUser(i.getIdUser());
        v.setIdTest(i.getIdTest());
        // Without test groups the exception is swallowed and the attempt keeps no group.
        try{
            v.setIdTestGruppe(test.getTestGruppen().get(0).getId());
        }
        catch (Exception e){}
        v.setStartDatum(d);
        // The test duration is in minutes and the open time is set in seconds, e.g. 50 minutes
        // gives 3000.
        v.setOpenTestTime(test.getTestEigenschaften().getDauer() *  60);
        v.setUsedForKatalog(true);
        return DtoAndMsg.get(data(token).tests.adaptTestVersuch(v, test));
    }

    /**
     * Moves the TestQuestions inside the test from position "from" to "to"
     *
     * @param dto    source and target position, Bereich and test of the moved testquestions
     * @return List of all TestFragen inside Test in current order
     */
    public List<TestFrageDto> moveTestfrage(MoveTestFrageDto dto, LettoToken token) {
        // MoveTestQuestions computes the new order on the loaded test contents, and the whole
        // resulting list is saved.
        int from = dto.getFrom();
        int to = dto.getTo();
        int idBereich = dto.getIdBereich();
        int idTest = dto.getIdTest();
        TestInhaltDto test = this.loadTestInhalt(idTest, token);
        List<TestFrageDto> tfs = MoveTestQuestions.moveTestfrage(from, to, idBereich,
                test);
        DtoAndMsg.check(data(token).tests.saveFragenOrder(tfs));
        return tfs;
    }

    /**
     * Remove one testTF
     *
     * @param idTest
     * @param idTestfrage ID der Frage im Test
     * @return leerer String, wirft eine MsgException wenn die TF nicht in dem Test existiert
     */
    public String delTestFrage(int idTest, int idTestfrage,  LettoToken token) {
        TestInhaltDto test = loadTestInhalt(idTest, token);
        boolean found = false;
        // The labelled break leaves all four loops right after the removal, so the list is not
        // iterated again after it changed, which would throw ConcurrentModificationException.
        breakA:
        for (TestGruppeDto g : test.getTestGruppen()) {
            for (TestBereichDto b : g.getBereiche()) {
                for (FragenGruppierung gr : b.getGruppierungen()) {
                    for (TestFrageDto tf : gr.getTestFragen()) {
                        if (tf.getId() == idTestfrage) {
                            DtoAndMsg.check(data(token).tests.delTestFrage(tf.getId()));
                            // Removing from the loaded contents matters little, since the cache
                            // entry is dropped below anyway.
                            gr.getTestFragen().remove(tf);
                            found = true;
                            break breakA;
                        }
                    }
                }
            }
        }
        if (!found) {
            throw new MsgException("tf.err.not.exists");
        }
        // The next load rebuilds the test from the database without the deleted question.
        testCache.remove(idTest, token);
        return "";
    }

    /**
     * detached this TestFrageDto from the QuestionCategory and creates an Isolated-Category
     *
     * @param testfragen
     */
    public String isolateTestFrage(int idTest, List<TestFrageDto> testfragen, LettoToken token) {
        // The data service detaches the questions first; after that, each matching question in the
        // loaded contents gets category 0 so it matches the stored state.
        DtoAndMsg.check(data(token).tests.isolateTestFrage(testfragen));
        TestInhaltDto test = loadTestInhalt(idTest, token);
        List<TestFrageDto> tfs = test.getTestGruppen().stream()
                .map(g -> g.getBereiche())
                .flatMap(z -> z.stream())
                .map(b -> b.getGruppierungen()).flatMap(l -> l.stream())
                .map(gr -> gr.getTestFragen())
                .flatMap(z -> z.stream())
                .filter(tf -> testfragen.stream().anyMatch(x -> x.getId() == tf.getId()))
                .collect(Collectors.toList());
        for (TestFrageDto tf : tfs) {
            tf.setIdCategory(0);
        }
        return "";
    }


    /**
     * idTest, idParentFolder and idLk must be integer strings in vals.
     */
    public InitTestInfoDto loadInitTestInfo(Map<String, String> vals, LettoToken token) {
        int idTest = Integer.parseInt(vals.get("idTest"));
        int idParentFolder = Integer.parseInt(vals.get("idParentFolder"));
        int idLk = Integer.parseInt(vals.get("idLk"));

        InitTestInfoDto info = DtoAndMsg.get(data(token).tests.loadInitTestInfo(idTest, idParentFolder, idLk));
        // For id 0 a new empty test with empty properties is used, so the form can start from
        // blank values.
        TestInhaltDto test = idTest > 0 ? this.loadTestInhalt(idTest, token) : new TestInhaltDto();
        if (idTest == 0) {
            TestEigenschaftsDto testEigenschaften = new TestEigenschaftsDto();
            test.setTestEigenschaften(testEigenschaften);
        }
        // The Gruppierung that contains this test's id, if any, is copied onto the properties.
        info.getGruppierungen().stream().filter(gr -> gr.getTests().stream().anyMatch(t -> t.getId().intValue() == test.getIdTest())).findFirst()
                .ifPresent(gr -> test.getTestEigenschaften().setGruppierungen(gr));
        info.setTest(test);
        info.setTestbereiche(configService.loadConf("testBereiche", String.class, token));
        info.setSchema(beurteilungService.getSchema(idLk, token));
        info.setDefaultSchema(beurteilungService.getDefaultSchema(token));
        return info;
    }

    /**
     * Activity types are loaded once per school and kept for the life of the service. Two
     * concurrent first calls for the same school may both load, and the later put wins.
     */
    public List<ActivitytypeBaseDto> loadActivityTypes(LettoToken token){
        Integer idSchule = token.getIdSchule();
        if(!activityTypesMap.containsKey(idSchule)){
            activityTypesMap.put(idSchule, this.data(token).lehrerKlasse.loadActivityTypes().getData());
        }
        return activityTypesMap.get(idSchule);
    }

    /**
     * Fügt die Fragen über das Datenservice in den Test ein und löscht danach den TestCache des Tests
     * @param dto
     * @return
     */
    public String insertTestQuestion(InsertTestFrageDto dto, LettoToken token) {
        // The insert is done by the data service; the cache entry is then dropped so the next load
        // includes the new questions.
        int idGruppe = dto.getIdGruppe();
        List<Integer> idQuestions = dto.getIdQuestions();
        String erg = DtoAndMsg.get(data(token).tests.insertTestQuestion(dto));
        // Der TestCache muss gelöscht werden!!!
        testCache.remove(dto.getIdTest(), token);

        return erg;
    }

    /**
     * Rescores first; for a finished attempt, the question areas are removed if the scheme does
     * not let students see results.
     */
    public TestVersuchDto scoreTestVersuchStudent(Map<String, String> vals, LettoToken token) {
        TestVersuchDto v = this.rescoreTestVersuch(vals, token);
        if(v.isFinished()){
            int idTest = Integer.parseInt(vals.get("idTest"));
            TestInhaltDto test = this.loadTestInhalt(idTest, token);
            if (!this.checkShowTestVersuchResults(v, test, token)) {
                v.setBereiche(new Vector<TestBereichDetailsDto>());  // keine Daten anpassen
                return v;
            }
        }
        return v;
    }
    /**
     * Speichert Prozent, Ist- und Soll-Punkte eines TestVersuches.
     *
     * @param vals idVersuch, proz, ist und soll
     * @return
     */
    public String storeProzentTestVersuch(Map<String, String> vals, LettoToken token){
        // The four values must be number strings in vals; they are stored as given, without being
        // checked against each other.
        int idTestVersuch = Integer.parseInt(vals.get("idVersuch"));
        double proz = Double.parseDouble(vals.get("proz"));
        double ist = Double.parseDouble(vals.get("ist"));
        double soll = Double.parseDouble(vals.get("soll"));
        DtoAndMsg.check(microServiceConfiguration.getDataService(token).tests.storeProzentTestVersuch(idTestVersuch, proz ,ist ,soll));
        return "";
    }

    /**
     * Rescores one attempt: gathers stored and, optionally, freshly made answers, has the question
     * service score them, adds up points, computes percent and grade, and saves the scored answers
     * with the attempt in one call.
     */
    public TestVersuchDto rescoreTestVersuch(Map<String, String> vals, LettoToken token) {
        int idTestVersuch = Integer.parseInt(vals.get("idVersuch"));
        int idTest = Integer.parseInt(vals.get("idTest"));
        boolean closeVersuch = Boolean.parseBoolean(vals.get("closeVersuch"));
        // Fixed at true, so the score filter below keeps every answer whatever its current score.
        boolean rescoreTestQuestions = true;
        boolean rescoreNotScored = Boolean.parseBoolean(vals.get("rescoreNotScored"));
        boolean clearLehrerBeurteilung = Boolean.parseBoolean(vals.get("clearLehrerBeurteilung"));

        // Answers are scored by the question service, not by the data service.
        QuestionRestService qService = microServiceConfiguration.getQuestionService();

        TestInhaltDto t = this.loadTestInhalt(idTest, token);
        if (t == null) {
            throw new MsgException("errTestNotFound");
        }
        TestVersuchDto v = DtoAndMsg.get(data(token).tests.loadTestVersuchComplete(idTestVersuch, t));
        if (v == null) {
            throw new MsgException("test_err_testversuch_does_not_exist", new String[]{"" + idTestVersuch});
        }


        // Blocked attempts, finished with a negative maximum, are returned unchanged and never
        // rescored.
        if (v.isFinished() && v.getPunkteSoll() != null && v.getPunkteSoll() < 0) {
            return v;
        }
        /* Einlesen des Testversuches --- ohne Reload vom Server */
        List<TestDetailAndAnswer> ans = DtoAndMsg.get(data(token).tests.loadTestAnswersJsonFromVersuch(idTestVersuch));
        // Wenn die Schueleranworten noch nicht scorierte wurden, werden sie an den Server weitergereicht
        List<TestAntwortDto> missingAnswers = new Vector<>();
        if (rescoreNotScored) {
            // Details without answer JSON become requests carrying question id, detail id,
            // selector and dataset, and the question service creates an answer for each.
            final List<CreateAnswerForQuestion> requestAnswers = ans.stream()
                    .filter(td -> Cmd.isEmpty(td.getJsonAnswer()))
                    .map(td -> v.getBereiche()
                            .stream().map(b -> b.getTestDetails())
                            .flatMap(z -> z.stream())
                            .filter(d -> td.getIdDetail() == d.getId())
                            .findFirst())
                    .filter(td -> td.isPresent())
                    .map(td -> td.get())
                    .map(td -> new CreateAnswerForQuestion(td.getIdQuestion(), td.getId(),
                            td.getSelektor(), td.getDataset()))
                    .collect(Collectors.toList());
            missingAnswers = DtoAndMsg.get(qService.loadQuestionAnswers(requestAnswers, token.getToken()));
        }
        /*   Berechnen des TestVersuches */
        // TestAntwortDto laden
        // Testanwort wird direkt von TestDetail geladen, und nicht vom Server her

        List<TestAntwortDto> answers = ans.stream()
                .filter(a -> !Cmd.isEmpty(a.getJsonAnswer()))
                .map(a -> {
                    // Stored answers get their test, question and detail ids and the selector as
                    // DsNr from the matching detail; the detail's dataset is used only when the
                    // answer has none.
                    TestAntwortDto an = JSON.jsonToObj(a.getJsonAnswer(),TestAntwortDto.class);
                   v.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(z -> z.stream())
                           .filter(d -> d.getId() == a.getIdDetail())
                           .findFirst().ifPresent(td -> {
                               an.setIdTest(td.getIdTest());
                               if(Cmd.isEmpty(an.getDataset()))an.setDataset(td.getDataset());
                               an.setIdQuestion(td.getIdQuestion());
                               an.setIdDetail(td.getId());
                               an.setDsNr(td.getSelektor());
                            });
                   return an;
                })
                .filter(a -> rescoreTestQuestions || (a.getBewertung() == null) || a.getBewertung().equals(Score.NotScored))
                .filter(a -> clearLehrerBeurteilung || (a.getBewertung() == null) || !a.isManuellScored())
                .collect(Collectors.toList());

        // Freshly created answers are added to the stored ones, so both are scored together.
        answers.addAll(missingAnswers);

        // The test's flag for deductions on multiple answers is passed to scoring.
        List<TestAntwortDto> scoredAnswers = DtoAndMsg.get(qService.scoreAll(answers, false, t.getTestEigenschaften().isAbzugBeiMehrfachantwort(), token.getToken()));

        // Antworten in den TestDetails des Stundenten-Versuches austauschen
        for (TestAntwortDto a : answers) {
            // The answers sent for scoring are first written into the matching details; the scored
            // versions replace them below where the service returned one.
            for (TestBereichDetailsDto b : v.getBereiche()) {
                int i = 0;
                for (TestDetailDto td:b.getTestDetails()) {
                    if(td.getId() == a.getIdDetail()) {
                        td.setTestAntwort(a);
                        td.setTestAntwortJson(JSON.objToJson(a));
                    }
                }
            }
        }

        // AtomicReference holders allow the lambda below to add up points, since a local double
        // cannot be changed inside it.
        AtomicReference<Double> punkteIst = new AtomicReference<>(0.0);
        AtomicReference<Double> punkteMax = new AtomicReference<>(0.0);

        // Gesammtergebnis Testversuch berechnen
        v.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(z -> z.stream())
                .forEach(td -> {
                    // A detail gets its scored answer only if the service returned one for its
                    // detail id; otherwise it keeps what it had.
                    scoredAnswers.stream().filter(a -> a.getIdDetail() == td.getId()).findFirst().ifPresent(a -> {
                        td.setTestAntwort(a);
                        td.setTestAntwortJson(JSON.objToJson(a));
                    });
                    // The detail's points are the maximum for this place in the test, and they may
                    // differ from the question's own maximum.
                    double soll = td.getPoints(); // TestDetails liefert die Soll-Punkte
                    TestAntwortDto a = td.getTestAntwort();
                    // Scales the answer's points to the detail's weight: 3 of 4 question points on
                    // a detail worth 2 give 3*2/4 = 1.5. A detail without an answer adds 0 to the
                    // points gained but its full value to the maximum.
                    double ist = (a != null ? a.getPoints() : 0.0) * td.getPoints() / td.getPointsQuestion();
                    punkteMax.updateAndGet(v1 -> v1 + soll);
                    // Points above the maximum are capped both in the total and on the answer
                    // object.
                    if (ist > soll) a.setPoints(soll);
                    punkteIst.updateAndGet(v1 -> v1 + (ist > soll ? soll : ist));
                });
        // Both totals replace the attempt's earlier values.
        v.setPunkteIst(punkteIst.get());
        v.setPunkteSoll(punkteMax.get());
        // closeVersuch also sets the stop time, so closing and scoring happen in one step.
        if (closeVersuch) {
            v.setFinished(true);
            v.setStopDatum(new Date());
        }
        BeurteilungsconfigDTO schema = beurteilungService.getSchema(t.getTestEigenschaften().getIdLk(), token);
        NoteAndSymbol note = null;
        // Percent is a fraction, 0.0 for a non-positive maximum. If getTestNote throws, for
        // example err_beurt_not_defined, percent is set to 0.0 and no grade is set.
        try {
            if (v.getPunkteSoll() <= 0) {
                v.setProzent(0.0);
            } else {
                v.setProzent(v.getPunkteIst() / v.getPunkteSoll());
            }
            note = getTestNote(v, t.getTestEigenschaften(), schema, token);
            // Only finished attempts get a grade; open ones keep their points and percent.
            if (v.isFinished()) v.setNoteAndSymbol(note);
        } catch (Exception e) {
            v.setProzent(0.0);
        }

        // Only the answers returned by the question service are sent with the attempt for storage.
        TestScoreDto testScore = new TestScoreDto(scoredAnswers, v);
        DtoAndMsg.check(data(token).tests.scoreTestVersuch(testScore));

        return v;
    }
    public String saveTestVersuch(TestVersuchDto v, LettoToken token) {
        // Saves only the attempt's own properties, not its details.
        return DtoAndMsg.get(data(token).tests.saveTestVersuchProperties(v));
    }

    /**
     * Dashboard für Student
     *
     * @param idUser idUserStudent
     * @param idSj idSchuljahr
     * @param token Token
     * @return alle Informationen
     */
    public DashboardAllDto loadDashboard(int idUser, int idSj,  LettoToken token) {
        // The dashboard is put together by the data service for the user and school year.
        return DtoAndMsg.get(data(token).tests.dashBoard(idUser, idSj));
    }

    public String saveTestDetailFiles(Map<String, String> vals,  LettoToken token) {
        // idDetail must be an integer string; files is passed on as given.
        int idDetail = Integer.parseInt(vals.get("idDetail"));
        String files = vals.get("files");
        return DtoAndMsg.get(data(token).tests.saveTestDetailFiles(idDetail, files));
    }

    public List<NewTests> loadNewTests(SearchNewTests search) {
        // The school comes from the search object, since no user token is present.
        List<NewTests> ret = DtoAndMsg.get(data(search.getSchool()).tests.loadNewTests(search));
        String server = microServiceConfiguration.getServerName();
        // Each result gets two link fields built from the configured server name, the school and
        // the activity or test id.
        ret.forEach(t -> {
            t.setLink_letto("https://"+server+"/letto"+search.getSchool()+"/load.jsf?activityID="+t.getIdActivity());
            t.setLink_main("https://"+server+"/main/load.jsf?testId="+t.getIdTest());
        });

        return ret;
    }
}
