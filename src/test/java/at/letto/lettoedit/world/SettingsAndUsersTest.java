/*
 * Checks the configuration endpoints for user settings, global settings and the combined edit
 * settings of a user, then password and profile changes and the user lookup, each through calls
 * made with the token of a different demo user. The tests expect a user setting to hide the global
 * setting of the same name and the global one to return once the user setting is deleted. Failures
 * are read through error() as message keys, such as the one returned by deleting a setting a
 * second time. The login helper runs the two open login calls in a row and yields the raw reply, a
 * JWT on success or an empty string.
 */
package at.letto.lettoedit.world;

import at.letto.edit.dto.conf.AbosDto;
import at.letto.lettoedit.EditTestBase;
import at.letto.security.LettoToken;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** User and global settings, the user's edit settings, users. */
class SettingsAndUsersTest extends EditTestBase {

    /**
     * Shared path prefix of the teacher configuration endpoints; the student endpoints are written
     * out in full.
     */
    static final String CONF = "/edit/api/teacher/config/";

    @Test
    void userSettings() throws Exception {
        // a user setting overrides the global one of the same name
        assertEquals("en", data(CONF + "load_conf_user", teacher(), "language").get("text").asText());
        // The teacher has its own "language" setting, while the admin gets "de" from the global
        // setting.
        assertEquals("de", data(CONF + "load_conf_user", admin(), "language").get("text").asText());

        // A second teacher saves its own "exportFormat"; the name, text and typ are sent as a map.
        data(CONF + "save_conf_user", teacher2(), Map.of("name", "exportFormat", "text", "tex", "typ", "string"));
        assertEquals("tex", data(CONF + "load_conf_user", teacher2(), "exportFormat").get("text").asText());
        // Read through the student path, load_conf_users returns one entry for "exportFormat",
        // which belongs to user 3, the one just saved.
        JsonNode all = data("/edit/api/student/config/load_conf_users", student(), "exportFormat");
        assertEquals(1, all.size());
        assertEquals(3, all.get(0).get("idUser").asInt());

        // a deleted user setting falls back to the global one
        data(CONF + "del_conf_user", teacher2(), "exportFormat");
        // Once the user setting is gone, the global value "pdf" is returned.
        assertEquals("pdf", data(CONF + "load_conf_user", teacher2(), "exportFormat").get("text").asText());
        // Deleting the same setting again fails with the key noUserConfigFound.
        assertEquals("noUserConfigFound", error(CONF + "del_conf_user", teacher2(), "exportFormat"));
    }

    @Test
    void globalSettings() throws Exception {
        data(CONF + "save_conf_glob", teacher(), Map.of("name", "testBereiche", "text", "Theorie,Praxis,Labor", "typ", "string"));
        JsonNode g = data("/edit/api/student/config/load_conf_glob", student(), "testBereiche");
        assertEquals("Theorie,Praxis,Labor", g.get("text").asText());
        assertEquals(5, g.get("id").asInt());

        data(CONF + "save_conf_glob", teacher(), Map.of("name", "pruefungsRaum", "text", "EDV1", "typ", "string"));
        assertEquals("EDV1", data("/edit/api/student/config/load_conf_glob", student(), "pruefungsRaum").get("text").asText());
        data(CONF + "del_conf_glob", teacher(), "pruefungsRaum");
        // After the global setting is deleted, loading it gives a JSON null, not an error.
        assertTrue(data("/edit/api/student/config/load_conf_glob", student(), "pruefungsRaum").isNull());
        // A second deletion of the global setting fails with noSchoolAndConfigKey.
        assertEquals("noSchoolAndConfigKey", error(CONF + "del_conf_glob", teacher(), "pruefungsRaum"));
    }

