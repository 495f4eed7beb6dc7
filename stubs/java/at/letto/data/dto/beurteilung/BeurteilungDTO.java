// Stand-in for the data service's DTO BeurteilungDTO (one assessment of a student, with its sub-assessments): only what the edit service uses.
package at.letto.data.dto.beurteilung;

import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Carries one student assessment. mark(schema) collects the names of the sub entries marked with !
 * for its Beurteilungsart. After resetting both flags, mark(map) checks each sub whose fragetext
 * matches one of those names once a trailing "(...)" is removed: no grade or under 50% sets
 * fehlendeUnterbeurteilung, and a grade starting with * sets forced.
 */
@Data
@NoArgsConstructor
public class BeurteilungDTO {
    private int id;
    private int idParent;
    private int idUser;
    private int idLk;
    private int idKlassenbeurteilung;
    private int idBeurteilungsart;
    @JsonProperty
    private String beurteilungsart;
    private String bezeichnerBeurteilungsart;
    private Date datum;
    private String note;
    private Double prozent;
    private String input;
    private double gewicht;
    private String fragetext;
    private int idActivity;
    private String activityName;
    private String fremdLehrer;
    private int idFremdLehrer;
    private boolean fehlendeUnterbeurteilung;
    private boolean forced;
    private boolean dateOK;
    private List<BeurteilungDTO> subBeurteilungen = new Vector<>();
    private List<KompetenzBeurteilungsDTO> kompetenzen = new Vector<>();

    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private BeurteilungDTO parent;

    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private KlassenBeurteilungDTO klassenbeurteilung;

    public void setBeurteilungsart(String beurteilungsart) {
        this.beurteilungsart = beurteilungsart;
    }

    @JsonIgnore
    public void setBeurteilungsart(BeurteilungsartDTO ba) {
        this.beurteilungsart = ba == null ? null : ba.getName();
        this.idBeurteilungsart = ba == null ? 0 : ba.getId();
    }

    /** markiert fehlende oder erzwungene Pflicht-Unterbeurteilungen nach dem Schema */
    public void mark(BeurteilungsconfigDTO schema) {
        Map<String, List<String>> pflicht = new HashMap<>();
        BeurteilungsartDTO ba = schema.getBeurteilungsart(this);
        if (ba != null && ba.getSubBeurteilungen() != null && beurteilungsart != null) {
            pflicht.put(beurteilungsart, Stream.of(ba.getSubBeurteilungen().replaceAll(";", ",").split(","))
                    .filter(s -> s.contains("!"))
                    .map(s -> new SubBeurteilung(s).getName())
                    .collect(Collectors.toList()));
        }
        mark(pflicht);
    }

    /**
     * markiert fehlende oder erzwungene Pflicht-Unterbeurteilungen: pflichtSubs enthält je
     * Beurteilungsart die Namen der Pflicht-Unterbeurteilungen
     */
    public void mark(Map<String, List<String>> pflichtSubs) {
        fehlendeUnterbeurteilung = false;
        forced = false;
        List<String> pflicht = beurteilungsart == null ? null : pflichtSubs.get(beurteilungsart);
        if (pflicht == null) return;
        for (BeurteilungDTO sub : subBeurteilungen) {
            String name = sub.getFragetext() == null ? "" : sub.getFragetext().replaceAll("\\s*\\([^)]*\\)\\s*$", "").trim();
            if (pflicht.stream().noneMatch(p -> p.trim().equals(name))) continue;
            if (sub.getNote() == null || sub.getNote().isEmpty()) fehlendeUnterbeurteilung = true;
            else if (sub.getNote().startsWith("*")) forced = true;
            else if (sub.getProzent() == null || sub.getProzent() < 50.0) fehlendeUnterbeurteilung = true;
        }
    }
}
