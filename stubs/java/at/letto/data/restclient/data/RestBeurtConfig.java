// Stand-in for the data service's assessment-schema REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.data.restclient.SchoolWorld;
import at.letto.tools.rest.DtoAndMsg;

public class RestBeurtConfig {

    private final RestLettoDataService parent;

    public RestBeurtConfig(RestLettoDataService parent) {
        this.parent = parent;
    }

    /** the school's schema: the first of the table */
    public DtoAndMsg<BeurteilungsconfigDTO> loadDefaultSchema() {
        return SchoolWorld.ok(parent.world().beurteilungsschemata.stream().findFirst().map(SchoolWorld::copy).orElse(null));
    }

    /** every LK of the school is assessed by the school's schema */
    public DtoAndMsg<BeurteilungsconfigDTO> loadSchemaByLehrerKlasse(int idLk) {
        return loadDefaultSchema();
    }

    public DtoAndMsg<BeurteilungsconfigDTO> findSchemaForBeurteilungsart(String bezeichner) {
        return SchoolWorld.ok(parent.world().beurteilungsschemata.stream()
                .filter(s -> s.getBeurteilungsarten().stream().anyMatch(ba -> fits(ba, bezeichner)))
                .findFirst().map(SchoolWorld::copy).orElse(null));
    }

    public DtoAndMsg<BeurteilungsartDTO> loadBeurteilungsartByBezeichner(String bezeichner) {
        return SchoolWorld.ok(parent.world().beurteilungsschemata.stream()
                .flatMap(s -> s.getBeurteilungsarten().stream())
                .filter(ba -> fits(ba, bezeichner))
                .findFirst().map(SchoolWorld::copy).orElse(null));
    }

    public DtoAndMsg<BeurteilungsartDTO> loadGlobalBeurteilungsart(String bezeichner) {
        return loadBeurteilungsartByBezeichner(bezeichner);
    }

    /** a Beurteilungsart is found by its Bezeichner or its name */
    private static boolean fits(BeurteilungsartDTO ba, String bezeichner) {
        return bezeichner != null && (bezeichner.equals(ba.getBezeichner()) || bezeichner.equals(ba.getName()));
    }
}
