// Stand-in for the data service's SubBeurteilung: one entry of a Beurteilungsart's sub list, e.g. "Praxis 2!" is Praxis with factor 2.
package at.letto.data.dto.beurteilung;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

@Getter
public class SubBeurteilung {
    private static final Pattern definition = Pattern.compile("^(.*?)\\s*(\\d+(?:[.,]\\d+)?)?$");

    private String name;
    private double faktor = 1.0;

    public SubBeurteilung(String sub) {
        String s = sub == null ? "" : sub.replaceAll("[!\\*]", "").trim();
        Matcher m = definition.matcher(s);
        m.matches();
        name = m.group(1).trim();
        if (m.group(2) != null) faktor = Double.parseDouble(m.group(2).replace(',', '.'));
    }
}
