// Stand-in for the data service's DTO KlassenBeurteilungDTO (an assessment column of a class): only what the edit service uses.
package at.letto.data.dto.beurteilung;

import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Describes one assessment column; setting it from a BeurteilungsartDTO copies the name and id,
 * and null gives a null name and id 0.
 */
@Data
@NoArgsConstructor
public class KlassenBeurteilungDTO {
    private int id;
    private int idParent;
    private int idLk;
    private int idBeurteilungsart;
    private int idFremdlehrer;
    private String name;
    @JsonProperty
    private String beurteilungsart;
    private String bezeichnerBeurteilungsart;
    private double gewichtung;
    private int idActivity;
    private String activityName;
    private int idKompetenz;
    private String kompetenzen;
    private int level;
    private List<BeurteilungDTO> beurteilungen = new Vector<>();
    private List<KlassenBeurteilungDTO> subKlassenbeurteilungen = new Vector<>();

    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private KlassenBeurteilungDTO parent;

    public void setBeurteilungsart(String beurteilungsart) {
        this.beurteilungsart = beurteilungsart;
    }

    @JsonIgnore
    public void setBeurteilungsart(BeurteilungsartDTO ba) {
        this.beurteilungsart = ba == null ? null : ba.getName();
        this.idBeurteilungsart = ba == null ? 0 : ba.getId();
    }
}
