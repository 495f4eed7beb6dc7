package at.letto.lettoedit;

import at.letto.edit.restclient.LettoServerService;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.security.LettoToken;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Spring Boot test through the controllers with real JWTs of the seed world's users (school "demo").
 * Each test class gets its own context, which reads the seed world anew before its first test.
 */
@SpringBootTest
@AutoConfigureMockMvc
@DirtiesContext
public abstract class EditTestBase {

    @Autowired protected MockMvc mvc;
    @Autowired protected ObjectMapper mapper;
    @Value("${letto.jwt.secret}") protected String secret;
    @Autowired MicroServiceConfiguration mc;

    /** the stand-ins that find the world by school (question, login) see this context's world */
    @BeforeEach
    void loadWorld() {
        mc.getDataService("demo");
    }

    protected String admin()    { return jwt("admin", 1, "Ada", "Admin", "admin", "teacher"); }
    protected String teacher()  { return jwt("huber", 2, "Anna", "Huber", "teacher"); }
    protected String teacher2() { return jwt("mayer", 3, "Max", "Mayer", "teacher"); }
    protected String student()  { return jwt("berger", 4, "Lisa", "Berger", "student"); }
    protected String student2() { return jwt("gruber", 5, "Paul", "Gruber", "student"); }

    protected String jwt(String user, int idUser, String vorname, String nachname, String... roles) {
        return LettoToken.sign(secret, user, "demo", 1, idUser, vorname, nachname, user, List.of(roles));
    }

    /** POSTs the body (a String is sent as it is, anything else as JSON) and returns the answer's JSON */
    protected JsonNode call(String path, String jwt, Object body) throws Exception {
        String content = body instanceof String s ? s : mapper.writeValueAsString(body);
        String answer = mvc.perform(post(path).header("Authorization", "Bearer " + jwt)
                        .contentType(MediaType.APPLICATION_JSON).content(content))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return answer.isEmpty() ? null : mapper.readTree(answer);
    }

    /** the data of a DtoAndMsg answer; fails when it carries an error */
    protected JsonNode data(String path, String jwt, Object body) throws Exception {
        JsonNode r = call(path, jwt, body);
        if ("ERROR".equals(r.path("msgType").asText())) throw new AssertionError(path + ": " + r.path("msg").asText());
        return r.get("data");
    }

    /** the number of cache drops that the main server's stand-in has got */
    protected int drops() {
        return LettoServerService.drops("demo").size();
    }

    /** the cache drops since there were n */
    protected List<String> dropsSince(int n) {
        return LettoServerService.drops("demo").subList(n, drops());
    }

    /** the message key of a DtoAndMsg answer that carries an error */
    protected String error(String path, String jwt, Object body) throws Exception {
        JsonNode r = call(path, jwt, body);
        if (!"ERROR".equals(r.path("msgType").asText())) throw new AssertionError(path + " gave no error: " + r);
        return r.path("msg").asText();
    }
}
