// Stand-in for the data service's assessment-schema REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.tools.rest.DtoAndMsg;

public class RestBeurtConfig {

    private final RestLettoDataService parent;

    public RestBeurtConfig(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<BeurteilungsconfigDTO> loadDefaultSchema() {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurtConfig.loadDefaultSchema");
    }

    public DtoAndMsg<BeurteilungsconfigDTO> loadSchemaByLehrerKlasse(int idLk) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurtConfig.loadSchemaByLehrerKlasse");
    }

    public DtoAndMsg<BeurteilungsconfigDTO> findSchemaForBeurteilungsart(String bezeichner) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurtConfig.findSchemaForBeurteilungsart");
    }

    public DtoAndMsg<BeurteilungsartDTO> loadBeurteilungsartByBezeichner(String bezeichner) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurtConfig.loadBeurteilungsartByBezeichner");
    }

    public DtoAndMsg<BeurteilungsartDTO> loadGlobalBeurteilungsart(String bezeichner) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestBeurtConfig.loadGlobalBeurteilungsart");
    }
}
