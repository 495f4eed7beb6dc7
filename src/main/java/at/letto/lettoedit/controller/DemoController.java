/*
 * Serves open endpoints for pinging, listing schools and a two-step token login. getLoginToken
 * encrypts the user's url, name, school and password under a client-chosen uuid.
 * loginWithLoginToken later decrypts that token with the same uuid, checks it against the request
 * and the known schools, and signs in through the login service at that url. The school lists come
 * from the setup service of MicroServiceConfiguration and from AppService.
 */
package at.letto.lettoedit.controller;

import at.letto.edit.dto.SchoolInfoDto;
import at.letto.edit.dto.conf.LoginToken;
import at.letto.edit.dto.conf.LoginWithToken;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.AppService;
import at.letto.login.restclient.RestLoginService;
import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.tools.ENCRYPT;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseToolsObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class DemoController {

    private ResponseToolsObject r = new ResponseToolsObject("Letto-(Edit)-Service", "BeurteilungsController");

    @Autowired
    MicroServiceConfiguration mc;

    @Autowired
    AppService appService;

    @GetMapping("/edit/auth/gast/pingimageservice")
    public ResponseEntity<Boolean> pingimageservice() {
        // Always answers true, so a caller only learns that this service is reachable.
        return ResponseEntity.ok(true);
    }

    @PostMapping(path = {"/edit/open/login_token"})
    public ResponseEntity<String> getLoginToken(@RequestBody LoginToken info) {
        return ResponseEntity.ok(loadToken(info));
    }

    @PostMapping(path = {"/edit/open/login_with_token"})
    public ResponseEntity<String> loginWithLoginToken(@RequestBody LoginWithToken info) {
        return ResponseEntity.ok(loginWithToken(info));
    }

    @GetMapping(path = {"/edit/open/loadSchulen"})
    public ResponseEntity<List<ServiceSchuleDto>> loadSchools() {
        return ResponseEntity.ok(loadSchulen());
    }

    @GetMapping("/edit/open/schoolsAll")
    @CrossOrigin
    public ResponseEntity<DtoAndMsg<List<SchoolInfoDto>>> loadSchoolsAll() {
        // The school list from AppService is wrapped by the ResponseToolsObject into a DtoAndMsg
        // response.
        return r.getResponse(AppService::getSchools, appService);
    }

    private List<ServiceSchuleDto> loadSchulen() {
        return mc.getSetupService().getSchulen();
    }

    private String loadToken(LoginToken info) {
        // The four fields are joined with "---": a url "a", user "b", school "c" and password "d"
        // give "a---b---c---d", and loginWithToken splits on the same separator.
        String code = info.getUrl()+"---"+info.getUsername()+"---"+info.getSchool()+"---"+info.getPwd();
        try {
            // The uuid is the key, and the same uuid must be sent again to decrypt; any encryption
            // failure gives a null token.
            return ENCRYPT.encrypt(code, info.getUuid());
        } catch (Exception e) {
            return null;
        }
    }

    private String loginWithToken(LoginWithToken info) {
        try {
            String code = ENCRYPT.decrypt(info.getToken(), info.getUuid());
            String[] details = code.split("---");
            // The token must split into exactly url, username, school and password, and the first
            // three must equal the new request; any mismatch gives an empty string, while an
            // exception gives null.
            if (details.length != 4) return "";
            if (!details[0].equals(info.getUrl())) return "";
            if (!details[1].equals(info.getUsername())) return "";
            if (!details[2].equals(info.getSchool())) return "";
            // only a server of the school list is asked to sign the user in
            if (appService.getSchools().stream().noneMatch(s -> s.getUri().equals(info.getUrl()))) return "";
            String url = info.getUrl();
            // localhost urls are replaced by the internal address of the login service
            if (url.contains("localhost")) {
                url = "http://letto-login.nw-letto:8095";
            }
            RestLoginService loginService = new RestLoginService(url);
            // The password argument is taken from the decrypted token, while user name and school
            // come from the request.
            return loginService.jwtLogin(info.getUsername(), details[3], info.getSchool());
        } catch (Exception e) {
            return null;
        }
    }

}
