// Stand-in for the setup service's client interface: only the call the edit service makes.
package at.letto.setup.restclient;

import at.letto.setup.dto.ServiceSchuleDto;

import java.util.List;

public interface SetupService {

    List<ServiceSchuleDto> getSchulen();
}
