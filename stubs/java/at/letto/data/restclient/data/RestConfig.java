// Stand-in for the data service's settings REST part: only the calls the edit service makes.
package at.letto.data.restclient.data;

import at.letto.data.dto.config.GlobalConfigDto;
import at.letto.data.dto.config.UserConfigDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.tools.rest.DtoAndMsg;

import java.util.List;

public class RestConfig {

    private final RestLettoDataService parent;

    public RestConfig(RestLettoDataService parent) {
        this.parent = parent;
    }

    public DtoAndMsg<List<GlobalConfigDto>> loadAllGlobalConf() {
        throw new UnsupportedOperationException("stand-in not filled yet: RestConfig.loadAllGlobalConf");
    }

    public DtoAndMsg<List<UserConfigDto>> loadAllUserConf() {
        throw new UnsupportedOperationException("stand-in not filled yet: RestConfig.loadAllUserConf");
    }

    public DtoAndMsg<GlobalConfigDto> getGlobalConf(String name) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestConfig.getGlobalConf");
    }

    public DtoAndMsg<UserConfigDto> get(String name, int idUser) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestConfig.get");
    }

    public DtoAndMsg<String> setGlobal(GlobalConfigDto c) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestConfig.setGlobal");
    }

    public DtoAndMsg<String> set(UserConfigDto c) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestConfig.set");
    }

    public DtoAndMsg<String> deleteGlobalConf(String name) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestConfig.deleteGlobalConf");
    }

    public DtoAndMsg<String> deleteUserConf(String name, int idUser) {
        throw new UnsupportedOperationException("stand-in not filled yet: RestConfig.deleteUserConf");
    }
}
