// Stand-in for the data service's assessment (Beurteilung) REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.PairIntString;
import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.FremdBeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenInfoDTO;
import at.letto.data.dto.beurteilung.KompetenzBeurteilungsDTO;
import at.letto.data.dto.beurteilung.LehrerInfoDTO;
import at.letto.data.dto.beurteilung.NoteDTO;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.beurteilung.StudentGroupDto;
import at.letto.data.dto.beurteilung.TestDTO;
import at.letto.data.dto.beurteilung.TestPunkteDTO;
import at.letto.data.dto.beurteilung.TestversuchDTO;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.tools.rest.DtoAndMsg;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class RestBeurteilung {

    private final RestLettoDataService parent;

    public RestBeurteilung(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<BeurteilungDTO> saveBeurteilung(BeurteilungDTO b) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.saveBeurteilung");
    }

    public DtoAndMsg<KlassenBeurteilungDTO> saveKlassenBeurteilung(KlassenBeurteilungDTO kb) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.saveKlassenBeurteilung");
    }

    public DtoAndMsg<String> loadLehrerKlasseConfig(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadLehrerKlasseConfig");
    }

    public DtoAndMsg<String> changeConfig(String config, int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.changeConfig");
    }

    public DtoAndMsg<Integer> loadLehrerID(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadLehrerID");
    }

    public DtoAndMsg<List<TestDTO>> loadTestsByAct(Set<Integer> idTests) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadTestsByAct");
    }

    public DtoAndMsg<List<TestPunkteDTO>> loadTestPoints(Set<Integer> idTests) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadTestPoints");
    }

    public DtoAndMsg<List<TestversuchDTO>> loadTestVersuche(Set<Integer> idTests) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadTestVersuche");
    }

    public DtoAndMsg<List<StudentDto>> loadStudents(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadStudents");
    }

    public DtoAndMsg<List<StudentGroupDto>> loadStudentGroups(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadStudentGroups");
    }

    public DtoAndMsg<String> setUserGruppe(StudentDto student, int idLk, String gruppe) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.setUserGruppe");
    }

    public DtoAndMsg<List<String>> loadActivitiesInKlasse(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadActivitiesInKlasse");
    }

    public DtoAndMsg<List<BeurteilungDTO>> loadByLK(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadByLK");
    }

    public DtoAndMsg<List<BeurteilungDTO>> loadGlobalByLK(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadGlobalByLK");
    }

    public DtoAndMsg<List<BeurteilungDTO>> loadSubBeurteilungen(Set<Integer> idsBeurteilungen) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadSubBeurteilungen");
    }

    public DtoAndMsg<List<FremdBeurteilungDTO>> loadFremdLehrer(Set<Integer> idsBeurteilungen) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadFremdLehrer");
    }

    public DtoAndMsg<List<KompetenzBeurteilungsDTO>> loadKompetenzen(Set<Integer> idsBeurteilungen) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadKompetenzen");
    }

    public DtoAndMsg<List<KlassenBeurteilungDTO>> loadKlassenBeurteilungen(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadKlassenBeurteilungen");
    }

    public DtoAndMsg<List<KlassenBeurteilungDTO>> loadGlobalKlassenBeurteilungen(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadGlobalKlassenBeurteilungen");
    }

    public DtoAndMsg<List<KlassenBeurteilungDTO>> loadSubKlassenBeurteilungen(Set<Integer> idsKlassenbeurteilungen) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadSubKlassenBeurteilungen");
    }

    public DtoAndMsg<List<NoteDTO>> loadNoten(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadNoten");
    }

    public DtoAndMsg<NoteDTO> saveNote(NoteDTO n) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.saveNote");
    }

    public DtoAndMsg<String> changeLehrerKlasseGewicht(int idLk, double gewicht) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.changeLehrerKlasseGewicht");
    }

    public DtoAndMsg<String> changeKlassenbeurteilungsGewicht(int idKlassenbeurteilung, double gewichtung) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.changeKlassenbeurteilungsGewicht");
    }

    public DtoAndMsg<List<PairIntString>> loadTestsWithFullPath(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadTestsWithFullPath");
    }

    public DtoAndMsg<List<PairIntString>> loadTestsFullPathWinterSemester(int idLk, Date semester) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadTestsFullPathWinterSemester");
    }

    public DtoAndMsg<List<PairIntString>> loadTestsFullPathSommerSemester(int idLk, Date semester) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadTestsFullPathSommerSemester");
    }

    public DtoAndMsg<List<PairIntString>> loadTestsGlobalWithFullPath(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadTestsGlobalWithFullPath");
    }

    public DtoAndMsg<List<PairIntString>> loadTestsGlobalFullPathWinterSemester(int idLk, Date semester) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadTestsGlobalFullPathWinterSemester");
    }

    public DtoAndMsg<List<PairIntString>> loadTestsGlobalFullPathSommerSemester(int idLk, Date semester) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadTestsGlobalFullPathSommerSemester");
    }

    public DtoAndMsg<KlassenInfoDTO> loadKlassenInfo(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadKlassenInfo");
    }

    public DtoAndMsg<List<LehrerInfoDTO>> loadLehrerInKlasse(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadLehrerInKlasse");
    }

    public DtoAndMsg<List<LehrerInfoDTO>> loadFremdLehrerInKlasse(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadFremdLehrerInKlasse");
    }

    public DtoAndMsg<KlassenBeurteilungDTO> loadKlassenbeurteilung(int id) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadKlassenbeurteilung");
    }

    public DtoAndMsg<KlassenBeurteilungDTO> loadParentKlassenbeurteilung(int idKlassenbeurteilung) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadParentKlassenbeurteilung");
    }

    public DtoAndMsg<KlassenBeurteilungDTO> delOnlineTest(KlassenBeurteilungDTO kb) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.delOnlineTest");
    }

    public DtoAndMsg<String> delKlassenBeurteilung(int idKlassenbeurteilung) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.delKlassenBeurteilung");
    }

    public DtoAndMsg<String> delBeurteilung(int idBeurteilung) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.delBeurteilung");
    }

    public DtoAndMsg<String> delBeurteilungenTestversuch(int idTest) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.delBeurteilungenTestversuch");
    }

    public DtoAndMsg<Integer> loadIdLkBeurteilung(int id) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadIdLkBeurteilung");
    }

    public DtoAndMsg<BeurteilungDTO> loadBeurteilung(int idBeurteilung) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadBeurteilung");
    }

    public DtoAndMsg<BeurteilungDTO> loadBeurteilungFromKlassenbeurteilungAndUser(int idKlassenbeurteilung, int idUser) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadBeurteilungFromKlassenbeurteilungAndUser");
    }

    public DtoAndMsg<List<Integer>> loadLkIdsWithBeurteilungen(int idSj, int idStudent) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurteilung.loadLkIdsWithBeurteilungen");
    }
}
