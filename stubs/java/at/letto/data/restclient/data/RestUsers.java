// Stand-in for the data service's user REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.user.UserDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.tools.rest.DtoAndMsg;

public class RestUsers {

    private final RestLettoDataService parent;

    public RestUsers(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<String> changePassword(int idUser, String pwd, boolean temp) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestUsers.changePassword");
    }

    public DtoAndMsg<String> changeUser(UserDto u) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestUsers.changeUser");
    }
}
