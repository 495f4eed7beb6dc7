package at.letto.lettoedit.service.testservice;

import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.tools.rest.MsgException;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class MoveTestQuestions {

    /**
     * Looks up the Bereich by id. If no Bereich matches, Optional.get throws
     * NoSuchElementException.
     */
    public static List<TestFrageDto> moveTestfrage(int from, int to, int idBereich, TestInhaltDto test) {
        return test.getTestGruppen().stream()
                .map(g -> g.getBereiche()).flatMap(List::stream)
                .filter(b -> b.getId() == idBereich)
                .findFirst()
                .map(b -> moveTestfrage(from, to, b)).get();
    }

    // Diese Funktion stellt sicher, dass eine Testfrage in einer Gruppe nie aus ihrer Gruppe verschoben wird
    private static List<TestFrageDto> moveTestfrage(int from, int to, TestBereichDto bereich) {

        // alle Testfragen des Bereichs nach Position sortiert
        List<TestFrageDto> tfs = bereich.getGruppierungen().stream()
                .map(gr->gr.getTestFragen()).flatMap(List::stream)
                .sorted(Comparator.comparing(TestFrageDto::getPosInGruppe))
                .collect(Collectors.toList());

        FragenGruppierung gruppe = null;

        boolean check = false;

        // from and to are indexes into the list sorted by position. to is applied after the
        // removal.
        TestFrageDto tf = tfs.remove(from);
        // war die Frage in einer Gruppe?
        if (tf.getGruppierung()>0) {

            // wenn wir verschieben wollten, dann nur innerhalb der Gruppe
            if (from>to) {
                // When moving up, the question now at `to` becomes the lower neighbour. It must
                // share the grouping, or the moved question would leave its grouping.
                if (tfs.get(to).getGruppierung()!=tf.getGruppierung()) {
                    throw new MsgException("tf.err.not_in_same_group");
                }
            } else if (from<to) {
                // When moving down, the removal has shifted later indexes by one, so the new upper
                // neighbour is at to-1. Example: [a,b,c,d,e,f], from 2, to 4: after removal, index
                // 3 is e, and c ends up after e.
                if (tfs.get(to-1).getGruppierung()!=tf.getGruppierung()) {
                    throw new MsgException("tf.err.not_in_same_group");
                }
            }

            // es kann hinter oder vor der alten Position eingefügt werden
            tfs.add(to,tf);

        } else {
            // An ungrouped question may always go to either end of the Bereich.
            if (to==0) {
                // davor einfügen
                tfs.add(0,tf);
            } else if (to>=tfs.size()) {
                // dahinter einfügen
                tfs.add(tf);
            } else {
                // nicht mitten in eine Gruppe einfügen
                if (tfs.get(to-1).getGruppierung()==tfs.get(to).getGruppierung() && tfs.get(to).getGruppierung()!=0) {
                    // Inserting between two neighbours of the same nonzero grouping would split
                    // that grouping, so this is rejected.
                    throw new MsgException("tf.err.not_in_same_group");
                }
                // es kann hinter oder vor der alten Position eingefügt werden
                tfs.add(to, tf);
            }
        }

        // alle Positionen neu durchnummerieren
        int i = 0;
        // Positions are renumbered 0..n-1 across all groupings of the Bereich.
        for (TestFrageDto f : tfs) {
            f.setPosInGruppe(i++);
        }
        return tfs;
    }
}
