// Stand-in for the data service's DTO BeurteilungsartDTO: a kind of assessment with its grading scale; only what the edit service uses.
package at.letto.data.dto.beuteilungsschema;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
public class BeurteilungsartDTO {
    private int id;
    private String name;
    private String bezeichner;
    /** Unterbeurteilungen, durch Komma getrennt, z.B. "Theorie 1!, Praxis 2" */
    private String subBeurteilungen;
    private String beurtGruppe;
    private BeurteilungsartTyp beurteilungsart;
    /** Notenskala: jede Stufe gilt ab ihrem Prozentwert */
    private List<BewertungDTO> bewertungen = new Vector<>();

    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private BeurteilungsconfigDTO beurteilungsConfig;

    /** Eingabe einer Note: "2", "+2", "2-", "2 - 3" */
    private static final Pattern inpNote = Pattern.compile("^(\\+)?\\s*([^\\s+\\-]+)(\\s*-\\s*([^\\s+\\-]+)?)?$");

    /** Stufe der Skala, in die der Prozentwert fällt, null wenn keine passt */
    public BewertungDTO getBewertung(double proz) {
        BewertungDTO erg = null;
        for (BewertungDTO b : bewertungen) {
            if (b.getAbProzent() <= proz && (erg == null || b.getAbProzent() > erg.getAbProzent())) erg = b;
        }
        return erg;
    }

    /** Symbol der Note zum Prozentwert, "" wenn keine Stufe passt */
    public String getSymbol(double proz) {
        BewertungDTO b = getBewertung(proz);
        return b == null ? "" : b.getSymbol();
    }

    public NoteAndSymbol getNoteAndSymbol(double proz) {
        BewertungDTO b = getBewertung(proz);
        return b == null ? new NoteAndSymbol("", "") : new NoteAndSymbol(b.getNote(), b.getSymbol());
    }

    /** Prozentwert zu einer Noteneingabe, null wenn die Eingabe keine Note der Skala ist */
    public Double getProz(String inp) {
        if (inp == null || inp.trim().isEmpty()) return null;
        String s = inp.trim();
        BewertungDTO b = findSymbol(s);
        if (b != null) return mitte(b);
        Matcher m = inpNote.matcher(s);
        if (!m.matches()) return null;
        b = findSymbol(m.group(2));
        if (b == null) return null;
        double von = b.getAbProzent();
        double bis = obergrenze(b);
        if (m.group(4) != null) {
            BewertungDTO b2 = findSymbol(m.group(4));
            if (b2 == null) return null;
            return (mitte(b) + mitte(b2)) / 2;
        }
        if (m.group(3) != null) return von + (bis - von) / 4;
        if (m.group(1) != null) return von + (bis - von) * 3 / 4;
        return mitte(b);
    }

    private BewertungDTO findSymbol(String symbol) {
        for (BewertungDTO b : bewertungen) {
            if (b.getSymbol() != null && b.getSymbol().trim().equals(symbol)) return b;
        }
        return null;
    }

    private double obergrenze(BewertungDTO b) {
        double bis = 100.0;
        for (BewertungDTO x : bewertungen) {
            if (x.getAbProzent() > b.getAbProzent() && x.getAbProzent() < bis) bis = x.getAbProzent();
        }
        return bis;
    }

    private double mitte(BewertungDTO b) {
        return (b.getAbProzent() + obergrenze(b)) / 2;
    }
}
