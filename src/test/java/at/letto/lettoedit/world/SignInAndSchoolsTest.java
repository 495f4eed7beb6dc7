/*
 * Tests sign-in through the open login endpoints and the open school lists. signIn first requests
 * a login token for url, user, school and password, then exchanges it for a JWT, where the user
 * and school of the second call may differ from the first. loginTokenChecks uses that difference,
 * and an unknown server url, to expect an empty reply. The school tests read the setup list, the
 * list of all schools and the school image, including its error key.
 */
package at.letto.lettoedit.world;

import at.letto.lettoedit.EditTestBase;
import at.letto.security.LettoToken;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Sign-in by login token and the school lists. */
class SignInAndSchoolsTest extends EditTestBase {

    /**
     * The image url expected for the demo school in the setup list and from schul_image.
     */
    static final String IMAGE = "http://localhost:8096/images/demo-schule.png";
    /**
     * The same url and uuid are used in both calls of signIn, so only the user and school can
     * differ between them.
     */
    static final String URL = "https://localhost", UUID = "3f1c2a9e-7b4d-4e8a-9c61-0d2f5e8b7a14";

    /** the JWT that login_with_token gives for a login token made of url/user/school/password */
    String signIn(String user, String school, String pwd, String asUser, String asSchool) throws Exception {
        // The first call turns url, user, school and password into a login token.
        String token = open("/edit/open/login_token",
                Map.of("url", URL, "username", user, "school", school, "pwd", pwd, "uuid", UUID));
        // The second call exchanges the token for a JWT, naming the user and school given as
        // asUser and asSchool.
        return open("/edit/open/login_with_token",
                Map.of("token", token, "uuid", UUID, "url", URL, "username", asUser, "school", asSchool));
    }

    /**
     * Posts the body as JSON without any credentials and returns the raw reply body.
     */
    String open(String path, Object body) throws Exception {
        return mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(body)))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void signInByLoginToken() throws Exception {
        // The returned JWT, read with the shared secret, names the teacher with user id 2 and the
        // single role "teacher".
        String jwt = signIn("huber", "demo", "huber-pw", "huber", "demo");
        LettoToken t = new LettoToken(jwt, secret);
        assertEquals("huber", t.getUsername());
        assertEquals(2, t.getIdUser());
        assertEquals(List.of("teacher"), t.getRoles());
        // a call made with it: huber's own language setting
        assertEquals("en", data("/edit/api/teacher/config/load_conf_user", jwt, "language").get("text").asText());
    }

    @Test
    void loginTokenChecks() throws Exception {
        // A token asked for one user but exchanged for another user, or for another school, gives
        // an empty reply.
        assertEquals("", signIn("huber", "demo", "huber-pw", "mayer", "demo"));
        assertEquals("", signIn("huber", "demo", "huber-pw", "huber", "other"));
        // a server that is not in the school list is not asked
        String token = open("/edit/open/login_token",
                Map.of("url", "https://elsewhere.example", "username", "huber", "school", "demo", "pwd", "huber-pw", "uuid", UUID));
        // A token whose url is not a server of the school list is refused with an empty reply.
        assertEquals("", open("/edit/open/login_with_token",
                Map.of("token", token, "uuid", UUID, "url", "https://elsewhere.example", "username", "huber", "school", "demo")));
    }

    @Test
    void schools() throws Exception {
        // loadSchulen is a GET and lists only the demo school.
        JsonNode setup = mapper.readTree(mvc.perform(get("/edit/open/loadSchulen")).andReturn().getResponse().getContentAsString());
        assertEquals(List.of("demo"), setup.findValuesAsText("shortname"));
        // the 23 servers cannot be reached here: the two static local schools remain
        JsonNode all = mapper.readTree(mvc.perform(get("/edit/open/schoolsAll")).andReturn().getResponse().getContentAsString());
        assertEquals(List.of("htlstp", "tgm"), all.get("data").findValuesAsText("shortName"));

        // setup_schulen is posted with an empty map; its first school carries the image url and
        // the path of its advertising page.
        JsonNode schule = mapper.readTree(open("/edit/open/setup_schulen", Map.of())).get("data").get(0);
        assertEquals(IMAGE, schule.get("image").asText());
        assertEquals("public/werbung_demo.html", schule.get("werbung").asText());

        assertEquals(IMAGE, mapper.readTree(open("/edit/open/schul_image", Map.of("id", 1, "shortname", "demo"))).get("data").asText());
        // An unknown school id and short name give the message key err.dataserviceNotFound instead
        // of an image.
        assertEquals("err.dataserviceNotFound",
                mapper.readTree(open("/edit/open/schul_image", Map.of("id", 9, "shortname", "other"))).get("msg").asText());
    }
}
