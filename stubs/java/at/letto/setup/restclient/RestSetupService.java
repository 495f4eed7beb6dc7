// Stand-in for the setup service's REST client: the list of schools.
package at.letto.setup.restclient;

import at.letto.setup.dto.ServiceSchuleDto;

import java.util.List;

public class RestSetupService implements SetupService {

    private final String uri;
    private final String user;
    private final String password;

    public RestSetupService(String uri, String user, String password) {
        this.uri = uri;
        this.user = user;
        this.password = password;
    }

    @Override
    public List<ServiceSchuleDto> getSchulen() {
        throw new UnsupportedOperationException("stand-in not filled yet: RestSetupService.getSchulen");
    }
}
