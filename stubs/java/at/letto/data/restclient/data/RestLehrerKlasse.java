// Stand-in for the data service's teacher-class REST part (school years, classes, activities, users).
package at.letto.data.restclient.data;

import at.letto.data.dto.abteilung.AbteilungBaseDto;
import at.letto.data.dto.activity.ActivityChangeDto;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activity.InsertHtmlActivities;
import at.letto.data.dto.activitytype.ActivitytypeBaseDto;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.user.UserDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.data.restclient.SchoolWorld;
import at.letto.tools.rest.DtoAndMsg;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.Stream;

import static at.letto.data.restclient.SchoolWorld.copy;
import static at.letto.data.restclient.SchoolWorld.err;
import static at.letto.data.restclient.SchoolWorld.ok;

public class RestLehrerKlasse {

    private final RestLettoDataService parent;

    public RestLehrerKlasse(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<UserDto> loadUserByName(String name) {
        return world().users.stream().filter(u -> u.getName().equals(name)).findFirst()
                .map(u -> ok(copy(u))).orElseGet(() -> err("err.user.notFound"));
    }

    public DtoAndMsg<List<ActivitytypeBaseDto>> loadActivityTypes() {
        return ok(copy(world().activitytypes));
    }

    public DtoAndMsg<String> changeActivityVisibility(int idActivity, boolean visible) {
        ActivityDto a = activity(idActivity);
        if (a == null) return err("err.activity.notFound");
        a.setVisible(visible);
        testsOf(idActivity).forEach(t -> t.setVisible(visible));
        return ok("");
    }

    /** die Schuljahre, in denen der Lehrer unterrichtet, mit seinen Lehrer-Klassen und deren Aktivitäten */
    public DtoAndMsg<List<SchuljahrDto>> loadLehrerSchuljahre(int idUser) {
        return ok(schuljahre(lk -> lk.getIdLehrer() == idUser, false));
    }

    /** das Schuljahr mit allen Lehrer-Klassen und deren Aktivitäten */
    public DtoAndMsg<SchuljahrDto> loadLehrerAllActivitiesInSchuljahr(int idSj) {
        SchuljahrDto sj = world().schuljahre.stream().filter(s -> s.getId() == idSj).findFirst().orElse(null);
        return ok(sj == null ? null : mitLehrerKlassen(sj, lk -> true, false));
    }

    public DtoAndMsg<List<AbteilungBaseDto>> loadAbteilungen() {
        return ok(copy(world().abteilungen));
    }

    /** die Schuljahre mit den Lehrer-Klassen der Klassen des Schülers und deren sichtbaren Aktivitäten */
    public DtoAndMsg<List<SchuljahrDto>> loadStudentSchuljahre(int idUser) {
        List<Integer> klassen = world().klassen.stream().filter(k -> k.getIdStudents().contains(idUser)).map(KlasseDto::getId).toList();
        return ok(schuljahre(lk -> klassen.contains(lk.getIdKlasse()), true));
    }

    public DtoAndMsg<ActivityChangeDto> saveChangeActivity(ActivityChangeDto dto) {
        ActivityDto a = activity(dto.getId());
        if (a == null) return err("err.activity.notFound");
        a.setName(dto.getName());
        testsOf(dto.getId()).forEach(t -> t.setName(dto.getName()));
        return ok(copy(dto));
    }

    public DtoAndMsg<InetlinksBaseDto> loadInetLink(int id) {
        return ok(copy(world().inetlinks.stream().filter(l -> l.getId() == id).findFirst().orElse(null)));
    }

    /** fügt die Html-Aktivität (unsichtbar) in jede der Lehrer-Klassen ein */
    public DtoAndMsg<List<ActivityDto>> insHtmlQuestion(InsertHtmlActivities dto) {
        if (dto.getIdLks().stream().anyMatch(id -> lehrerKlasse(id) == null)) return err("err.lk.notFound");
        int idType = world().activitytypes.stream().filter(t -> "HTML".equals(t.getName()))
                .mapToInt(ActivitytypeBaseDto::getId).findFirst().orElse(0);
        List<ActivityDto> neu = new Vector<>();
        for (int idLk : dto.getIdLks()) {
            ActivityDto a = new ActivityDto();
            a.setId(SchoolWorld.nextId(world().activities, ActivityDto::getId));
            a.setIdLk(idLk);
            a.setIdActivitytype(idType);
            a.setName(dto.getName());
            a.setHtml(dto.getHtml());
            world().activities.add(a);
            neu.add(copy(a));
        }
        return ok(neu);
    }

    /**
     * @param vals idActivity, idLk (die Lehrer-Klasse, in die eingefügt wird) und cut ("true": ausschneiden, sonst kopieren)
     */
    public DtoAndMsg<ActivityDto> cutCopyActivity(Map<String, String> vals) {
        ActivityDto a = activity(Integer.parseInt(vals.get("idActivity")));
        if (a == null) return err("err.activity.notFound");
        int idLk = Integer.parseInt(vals.get("idLk"));
        if (lehrerKlasse(idLk) == null) return err("err.lk.notFound");
        if ("true".equals(vals.get("cut"))) {
            testsOf(a.getId()).forEach(t -> t.setIdLk(idLk));
        } else {
            a = copy(a);
            a.setId(SchoolWorld.nextId(world().activities, ActivityDto::getId));
            world().activities.add(a);
        }
        a.setIdLk(idLk);
        return ok(copy(a));
    }

    public DtoAndMsg<List<UserDto>> loadStudentsInKlasse(int idKlasse) {
        List<Integer> ids = world().klassen.stream().filter(k -> k.getId() == idKlasse)
                .flatMap(k -> k.getIdStudents().stream()).toList();
        return ok(copy(world().users.stream().filter(u -> ids.contains(u.getId())).toList()));
    }

    public DtoAndMsg<LehrerKlasseDto> loadLehrerKlasse(int idLk) {
        LehrerKlasseDto lk = lehrerKlasse(idLk);
        return ok(lk == null ? null : mitAktivitaeten(lk, false));
    }

    private SchoolWorld world() {
        return parent.world();
    }

    private ActivityDto activity(int id) {
        return world().activities.stream().filter(a -> a.getId() == id).findFirst().orElse(null);
    }

    /** die Eigenschaften des Tests der Aktivität */
    private Stream<TestEigenschaftsDto> testsOf(int idActivity) {
        return world().tests.stream().map(TestInhaltDto::getTestEigenschaften).filter(t -> t != null && t.getIdAcitiviy() == idActivity);
    }

    private LehrerKlasseDto lehrerKlasse(int id) {
        return world().lehrerKlassen.stream().filter(lk -> lk.getId() == id).findFirst().orElse(null);
    }

    /** Kopie der Lehrer-Klasse mit ihren (nur sichtbaren) Aktivitäten */
    private LehrerKlasseDto mitAktivitaeten(LehrerKlasseDto lk, boolean nurSichtbar) {
        LehrerKlasseDto c = copy(lk);
        c.setActivities(copy(world().activities.stream()
                .filter(a -> a.getIdLk() == lk.getId() && (a.isVisible() || !nurSichtbar)).toList()));
        return c;
    }

    /** Kopie des Schuljahres mit seinen gewählten Lehrer-Klassen */
    private SchuljahrDto mitLehrerKlassen(SchuljahrDto sj, Predicate<LehrerKlasseDto> auswahl, boolean nurSichtbar) {
        SchuljahrDto c = copy(sj);
        c.setLehrerKlassen(new Vector<>(world().lehrerKlassen.stream()
                .filter(lk -> lk.getIdSchuljahr() == sj.getId() && auswahl.test(lk))
                .map(lk -> mitAktivitaeten(lk, nurSichtbar)).toList()));
        return c;
    }

    /** die Schuljahre, die gewählte Lehrer-Klassen haben, jeweils mit diesen */
    private List<SchuljahrDto> schuljahre(Predicate<LehrerKlasseDto> auswahl, boolean nurSichtbar) {
        return new Vector<>(world().schuljahre.stream().map(sj -> mitLehrerKlassen(sj, auswahl, nurSichtbar))
                .filter(sj -> !sj.getLehrerKlassen().isEmpty()).toList());
    }
}
