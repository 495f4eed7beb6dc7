// Stand-in for the data service's REST client: the school's data, reached through its parts.
package at.letto.data.restclient;

import at.letto.data.restclient.data.RestBeurtConfig;
import at.letto.data.restclient.data.RestBeurteilung;
import at.letto.data.restclient.data.RestCategory;
import at.letto.data.restclient.data.RestConfig;
import at.letto.data.restclient.data.RestLehrerKlasse;
import at.letto.data.restclient.data.RestQuestion;
import at.letto.data.restclient.data.RestTestDetails;
import at.letto.data.restclient.data.RestTests;
import at.letto.data.restclient.data.RestUsers;

public class RestLettoDataService {

    private final SchoolWorld world;

    public final RestCategory category;
    public final RestQuestion question;
    public final RestConfig config;
    public final RestUsers users;
    public final RestLehrerKlasse lehrerKlasse;
    public final RestTests tests;
    public final RestTestDetails td;
    public final RestBeurteilung beurteilung;
    public final RestBeurtConfig beurtConfig;

    public RestLettoDataService(String uri, String user, String password, String school) {
        world = SchoolWorld.load(school, uri);
        category = new RestCategory(this);
        question = new RestQuestion(this);
        config = new RestConfig(this);
        users = new RestUsers(this);
        lehrerKlasse = new RestLehrerKlasse(this);
        tests = new RestTests(this);
        td = new RestTestDetails(this);
        beurteilung = new RestBeurteilung(this);
        beurtConfig = new RestBeurtConfig(this);
    }

    /** the school's in-memory world that this stand-in works on */
    public SchoolWorld world() {
        return world;
    }

    /**
     * Always true here; no service is asked.
     */
    public boolean ping() {
        return true;
    }
}
