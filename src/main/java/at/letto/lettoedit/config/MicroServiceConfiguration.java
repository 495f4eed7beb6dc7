/*
 * Central Spring configuration of the edit service that hands out REST clients for the other
 * services. Each client is built on first request from URIs and the user password supplied by
 * BaseMicroServiceConfiguration. It is then kept in a field, so later callers get the same
 * instance. Data-service clients are resolved per school: a configured default data service
 * overrides everything, otherwise clients are cached in a map keyed by school short name and
 * filled by looking the school up through the setup service. After injection it registers itself
 * and the edit endpoint with the web security configuration.
 */
package at.letto.lettoedit.config;

import at.letto.basespringboot.config.BaseMicroServiceConfiguration;
import at.letto.basespringboot.security.WebSecurityConfig;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.edit.endpoints.LettoEditEndpoint;
import at.letto.globalinterfaces.ImageService;
import at.letto.lehrplan.restclient.RestLehrplanService;
import at.letto.lettoedit.service.CategoryService;
import at.letto.lettoedit.service.config.ConfigService;
import at.letto.question.restclient.QuestionRestService;
import at.letto.question.restclient.TestQuestionRestService;
import at.letto.security.LettoToken;
import at.letto.service.base.BaseImageService;
import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.setup.restclient.RestSetupService;
import at.letto.setup.restclient.SetupService;
import at.letto.tools.Cmd;
import at.letto.tools.rest.MsgException;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class MicroServiceConfiguration extends BaseMicroServiceConfiguration {
    /**
     * Exposed through a Lombok getter so other beans can reach the category service through this
     * configuration.
     */
    @Getter
    @Autowired private CategoryService catService;
    @Lazy
    @Autowired private ConfigService configService;
    @Autowired private WebSecurityConfig webSecurityConfig;


    /**
     * Property letto_default_dataservice, empty when not set; a non-empty value makes every school
     * use the single default data service in getDataService.
     */
    @Value("${letto_default_dataservice:}") private String defaultDataService = "";
    /**
     * The placeholder has no default, so letto.pathProjekte must be set for this bean to be
     * created.
     */
    @Value("${letto.pathProjekte}") @Getter private String pathProjekte = "";

    @PostConstruct
    public void init() {
        // Runs once after all injected fields are set, so webSecurityConfig is available; passes
        // this configuration together with a new LettoEditEndpoint.
        webSecurityConfig.init(this , new LettoEditEndpoint());
    }

    // interne Buffer, falls keine Übergabe vorhanden ist
    private RestLehrplanService lehrplanService;
    private ImageService imageService;
    private SetupService setupService;
    /**
     * Cache of data-service clients keyed by school short name; ConcurrentHashMap lets request
     * threads read and insert at the same time.
     */
    private Map<String,RestLettoDataService> dataservices = new ConcurrentHashMap<>();
    private QuestionRestService questionService;
    private TestQuestionRestService testQuestionService;

    private RestLettoDataService defaultDataservice = null;

    // --------------------------------------------------------------------
    //
    //   REST SERVICES
    //
    // --------------------------------------------------------------------

    public RestLehrplanService getLehrplanService() {
        if (lehrplanService == null) lehrplanService = new RestLehrplanService(getLehrplanServiceUri());
        return lehrplanService;
    }

    public ImageService getImageService() {
        if (imageService==null) {
            // If construction throws, the field stays null and null is returned, so a later call
            // tries again.
            try {imageService = new BaseImageService(getImageLocalImagePath(),getImageUri(),true); }
            catch (Exception e) { imageService=null; }
        }
        return imageService;
    }

    public SetupService getSetupService() {
        if (setupService == null) {
            // Same retry-on-next-call behaviour as getImageService; callers must handle a null
            // result, as getDataService does.
            try {   setupService = new RestSetupService(getSetupServiceUri(), "user", getUserUserPassword()); }
            catch (Exception e) { setupService = null;}
        }
        return setupService;
    }

    public RestLettoDataService getDataService(LettoToken token) {
        // Uses the school from the caller's token, so the client belongs to the school the user is
        // logged in to.
        return getDataService(token.getSchool());
    }

    public QuestionRestService getQuestionService() {
        if (questionService == null) {
            questionService = new QuestionRestService(getQuestionServiceUri(), "user", getUserUserPassword());
        }
        return questionService;
    }

    public TestQuestionRestService getTestQuestionService() {
        if (testQuestionService == null) {
            testQuestionService = new TestQuestionRestService(getQuestionServiceUri(), "user", getUserUserPassword());
        }
        return testQuestionService;
    }

    public RestLettoDataService getDefaultDataservice(String school) {
        if (defaultDataservice==null) {
            // Built only once: the school passed on the first successful call goes into the
            // client, and later calls return that same instance whatever school they pass.
            try {   defaultDataservice = new RestLettoDataService(defaultDataService, "user", getUserUserPassword(), school); }
            catch (Exception e) { defaultDataservice = null;}
        }
        return defaultDataservice;
    }

    /**
     * Resolves in three steps: default service if configured, then cached client, then lookup
     * through the setup service. Example: with no default set and school abc not yet cached, the
     * setup service's school list is searched for short name abc; a match creates a client on its
     * data URI and caches it, no match throws MsgException err.dataserviceNotFound.
     */
    public RestLettoDataService getDataService(String school) {
        // wenn Defaultdataservice definiert ist verwende diesen
        if (!Cmd.isEmpty(defaultDataService)) {
            return getDefaultDataservice(school);
        }

        // verwende normale Service
        if (dataservices.containsKey(school)) {
            return dataservices.get(school);
        }

        // noch nicht geladen -> erste Schule mit gleichem Kurznamen vom Setup-Service
        if (getSetupService() == null) throw new MsgException("err.dataserviceNotFound");
        // Takes the first school whose short name equals the requested one exactly.
        Optional<ServiceSchuleDto> schule = getSetupService().getSchulen().stream().filter(s -> s.getShortname().equals(school)).findFirst();
        if (schule.isPresent()) {
            String uri = schule.get().getDataUri();

            RestLettoDataService dataService = new RestLettoDataService(uri, "user", getUserUserPassword(), school);
            // Cached so the setup service is asked only once per school.
            dataservices.put(school, dataService);
            return dataService;
        }
        throw new MsgException("err.dataserviceNotFound");
    }

}
