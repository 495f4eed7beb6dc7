// Stand-in for the edit service's endpoint list: the path prefixes that WebSecurityConfig guards.
package at.letto.edit.endpoints;

import lombok.Getter;

@Getter
public class LettoEditEndpoint {
    private static final String servicepath = "/edit";
    private final String open        = servicepath + "/open";
    private final String api         = servicepath + "/api";
    private final String auth        = servicepath + "/auth";
    private final String ping        = servicepath + "/ping1";
    private final String login       = auth + "/login";
}
