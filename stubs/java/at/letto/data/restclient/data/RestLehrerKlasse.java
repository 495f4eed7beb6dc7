// Stand-in for the data service's teacher-class REST part (school years, classes, activities, users).
package at.letto.data.restclient.data;

import at.letto.data.dto.abteilung.AbteilungBaseDto;
import at.letto.data.dto.activity.ActivityChangeDto;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activity.InsertHtmlActivities;
import at.letto.data.dto.activitytype.ActivitytypeBaseDto;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.user.UserDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.tools.rest.DtoAndMsg;

import java.util.List;

public class RestLehrerKlasse {

    private RestLettoDataService parent;

    public RestLehrerKlasse(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<UserDto> loadUserByName(String name) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.loadUserByName");
    }

    public DtoAndMsg<List<ActivitytypeBaseDto>> loadActivityTypes() {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.loadActivityTypes");
    }

    public DtoAndMsg<String> changeActivityVisibility(int idActivity, boolean visible) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.changeActivityVisibility");
    }

    public DtoAndMsg<List<SchuljahrDto>> loadLehrerSchuljahre(int idUser) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.loadLehrerSchuljahre");
    }

    public DtoAndMsg<SchuljahrDto> loadLehrerAllActivitiesInSchuljahr(int idSj) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.loadLehrerAllActivitiesInSchuljahr");
    }

    public DtoAndMsg<List<AbteilungBaseDto>> loadAbteilungen() {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.loadAbteilungen");
    }

    public DtoAndMsg<List<SchuljahrDto>> loadStudentSchuljahre(int idUser) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.loadStudentSchuljahre");
    }

    public DtoAndMsg<ActivityChangeDto> saveChangeActivity(ActivityChangeDto dto) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.saveChangeActivity");
    }

    public DtoAndMsg<InetlinksBaseDto> loadInetLink(int id) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.loadInetLink");
    }

    public DtoAndMsg<List<ActivityDto>> insHtmlQuestion(InsertHtmlActivities dto) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.insHtmlQuestion");
    }

    public DtoAndMsg<ActivityDto> cutCopyActivity(int idActivity, int idZiel, boolean cut) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.cutCopyActivity");
    }

    public DtoAndMsg<List<UserDto>> loadStudentsInKlasse(int idKlasse) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.loadStudentsInKlasse");
    }

    public DtoAndMsg<LehrerKlasseDto> loadLehrerKlasse(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrerKlasse.loadLehrerKlasse");
    }
}
