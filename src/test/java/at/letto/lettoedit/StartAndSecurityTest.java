/*
 * Checks through MockMvc that the open pages render their views and that the ping endpoints answer
 * the callers they allow. It also checks the security rules. A missing token, or a token signed
 * with another secret, gets 401. A valid JWT without the needed role gets 403. On the guest ping,
 * HTTP Basic gets 403 for a known non-guest account and 401 for a wrong guest password.
 */
package at.letto.lettoedit;

import org.junit.jupiter.api.Test;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;
import static org.hamcrest.Matchers.containsString;

/** Pages, pings and the security rules. */
class StartAndSecurityTest extends EditTestBase {

    @Test
    void pages() throws Exception {
        // The root page renders the view indexmodel, and its content must contain the greeting
        // text.
        mvc.perform(get("/")).andExpect(status().isOk()).andExpect(view().name("indexmodel"))
                .andExpect(content().string(containsString("Hallo Welt!")));
        mvc.perform(get("/edit/open/home")).andExpect(view().name("home"));
        mvc.perform(get("/edit/open/hello")).andExpect(view().name("hello"));
        mvc.perform(get("/edit/auth/login")).andExpect(view().name("login"));
        // Only an admin JWT opens the dashboard; the token's user name is placed into the model as
        // username and shows in the page.
        mvc.perform(get("/edit/api/admin/dashboard").header("Authorization", "Bearer " + admin()))
                .andExpect(model().attribute("username", "admin"))
                .andExpect(content().string(containsString("admin")));
    }

    @Test
    void pings() throws Exception {
        // ping1 is posted without any credentials and still answers.
        mvc.perform(post("/edit/ping1")).andExpect(content().string("pong"));
        mvc.perform(post("/edit/api/student/ping2").header("Authorization", "Bearer " + student()))
                .andExpect(content().string("pong2"));
        // The guest ping is authenticated with HTTP Basic, not with a JWT.
        mvc.perform(get("/edit/auth/gast/pingimageservice").with(httpBasic("gast", "gast-pw-change-me")))
                .andExpect(content().string("true"));
        // show_ip echoes the X-Forwarded-For request header back in its text.
        mvc.perform(get("/edit/open/show_ip").header("X-Forwarded-For", "10.1.2.3"))
                .andExpect(content().string(containsString("X-Forwarded-For: 10.1.2.3")));
        // The teacher test endpoint returns content from the posted JSON body, here the name
        // Mathe.
        mvc.perform(post("/edit/api/teacher/test").header("Authorization", "Bearer " + teacher())
                        .contentType("application/json").content("{\"name\":\"Mathe\"}"))
                .andExpect(content().string(containsString("Mathe")));
    }

    @Test
    void security() throws Exception {
        // No Authorization header at all gives 401, not 403.
        mvc.perform(post("/edit/api/student/ping2")).andExpect(status().isUnauthorized());
        // Same claims as student(), but signed with a different secret, so the signature check
        // fails and the request stays unauthenticated.
        mvc.perform(post("/edit/api/student/ping2").header("Authorization", "Bearer "
                        + at.letto.security.LettoToken.sign("another-secret-another-secret-another-secret", "berger",
                        "demo", 1, 4, "Lisa", "Berger", "berger", java.util.List.of("student"))))
                .andExpect(status().isUnauthorized());
        // A valid teacher token is authenticated but lacks the admin role, hence 403.
        mvc.perform(get("/edit/api/admin/dashboard").header("Authorization", "Bearer " + teacher()))
                .andExpect(status().isForbidden());
        // A student is refused on a teacher endpoint even with a valid token.
        mvc.perform(post("/edit/api/teacher/test").header("Authorization", "Bearer " + student())
                        .contentType("application/json").content("{}"))
                .andExpect(status().isForbidden());
        // Correct Basic credentials of an account that is not the guest give 403, while a wrong
        // guest password gives 401 on the next call.
        mvc.perform(get("/edit/auth/gast/pingimageservice").with(httpBasic("user", "user-pw-change-me")))
                .andExpect(status().isForbidden());
        mvc.perform(get("/edit/auth/gast/pingimageservice").with(httpBasic("gast", "wrong")))
                .andExpect(status().isUnauthorized());
    }
}
