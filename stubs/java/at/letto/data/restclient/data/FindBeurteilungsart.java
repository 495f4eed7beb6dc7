// Stand-in for the data service client's helper FindBeurteilungsart: finds the assessment kind of an assessment in a schema.
package at.letto.data.restclient.data;

import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;

public class FindBeurteilungsart {

    public static BeurteilungsartDTO get(BeurteilungsconfigDTO conf, BeurteilungDTO b) {
        if (conf == null || b == null) return null;
        if (b.getIdBeurteilungsart() > 0) {
            for (BeurteilungsartDTO ba : conf.getBeurteilungsarten())
                if (ba.getId() == b.getIdBeurteilungsart()) return ba;
        }
        return conf.getBeurteilungsart(b);
    }
}