    @Test
    void lettoConfUser() throws Exception {
        // The edit settings are loaded with an empty body; the reply bundles design, language,
        // question flags, document start and abos.
        JsonNode conf = data(CONF + "load_letto_conf_user", teacher(), "");
        assertTrue(conf.get("darkDesign").asBoolean());
        assertEquals("en", conf.get("lang").asText());
        assertEquals(1, conf.get("questChangeTestSolved").asInt());
        assertEquals("\\begin{document}", conf.get("docStartParameter").asText());
        // abos is stored as a JSON string inside the settings, so it has to be parsed a second
        // time into AbosDto.
        AbosDto abos = mapper.readValue(conf.get("abos").asText(), AbosDto.class);
        assertTrue(abos.isChangeAbosPossible());
        assertEquals("Mathematik,Physik", abos.getAllCatgories());
        assertEquals("huber,mayer", abos.getAllUsers());

        // The changed abos are written back as a string, together with new tokenInfos and
        // docStartParameter, and the whole settings object is saved at once.
        abos.setUseAbosUsers(true);
        abos.setAboUsers("mayer");
        ((ObjectNode) conf).put("abos", mapper.writeValueAsString(abos)).put("tokenInfos", "vorname,nachname")
                .put("docStartParameter", "\\begin{document}\\sffamily");
        data(CONF + "save_letto_conf_user", teacher(), conf);
        conf = data(CONF + "load_letto_conf_user", teacher(), "");
        assertEquals("vorname,nachname", conf.get("tokenInfos").asText());
        assertEquals("\\begin{document}\\sffamily", conf.get("docStartParameter").asText());
        // Fields not changed, like lang, keep their values after the save.
        assertEquals("en", conf.get("lang").asText());
        abos = mapper.readValue(conf.get("abos").asText(), AbosDto.class);
        assertEquals("mayer", abos.getAboUsers());
        // Changing the chosen abo users leaves the list of all users unchanged.
        assertEquals("huber,mayer", abos.getAllUsers());
        // other users keep the global abos
        assertFalse(mapper.readValue(data(CONF + "load_letto_conf_user", teacher2(), "").get("abos").asText(), AbosDto.class).isUseAbosUsers());
    }

    @Test
    void users() throws Exception {
        // A student sets the password of user 5; afterwards the new password signs in and the old
        // one gives an empty reply.
        data("/edit/api/student/config/change_user_pwd", student2(), Map.of("idUser", "5", "pwd", "neu-pw"));
        assertEquals("gruber", new LettoToken(login("gruber", "neu-pw"), secret).getUsername());
        assertEquals("", login("gruber", "gruber-pw"));

        // A student changes the name and email of user 4; reading it back by the user name shows
        // the new surname.
        data("/edit/api/student/conf_change_user", student(),
                Map.of("id", 4, "vorname", "Lisa", "nachname", "Berger-Huber", "email", "lisa.berger@demo-schule.example"));
        JsonNode u = data("/edit/api/student/user/user_by_name", student(), "berger");
        assertEquals("Berger-Huber", u.get("nachname").asText());
        assertEquals(List.of("student"), mapper.convertValue(u.get("roles"), List.class));
        // The user returned by the lookup has no password field, and its roles list holds only
        // "student".
        assertFalse(u.has("password"));
        assertEquals("err.user.notFound", error("/edit/api/student/user/user_by_name", student(), "niemand"));
    }

    /**
     * Gets a login token with a fixed uuid, then exchanges it with the same uuid, url, user and
     * school; the second reply body is returned as it is, empty when the sign-in is refused.
     */
    String login(String user, String pwd) throws Exception {
        String uuid = "5b0e6c1d-2f3a-4d8e-b7c9-1a2b3c4d5e6f";
        String token = mvc.perform(post("/edit/open/login_token").contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(
                Map.of("url", "https://localhost", "username", user, "school", "demo", "pwd", pwd, "uuid", uuid))))
                .andReturn().getResponse().getContentAsString();
        return mvc.perform(post("/edit/open/login_with_token").contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(
                Map.of("token", token, "uuid", uuid, "url", "https://localhost", "username", user, "school", "demo"))))
                .andReturn().getResponse().getContentAsString();
    }
}
