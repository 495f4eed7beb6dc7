// Stand-in for the setup service's REST client: the list of schools, read from the file its URI names (user and password go unused).
package at.letto.setup.restclient;

import at.letto.setup.dto.ServiceSchuleDto;

import at.letto.tools.rest.MsgException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;

public class RestSetupService implements SetupService {

    private static final ObjectMapper mapper = new ObjectMapper();

    private final String uri;

    public RestSetupService(String uri, String user, String password) {
        this.uri = uri;
    }

    @Override
    public List<ServiceSchuleDto> getSchulen() {
        try {
            return mapper.readValue(new File(uri), new TypeReference<List<ServiceSchuleDto>>() {});
        } catch (Exception e) {
            throw new MsgException("err.setupServiceNotFound");
        }
    }
}
