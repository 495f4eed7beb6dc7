// Stand-in for the data service's settings REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.config.GlobalConfigDto;
import at.letto.data.dto.config.UserConfigDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.data.restclient.SchoolWorld;
import at.letto.tools.rest.DtoAndMsg;

import java.util.List;

public class RestConfig {

    private final RestLettoDataService parent;

    public RestConfig(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<List<GlobalConfigDto>> loadAllGlobalConf() {
        return SchoolWorld.ok(SchoolWorld.copy(parent.world().globalConfig));
    }

    public DtoAndMsg<List<UserConfigDto>> loadAllUserConf() {
        return SchoolWorld.ok(SchoolWorld.copy(parent.world().userConfig));
    }

    public DtoAndMsg<GlobalConfigDto> getGlobalConf(String name) {
        GlobalConfigDto c = findGlobal(name);
        return c == null ? SchoolWorld.err("err.config.notFound") : SchoolWorld.ok(SchoolWorld.copy(c));
    }

    public DtoAndMsg<UserConfigDto> get(String name, int idUser) {
        UserConfigDto c = findUser(name, idUser);
        return c == null ? SchoolWorld.err("err.config.notFound") : SchoolWorld.ok(SchoolWorld.copy(c));
    }

    /** inserts the setting, or replaces the one of the same name */
    public DtoAndMsg<String> setGlobal(GlobalConfigDto c) {
        List<GlobalConfigDto> table = parent.world().globalConfig;
        GlobalConfigDto row = SchoolWorld.copy(c);
        row.setIdSchule(parent.world().idSchule);
        GlobalConfigDto old = findGlobal(c.getName());
        if (old != null) {
            row.setId(old.getId());
            table.set(table.indexOf(old), row);
        } else {
            row.setId(SchoolWorld.nextId(table, GlobalConfigDto::getId));
            table.add(row);
        }
        return SchoolWorld.ok("");
    }

    /** inserts the user's setting, or replaces the user's one of the same name */
    public DtoAndMsg<String> set(UserConfigDto c) {
        List<UserConfigDto> table = parent.world().userConfig;
        UserConfigDto old = findUser(c.getName(), c.getIdUser());
        if (old != null) table.set(table.indexOf(old), SchoolWorld.copy(c));
        else table.add(SchoolWorld.copy(c));
        return SchoolWorld.ok("");
    }

    public DtoAndMsg<String> deleteGlobalConf(String name) {
        GlobalConfigDto c = findGlobal(name);
        if (c == null) return SchoolWorld.err("err.config.notFound");
        parent.world().globalConfig.remove(c);
        return SchoolWorld.ok("");
    }

    public DtoAndMsg<String> deleteUserConf(String name, int idUser) {
        UserConfigDto c = findUser(name, idUser);
        if (c == null) return SchoolWorld.err("err.config.notFound");
        parent.world().userConfig.remove(c);
        return SchoolWorld.ok("");
    }

    private GlobalConfigDto findGlobal(String name) {
        return parent.world().globalConfig.stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
    }

    private UserConfigDto findUser(String name, int idUser) {
        return parent.world().userConfig.stream().filter(c -> c.getIdUser() == idUser && c.getName().equals(name))
                .findFirst().orElse(null);
    }
}
