// Stand-in for the lehrplan service's REST client: competences (themes) by id.
package at.letto.lehrplan.restclient;

import at.letto.lehrplan.dto.kompetenz.KompetenzenDto;

import java.util.List;

public class RestLehrplanService {

    private final String uri;

    public RestLehrplanService(String uri) {
        this.uri = uri;
    }

    public KompetenzenDto loadKompetenzen(List<Integer> ids) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestLehrplanService.loadKompetenzen");
    }
}
