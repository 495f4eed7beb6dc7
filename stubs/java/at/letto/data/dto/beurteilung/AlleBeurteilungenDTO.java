// Stand-in for the data service's DTO AlleBeurteilungenDTO (all assessments of a class for one teacher's view): only what the edit service uses.
package at.letto.data.dto.beurteilung;

import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.tools.enums.Semestrierung;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Holds a class's assessment view: the constructor takes the group filter from the display config,
 * and addKlassenbeurteilung keeps kbList and, unless summeGlobal is set, the map in step.
 * recalcSum gives each student per-LK fractions, e.g. 80% at weight 2 and 50% at weight 1 give
 * (160+50)/3/100 = 0.70, and teachers without results get 0.0. It skips Summe columns, items
 * failing isDateOK, and assessments with a missing or negative percent or with a grade that is
 * empty or starts with *. Sorting rebuilds studentsHash with a German, accent-aware, case-blind
 * collator.
 */
@Data
@NoArgsConstructor
public class AlleBeurteilungenDTO {
    private KlassenInfoDTO klassenInfoDTO;
    private boolean global;
    private Semestrierung sem;
    private BeurteilungsconfigDTO schema;
    private String anzeigeConfig = "";
    /** Gruppenfilter aus der Anzeige-Konfiguration ("grSel:...") */
    private String groupSelection = "";
    /** angezeigte Tests nach Beurteilungsart oder Ordner */
    private Map<String, List<TestDTO>> tests = new LinkedHashMap<>();
    private List<String> testModes = new Vector<>();
    /** Schüler nach ihrer Id, in der Reihenfolge der Anzeige */
    private Map<Integer, StudentDto> studentsHash = new LinkedHashMap<>();
    private Map<Integer, KlassenBeurteilungDTO> klassenBeurteilungen = new LinkedHashMap<>();
    private List<KlassenBeurteilungDTO> kbList = new Vector<>();
    private int individalSpalten;
    private boolean summeGlobal;

    public AlleBeurteilungenDTO(KlassenInfoDTO klassenInfoDTO, boolean global, Semestrierung sem, BeurteilungsconfigDTO schema, String anzeigeConfig) {
        this.klassenInfoDTO = klassenInfoDTO;
        this.global = global;
        this.sem = sem;
        this.schema = schema;
        this.anzeigeConfig = anzeigeConfig == null ? "" : anzeigeConfig;
        // "[groups, grSel:3A]" -> "3A"
        for (String c : this.anzeigeConfig.replaceAll("^\\[", "").replaceAll("\\]$", "").split(",")) {
            if (c.trim().startsWith("grSel:")) groupSelection = c.trim().substring("grSel:".length()).trim();
        }
    }

    /** baut die Liste der Klassenbeurteilungen (Spalten) aus der Map neu auf */
    public void loadKlassenBeurteilungsList() {
        kbList = new Vector<>(klassenBeurteilungen.values());
        kbList.sort(Comparator.comparingInt(KlassenBeurteilungDTO::getId));
    }

    /** fügt eine Klassenbeurteilung ein oder ersetzt die mit derselben Id */
    public void addKlassenbeurteilung(KlassenBeurteilungDTO kb) {
        if (!summeGlobal) klassenBeurteilungen.put(kb.getId(), kb);
        for (int i = 0; i < kbList.size(); i++) {
            if (kbList.get(i).getId() == kb.getId()) {
                kbList.set(i, kb);
                return;
            }
        }
        kbList.add(kb);
    }

    public void defineGewichtungLehrer(int idLk, double gewicht) {
        klassenInfoDTO.getUnterrichtendeLehrer().stream()
                .filter(l -> l.getIdLk() == idLk)
                .forEach(l -> l.setGewichtung(gewicht));
    }

    /**
     * rechnet für jeden Schüler das Ergebnis je Lehrer (LK) nach: gewichtetes Mittel der Prozente seiner
     * Klassenbeurteilungen, Einzelbeurteilungen (Gewicht 1) und Tests (Gewicht 1) als Anteil 0..1
     */
    public void recalcSum() {
        for (StudentDto s : studentsHash.values()) {
            Map<Integer, double[]> summen = new HashMap<>();
            for (BeurteilungDTO b : s.getKlassenBeurteilungen().values()) {
                KlassenBeurteilungDTO kb = b.getKlassenbeurteilung();
                if (kb != null && "Summe".equals(kb.getBeurteilungsart())) continue;
                if (b.isDateOK()) add(summen, b.getIdLk(), b, kb != null ? kb.getGewichtung() : b.getGewicht());
            }
            for (BeurteilungDTO b : s.getIndivBeurteilungen()) add(summen, b.getIdLk(), b, 1.0);
            for (TestversuchDTO v : s.getTestErgebnisse().values()) {
                Double p = v.prozent();
                if (p != null) add(summen, v.getIdLk(), p, 1.0);
            }
            s.getErgebnisseNachLehrern().clear();
            klassenInfoDTO.getUnterrichtendeLehrer().forEach(l -> summen.putIfAbsent(l.getIdLk(), new double[2]));
            summen.forEach((idLk, x) -> s.getErgebnisseNachLehrern().put(idLk, new ErgebnisNachLehrer(x[1] > 0 ? x[0] / x[1] / 100.0 : 0.0)));
        }
    }

    private static void add(Map<Integer, double[]> summen, int idLk, BeurteilungDTO b, double gewicht) {
        if (b.getProzent() == null || b.getProzent() < 0.0) return;
        if (b.getNote() == null || b.getNote().isEmpty() || b.getNote().startsWith("*")) return;
        add(summen, idLk, b.getProzent(), gewicht);
    }

    private static void add(Map<Integer, double[]> summen, int idLk, double prozent, double gewicht) {
        if (gewicht <= 0) return;
        double[] x = summen.computeIfAbsent(idLk, k -> new double[2]);
        x[0] += prozent * gewicht;
        x[1] += gewicht;
    }

    /** sortiert die Schüler nach dem Namen */
    public void sortByName() {
        sortStudents(Comparator.comparing(s -> s.getFullName2() == null ? "" : s.getFullName2(), collator()));
    }

    /** sortiert die Schüler nach der Gruppe, innerhalb der Gruppe nach dem Namen */
    public void sortByGroup() {
        Collator c = collator();
        Comparator<StudentDto> byGroup = Comparator.comparing(s -> s.getGruppenName() == null ? "" : s.getGruppenName(), c);
        sortStudents(byGroup.thenComparing(s -> s.getFullName2() == null ? "" : s.getFullName2(), c));
    }

    private void sortStudents(Comparator<StudentDto> comp) {
        Map<Integer, StudentDto> sorted = new LinkedHashMap<>();
        studentsHash.values().stream().sorted(comp).forEach(s -> sorted.put(s.getId(), s));
        studentsHash = sorted;
    }

    private static Collator collator() {
        Collator c = Collator.getInstance(Locale.GERMAN);
        c.setStrength(Collator.SECONDARY);
        return c;
    }
}
