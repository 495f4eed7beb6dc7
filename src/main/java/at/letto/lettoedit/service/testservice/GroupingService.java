/*
 * Groups test questions into new groupings within an area of a test, changes how many questions a
 * grouping draws, and removes groupings. Each method first writes the change through the data
 * service and then either adjusts the cached TestInhaltDto returned by testsService in place or
 * clears that cache and reloads it. Within an area, order is carried by posInGruppe, and every
 * question in a grouping carries the grouping id and the count it draws.
 */
package at.letto.lettoedit.service.testservice;

import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.security.LettoToken;
import at.letto.tools.Listen;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Data
@Service
public class GroupingService {

    /**
     * Source of the cached test content, the per-token data service and the cache reset used by
     * every method here.
     */
    @Autowired
    private TestsService testsService;


    /**
     * Creates a grouping that draws anzahl of the given questions and makes the selected questions
     * consecutive in the area's order; the area is the one holding the first id, and the reloaded
     * test is returned.
     */
    public TestInhaltDto groupingTestFragen(int idTest, List<Integer> idsTestfragen, int anzahl, LettoToken token) {
        // An empty or missing selection is rejected before anything is loaded or written.
        if (idsTestfragen==null || idsTestfragen.size() == 0) {
            throw new MsgException("tf.err.noFragenSelected");
        }

        // Testfragen infos laden
        TestInhaltDto test = testsService.loadTestInhalt(idTest, token);

        // Testfragen im Test suchen
        for (TestGruppeDto g : test.getTestGruppen()) {
            for (TestBereichDto b : g.getBereiche()) {
                for (FragenGruppierung gr : b.getGruppierungen()) {
                    for (TestFrageDto tf : gr.getTestFragen()) {
                        // Only the first selected id is searched for; its area and grouping decide
                        // where the new grouping goes.
                        if (tf.getId() == idsTestfragen.get(0)) {

                            // The grouping count is taken before the new grouping is added, so an
                            // area with 3 groupings passes 3 as the number.
                            int nr = b.getGruppierungen().size();
                            int idGroup = DtoAndMsg.get(testsService.data(token).tests.groupingTestFragen(idsTestfragen,anzahl,nr));

                            // neue Gruppe erzeugen
                            FragenGruppierung groupNew = new FragenGruppierung();
                            groupNew.setIdGruppierung(idGroup);
                            groupNew.setIdGruppe(b.getId());
                            groupNew.setAnz(anzahl);
                            // The new grouping takes the points of the first selected question.
                            groupNew.setPoints(tf.getPoints());
                            groupNew.setTestFragen(new Vector<>());
                            // The grouping is added to the area before the stream below runs, so
                            // it belongs to the area while the order is rebuilt.
                            b.getGruppierungen().add(groupNew);

                            // alle Testfragen in diesem Bereich holen und sortieren
                            List<TestFrageDto> testfragen = b.getGruppierungen().stream()
                                .map(grx -> grx.getTestFragen()).flatMap(List::stream)
                                .sorted(Comparator.comparing(TestFrageDto::getPosInGruppe))
                                .collect(Collectors.toList());

                            // Testfragen verschieben
                            int pos = Listen.indexOf(testfragen,idsTestfragen.get(0));
                            // Each selected question is taken out of the sorted list and
                            // reinserted after the previous one, starting at the first one's
                            // index; if the first sits at index 2 and the second at 4, they end at
                            // 2 and 3 and the question formerly at 3 moves to 4.
                            for (int i=0; i<idsTestfragen.size(); i++) {
                                int p = Listen.indexOf(testfragen,idsTestfragen.get(i));
                                TestFrageDto x = testfragen.remove(p);
                                groupNew.getTestFragen().add(x);
                                // Only the grouping that held the first id loses the question
                                // here; the reload at the end rebuilds every grouping from the
                                // database.
                                gr.getTestFragen().remove(x);
                                x.setAnzahlInGruppe(anzahl);
                                x.setGruppierung(idGroup);
                                testfragen.add(pos++,x);
                            }
                            // Positionen der Testfragen speichern
                            DtoAndMsg.get(testsService.data(token).tests.saveFragenOrder(testfragen));
                            // After the reordered list is sent to saveFragenOrder, the in-memory
                            // positions are renumbered 0..n-1 to match the list order.
                            for (int i=0; i<testfragen.size(); i++) {
                                testfragen.get(i).setPosInGruppe(i);
                            }

                            // Cache für diesen Test löschen
                            testsService.clearTestCache(idTest,token);
                            // The cache is cleared first, so this reload returns the state just
                            // written instead of the stale cached content.
                            test = testsService.loadTestInhalt(idTest,token);
                            return test;
                        }
                    }
                }
            }
        }
        // Reached when no area of the test contains the first selected id.
        throw new MsgException("tf.err.noTestFragenFound");
    }





