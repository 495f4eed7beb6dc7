/*
 * REST endpoints for reading and writing user and global configuration, changing a user's password
 * or data, and loading a school image. Each handler except the school image one takes the
 * LettoToken from the Spring Security context. It passes the request body with that token through
 * ResponseToolsObject to the ConfigService method named in the call. Paths are grouped under
 * /edit/api/teacher, /edit/api/student and /edit/open; the handler under /edit/open never reads
 * the token.
 */
package at.letto.lettoedit.controller;

import at.letto.data.dto.config.GlobalConfigDto;
import at.letto.data.dto.config.UserConfigDto;
import at.letto.data.dto.user.UserDto;
import at.letto.edit.dto.conf.UserLettoConfigDto;
import at.letto.lettoedit.service.config.ConfigService;
import at.letto.security.LettoToken;
import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseToolsObject;

import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class ConfigController {

    @Autowired
    private ConfigService configService;

    /**
     * Shared response helper named with the service and controller strings.
     */
    private ResponseToolsObject r = new ResponseToolsObject("Letto-(Edit)-Service", "ConfigController");

    // --------------------------------------------------------------------
    //
    //   CONFIG SAVE / LOAD
    //
    // --------------------------------------------------------------------

    @PostMapping(value = "/edit/api/teacher/config/load_conf_user")
    public ResponseEntity<DtoAndMsg<UserConfigDto>> loadConf(@RequestBody String key) {
        // The request body is taken as text and used as the configuration key.
        return r.<ConfigService, String, LettoToken, UserConfigDto>
                getResponse(ConfigService::get, configService, key, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/config/load_letto_conf_user")
    public ResponseEntity<DtoAndMsg<UserLettoConfigDto>> loadUserConf() {
        // No body; the settings to load are chosen by the token alone.
        return r.<ConfigService, LettoToken, UserLettoConfigDto>
                getResponse(ConfigService::loadUserConf, configService, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/config/save_letto_conf_user")
    public ResponseEntity<DtoAndMsg<String>> saveUserConf(@RequestBody UserLettoConfigDto conf) {
        return r.<ConfigService, UserLettoConfigDto, LettoToken, String>
                getErrResponse(ConfigService::saveUserConf, configService, conf, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/config/del_conf_user")
    public ResponseEntity<DtoAndMsg<String>> deleteUserConf(@RequestBody String key) {
        // The key comes in as the raw request body, as in load_conf_user.
        return r.<ConfigService, String, LettoToken, String>
                getErrResponse(ConfigService::deleteUserConf, configService, key, loadToken());
    }

    @PostMapping(value = "/edit/api/student/config/change_user_pwd")
    public ResponseEntity<DtoAndMsg<String>> changeUserPwd(@RequestBody HashMap<String,String> dto) {
        // Password values travel as a plain map; which keys are needed is decided by
        // changeUserPwd.
        return r.<ConfigService, HashMap<String,String>, LettoToken, String>
                getErrResponse(ConfigService::changeUserPwd, configService, dto, loadToken());
    }

    @PostMapping(value = "/edit/api/student/conf_change_user")
    public ResponseEntity<DtoAndMsg<String>> changeUser(@RequestBody UserDto dto) {
        return r.<ConfigService, UserDto, LettoToken, String>
                getErrResponse(ConfigService::changeUser, configService, dto, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/config/save_conf_user")
    public ResponseEntity<DtoAndMsg<String>> saveConf(@RequestBody UserConfigDto c) {
        // Stores the given UserConfigDto for the token's user through ConfigService.set.
        return r.<ConfigService, UserConfigDto, LettoToken, String>
                getErrResponse(ConfigService::set, configService, c, loadToken());
    }

    @PostMapping(value = "/edit/api/student/config/load_conf_users")
    public ResponseEntity<DtoAndMsg<List<UserConfigDto>>> loadUserConfigs(@RequestBody String key) {
        // Returns a list of UserConfigDto for one key, where load_conf_user returns a single one.
        return r.<ConfigService, String, LettoToken, List<UserConfigDto>>
                getResponse(ConfigService::loadUserConfigs, configService, key, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/config/save_conf_glob")
    public ResponseEntity<DtoAndMsg<String>> saveGlobal(@RequestBody GlobalConfigDto c) {
        return r.<ConfigService, GlobalConfigDto, LettoToken, String>
                getErrResponse(ConfigService::setGlobal, configService, c, loadToken());
    }

    @PostMapping(value = "/edit/api/student/config/load_conf_glob")
    public ResponseEntity<DtoAndMsg<GlobalConfigDto>> loadGlobal(@RequestBody String key) {
        // Goes through getErrResponse, unlike the other loading handlers in this controller.
        return r.<ConfigService, String, LettoToken, GlobalConfigDto>
                getErrResponse(ConfigService::getGlobalConf, configService, key, loadToken());
    }

    @PostMapping(value = "/edit/open/schul_image")
    public ResponseEntity<DtoAndMsg<String>> loadSchulImage(@RequestBody ServiceSchuleDto school) {
        // Does not call loadToken, so it works without an authentication in the security context;
        // only the school DTO is passed.
        return r.<ConfigService, ServiceSchuleDto, String>
                getResponse(ConfigService::loadSchulImage, configService, school);
    }

    @PostMapping(value = "/edit/api/teacher/config/del_conf_glob")
    public ResponseEntity<DtoAndMsg<String>> deleteGlobalConfig(@RequestBody String key) {
        // Key arrives as the raw request body, matching load_conf_glob.
        return r.<ConfigService, String, LettoToken, String>
                getErrResponse(ConfigService::deleteGlobalConf, configService, key, loadToken());
    }

    // --------------------------------------------------------------------
    //
    //   INTERNE HILFSFUNKTIONEN
    //
    // --------------------------------------------------------------------

    private LettoToken loadToken() {
        // Requires an authenticated request whose details object is a LettoToken, otherwise the
        // cast throws ClassCastException.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return (LettoToken)authentication.getDetails();
    }

}
