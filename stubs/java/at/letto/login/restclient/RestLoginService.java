// Stand-in for the login service's REST client: signs in a user of a school and returns the JWT.
package at.letto.login.restclient;

public class RestLoginService {

    private final String url;

    public RestLoginService(String url) {
        this.url = url;
    }

    public String jwtLogin(String user, String password, String school) {
        throw new UnsupportedOperationException("login stand-in not filled yet");
    }
}
