// Stand-in for the data service's user REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.user.UserDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.data.restclient.SchoolWorld;
import at.letto.tools.rest.DtoAndMsg;

public class RestUsers {

    private final RestLettoDataService parent;

    public RestUsers(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<String> changePassword(int idUser, String pwd, boolean temp) {
        UserDto u = find(idUser);
        if (u == null) return SchoolWorld.err("err.user.notFound");
        u.setPassword(pwd);
        return SchoolWorld.ok("");
    }

    /** changes the user's personal data; username, roles and password stay */
    public DtoAndMsg<String> changeUser(UserDto u) {
        UserDto row = find(u.getId());
        if (row == null) return SchoolWorld.err("err.user.notFound");
        row.setVorname(u.getVorname());
        row.setNachname(u.getNachname());
        row.setEmail(u.getEmail());
        return SchoolWorld.ok("");
    }

    private UserDto find(int idUser) {
        return parent.world().users.stream().filter(u -> u.getId() == idUser).findFirst().orElse(null);
    }
}
