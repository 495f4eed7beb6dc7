// Stand-in for the data service's database: one school's world, read once from the seed JSON that the
// school's data URI names, then held in memory. All stand-ins of a school find its world here.
package at.letto.data.restclient;

import at.letto.data.dto.abteilung.AbteilungBaseDto;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activitytype.ActivitytypeBaseDto;
import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.beurteilung.NoteDTO;
import at.letto.data.dto.beurteilung.StudentGroupDto;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.category.CategoryDTO;
import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.category.rechte.RechteCategoryDto;
import at.letto.data.dto.config.GlobalConfigDto;
import at.letto.data.dto.config.UserConfigDto;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.user.UserDto;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;
import at.letto.tools.rest.MsgType;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

public class SchoolWorld {

    private static final ObjectMapper mapper = new ObjectMapper()
            .findAndRegisterModules()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final Map<String, SchoolWorld> worlds = new ConcurrentHashMap<>();

    /** reads the seed of a school; from now on every stand-in of that school sees this world */
    public static SchoolWorld load(String school, String uri) {
        try {
            SchoolWorld world = mapper.readValue(new File(uri), SchoolWorld.class);
            worlds.put(school, world);
            return world;
        } catch (Exception e) {
            throw new MsgException("err.dataserviceNotFound", school);
        }
    }

    /** the world of a school whose data service is already loaded */
    public static SchoolWorld of(String school) {
        SchoolWorld world = worlds.get(school);
        if (world == null) throw new MsgException("err.dataserviceNotFound", school);
        return world;
    }

    // ---------------- tables ----------------
    public int idSchule;
    public List<UserDto> users = new Vector<>();
    public List<GlobalConfigDto> globalConfig = new Vector<>();
    public List<UserConfigDto> userConfig = new Vector<>();

    // tables of the categories
    public List<CategoryDTO> categories = new Vector<>();
    public List<RechteCategoryDto> rechte = new Vector<>();
    public List<CategoryKompetenzDto> categoryKompetenzen = new Vector<>();

    // tables of the questions
    public List<QuestionDTO> questions = new Vector<>();
    public List<QuestionTextHistoryDTO> questionTextHistory = new Vector<>();

    // tables of the classes and activities
    public List<SchuljahrDto> schuljahre = new Vector<>();
    public List<AbteilungBaseDto> abteilungen = new Vector<>();
    public List<KlasseDto> klassen = new Vector<>();
    public List<LehrerKlasseDto> lehrerKlassen = new Vector<>();
    public List<ActivitytypeBaseDto> activitytypes = new Vector<>();
    public List<ActivityDto> activities = new Vector<>();
    public List<InetlinksBaseDto> inetlinks = new Vector<>();

    // tables of the tests and attempts
    public List<TestInhaltDto> tests = new Vector<>();
    public List<TestVersuchDto> testVersuche = new Vector<>();
    public List<TestDetailDto> testDetails = new Vector<>();
    public List<TestAntwortDto> testAntworten = new Vector<>();

    // tables of the assessments
    public List<BeurteilungsconfigDTO> beurteilungsschemata = new Vector<>();
    public List<KlassenBeurteilungDTO> klassenBeurteilungen = new Vector<>();
    public List<BeurteilungDTO> beurteilungen = new Vector<>();
    public List<NoteDTO> noten = new Vector<>();
    public List<StudentGroupDto> schuelerGruppen = new Vector<>();

    // ---------------- helpers ----------------

    /** a fresh copy, as a server would send it */
    public static <T> T copy(T o) {
        if (o == null) return null;
        @SuppressWarnings("unchecked")
        Class<T> c = (Class<T>) o.getClass();
        return mapper.convertValue(o, c);
    }

    public static <T> List<T> copy(List<T> list) {
        return new Vector<>(list.stream().map(SchoolWorld::copy).toList());
    }

    /** the next free id of a table */
    public static <T> int nextId(List<T> table, ToIntFunction<T> id) {
        return table.stream().mapToInt(id).max().orElse(0) + 1;
    }

    public static <T> DtoAndMsg<T> ok(T data) {
        return new DtoAndMsg<>(data, "", MsgType.OK);
    }

    public static <T> DtoAndMsg<T> err(String key) {
        return new DtoAndMsg<>(null, key, MsgType.ERROR);
    }
}