    /**
     * Writes the new count for the grouping, then patches the cached test directly without
     * reloading; the empty string is the result the caller gets on success.
     */
    public String changeGroupingAnzahl(int idTest, int idGruppierung, int anzahl, LettoToken token) {
        // Anzahl in Datenbank ändern
        DtoAndMsg.check(testsService.data(token).tests.updateGruppierungPoints(idGruppierung,anzahl));
        // Cache ändern
        TestInhaltDto test = testsService.loadTestInhalt(idTest,token);
        // The first grouping with this id across all groups and areas is patched; if none matches,
        // the cache is left as it was.
        test.getTestGruppen().stream()
                .map(g -> g.getBereiche()).flatMap(List::stream)
                .map(b -> b.getGruppierungen()).flatMap(List::stream)
                .filter(gr -> gr.getIdGruppierung() == idGruppierung)
                .findFirst()
                .ifPresent(gr -> {
                    gr.setAnz(anzahl);
                    // Each question of the grouping mirrors the grouping's count in
                    // anzahlInGruppe, so both are updated together.
                    gr.getTestFragen().forEach(tf -> tf.setAnzahlInGruppe(anzahl));
                });
        return "";
    }

    /**
     * Deletes the grouping in the database and moves its questions into grouping 0 of the cached
     * test; whenever a needed grouping or area is not found in the cache, the cache is cleared and
     * the test reloaded instead.
     */
    public TestInhaltDto removeGruppierung(int idTest, int idGruppierung, LettoToken token) {

        // In Datenbank löschen
        DtoAndMsg.check(testsService.data(token).tests.removeGruppierung(idGruppierung));
        // Cache ändern
        TestInhaltDto test = testsService.loadTestInhalt(idTest,token);
        // Ziel Gruppe 0 suchen
        FragenGruppierung ziel = test.getTestGruppen().stream()
                .map(g -> g.getBereiche()).flatMap(List::stream)
                .map(b -> b.getGruppierungen()).flatMap(List::stream)
                .filter(gr -> gr.getIdGruppierung() == 0)
                .findFirst().orElse(null);
        // Grouping 0 is searched over the whole test, so the first match in any area is used.
        if (ziel==null) {
            testsService.clearTestCache(idTest,token);
            return testsService.loadTestInhalt(idTest,token);
        }
        // Quelle im Cache suchen
        TestBereichDto b = test.getTestGruppen().stream()
                .map(g -> g.getBereiche()).flatMap(List::stream)
                .filter(be -> be.getGruppierungen().stream().anyMatch(gr -> gr.getIdGruppierung() == idGruppierung))
                .findFirst().orElse(null);
        // The area that holds the grouping is needed so the grouping can be taken out of that
        // area's list.
        if (b==null) {
            testsService.clearTestCache(idTest,token);
            return testsService.loadTestInhalt(idTest,token);
        }

        // An explicit iterator lets matching groupings be removed from the list while it is
        // walked.
        Iterator<FragenGruppierung> iter = b.getGruppierungen().iterator();
        FragenGruppierung quelle = null;
        while (iter.hasNext()) {
            FragenGruppierung gr = iter.next();
            if (gr.getIdGruppierung() == idGruppierung) {
                ziel=gr;
                iter.remove();
            }
        }
        if (quelle==null) {
            testsService.clearTestCache(idTest,token);
            return testsService.loadTestInhalt(idTest,token);
        }

        // Testfragen verschieben
        quelle.getTestFragen().forEach(tf -> tf.setGruppierung(0));
        ziel.getTestFragen().addAll(quelle.getTestFragen());
        quelle.getTestFragen().clear();

        // The patched cached test is returned without a reload.
        return test;
    }

}
