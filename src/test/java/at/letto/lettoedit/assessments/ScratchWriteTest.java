package at.letto.lettoedit.assessments;

import at.letto.data.dto.beurteilung.*;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.lettoedit.EditTestBase;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.beurteilung.BeurteilungService;
import at.letto.security.LettoToken;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.JSON;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;

@DirtiesContext
class ScratchWriteTest extends EditTestBase {
    @Autowired BeurteilungService service;
    @Autowired MicroServiceConfiguration conf;

    @Test
    void writes() {
        LettoToken t = new LettoToken(teacher(), secret);
        RestLettoDataService d = conf.getDataService(t);
        service.saveInKlassenBeurteilung("2", 0.8, 4, 1, 1, t);
        System.out.println("YY1 " + d.beurteilung.loadBeurteilung(1).getData());
        service.saveInBeurteilung("3", 0.7, 5, 9, 1, t);
        System.out.println("YY2 " + d.beurteilung.loadBeurteilung(9).getData());
        // new KB with a student's assessment
        KlassenBeurteilungDTO kb = new KlassenBeurteilungDTO();
        kb.setIdLk(1); kb.setName("HÜ"); kb.setBeurteilungsart("Mitarbeit"); kb.setGewichtung(1);
        KlassenBeurteilungDTO sub = new KlassenBeurteilungDTO(); sub.setIdLk(1); sub.setName("HÜ1"); sub.setIdActivity(1);
        kb.getSubKlassenbeurteilungen().add(sub);
        kb = service.save(kb, 1, t);
        System.out.println("YY3 " + kb);
        int idSub = kb.getSubKlassenbeurteilungen().get(0).getId();
        service.saveInKlassenBeurteilung("1", 0.9, 5, idSub, 1, t);
        BeurteilungDTO b = d.beurteilung.loadBeurteilungFromKlassenbeurteilungAndUser(kb.getId(), 5).getData();
        System.out.println("YY4 " + b);
        System.out.println("YY5 parent " + d.beurteilung.loadParentKlassenbeurteilung(idSub).getData().getId() + " lk " + service.findIdLk(idSub, t) + " " + service.findIdLkForBeurt(b.getId(), t));
        NoteDTO n = new NoteDTO(); n.setIdUser(4); n.setIdLk(1); n.setSemestrierung(Semestrierung.Wintersemester); n.setNote("2");
        System.out.println("YY6 " + service.saveNote(n, t) + " " + d.beurteilung.loadNoten(1).getData().size());
        StudentDto s = new StudentDto(); s.setId(4);
        service.setUserGruppe(s, 1, "G1", t);
        System.out.println("YY7 " + d.beurteilung.loadStudentGroups(1).getData());
        service.delKlassenBeurteilung(kb, t);
        System.out.println("YY8 " + d.beurteilung.loadBeurteilungFromKlassenbeurteilungAndUser(kb.getId(), 5).getData() + " " + d.world().klassenBeurteilungen.size() + " " + d.world().beurteilungen.size());
        System.out.println("YY9 " + d.beurtConfig.loadBeurteilungsartByBezeichner("MA").getData().getName() + " " + d.beurtConfig.findSchemaForBeurteilungsart("SA").getData().getId());
        service.updateConfig("[Test, groups]", 1, t);
        System.out.println("YY10 " + d.beurteilung.loadLehrerKlasseConfig(1).getData());
    }
}
