// Stand-in for the login service's REST client: signs in a user of a school's world and returns the JWT.
// The URL is not called; the JWT secret and the setup list are handed over by the base configuration at start.
package at.letto.login.restclient;

import at.letto.data.dto.user.UserDto;
import at.letto.data.restclient.SchoolWorld;
import at.letto.security.LettoToken;
import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.setup.restclient.SetupService;
import at.letto.tools.rest.MsgException;

public class RestLoginService {

    private static String jwtSecret;
    private static SetupService setupService;

    public RestLoginService(String url) {
    }

    /** the settings this stand-in needs, handed over at the start of the service */
    public static void init(String jwtSecret, SetupService setupService) {
        RestLoginService.jwtSecret = jwtSecret;
        RestLoginService.setupService = setupService;
    }

    /** the JWT of the user when the password matches, else "" */
    public String jwtLogin(String user, String password, String school) {
        SchoolWorld world = world(school);
        if (world == null) return "";
        UserDto u = world.users.stream().filter(x -> x.getName().equals(user)).findFirst().orElse(null);
        if (u == null || u.getPassword() == null || !u.getPassword().equals(password)) return "";
        return LettoToken.sign(jwtSecret, u.getName(), school, world.idSchule, u.getId(),
                u.getVorname(), u.getNachname(), "", u.getRoles());
    }

    /** the JWT secret handed over at start (the question stand-ins read tokens with it) */
    public static String jwtSecret() {
        return jwtSecret;
    }

    /** the school's world; read through the setup list when it is not loaded yet */
    public static SchoolWorld world(String school) {
        try {
            return SchoolWorld.of(school);
        } catch (MsgException e) {
            ServiceSchuleDto s = setupService.getSchulen().stream()
                    .filter(x -> x.getShortname().equals(school)).findFirst().orElse(null);
            return s == null ? null : SchoolWorld.load(school, s.getDataUri());
        }
    }
}
