// Stand-in for the data service's DTO BeurteilungsconfigDTO: an assessment schema with its Beurteilungsarten; only what the edit service uses.
package at.letto.data.dto.beuteilungsschema;

import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beurteilung.KlassenBeurteilungDTO;
import at.letto.globalinterfaces.IdEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
public class BeurteilungsconfigDTO implements IdEntity {
    private int id;
    private boolean calcNote;
    private boolean summeLehrer;
    private boolean gruppierung;
    private List<BeurteilungsartDTO> beurteilungsarten = new Vector<>();

    /** Beurteilungsarten nach ihrem Namen */
    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private Map<String, BeurteilungsartDTO> beurteilungsartHash;

    public Map<String, BeurteilungsartDTO> getBeurteilungsartHash() {
        if (beurteilungsartHash == null) {
            Map<String, BeurteilungsartDTO> hash = new LinkedHashMap<>();
            for (BeurteilungsartDTO ba : beurteilungsarten) {
                ba.setBeurteilungsConfig(this);
                hash.putIfAbsent(ba.getName(), ba);
            }
            beurteilungsartHash = hash;
        }
        return beurteilungsartHash;
    }

    /**
     * Sucht die Beurteilungsart nach ihrem Namen, sonst nach dem Bezeichner;
     * mit auchBezeichner darf auch der Name ein Bezeichner sein.
     */
    public BeurteilungsartDTO getBeurteilungsart(String name, String bezeichner, boolean auchBezeichner) {
        Map<String, BeurteilungsartDTO> hash = getBeurteilungsartHash();
        BeurteilungsartDTO ba = name == null ? null : hash.get(name);
        if (ba != null) return ba;
        for (BeurteilungsartDTO x : beurteilungsarten) {
            if (bezeichner != null && !bezeichner.isEmpty() && bezeichner.equals(x.getBezeichner())) return x;
            if (auchBezeichner && name != null && name.equals(x.getBezeichner())) return x;
        }
        return null;
    }

    public BeurteilungsartDTO getBeurteilungsart(BeurteilungDTO b) {
        return getBeurteilungsart(b.getBeurteilungsart(), b.getBezeichnerBeurteilungsart(), true);
    }

    public BeurteilungsartDTO getBeurteilungsart(KlassenBeurteilungDTO kb) {
        return getBeurteilungsart(kb.getBeurteilungsart(), kb.getBezeichnerBeurteilungsart(), true);
    }
}
