// Stand-in for the lehrplan service's REST client: competences (themes) by id, read from its seed file.
package at.letto.lehrplan.restclient;

import at.letto.lehrplan.dto.kompetenz.KompetenzenDto;
import at.letto.tools.JSON;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class RestLehrplanService {

    private final String uri;

    private KompetenzenDto alle;

    public RestLehrplanService(String uri) {
        this.uri = uri;
    }

    /** the themes with these ids */
    public KompetenzenDto loadKompetenzen(List<Integer> ids) {
        if (alle == null) {
            try {
                alle = JSON.jsonToObj(Files.readString(Path.of(uri)), KompetenzenDto.class);
            } catch (Exception e) {
                throw new RuntimeException("lehrplan not readable: " + uri, e);
            }
        }
        KompetenzenDto ret = new KompetenzenDto();
        ret.setThemen(alle.getThemen().stream().filter(t -> ids.contains(t.getId())).toList());
        return ret;
    }
}
