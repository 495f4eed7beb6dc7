// Stand-in for the shared Spring base's BaseMicroServiceConfiguration: the settings the edit service reads, and its AJP connector.
package at.letto.basespringboot.config;

import at.letto.login.restclient.RestLoginService;
import at.letto.setup.restclient.RestSetupService;

import jakarta.annotation.PostConstruct;

import lombok.Getter;

import java.net.InetAddress;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.ajp.AbstractAjpProtocol;
import org.springframework.beans.factory.annotation.Value;

/**
 * Reads ports, service-account passwords, the JWT secret and URIs from Spring properties, passes
 * the secret and a setup-service client to RestLoginService after injection, and builds
 * loopback-bound AJP connectors.
 */
@Getter
public abstract class BaseMicroServiceConfiguration {

    @Value("${letto.edit.httpPort}")        private int lettoEditHttpPort;
    @Value("${letto.edit.httpsPort}")       private int lettoEditHttpsPort;
    @Value("${letto.edit.ajpPort}")         private int lettoEditAjpPort;
    @Value("${letto.user.user.password}")   private String userUserPassword;
    @Value("${letto.user.admin.password}")  private String userAdminPassword;
    @Value("${letto.user.gast.password}")   private String userGastPassword;
    @Value("${letto.user.letto.password}")  private String userLettoPassword;
    @Value("${letto.jwt.secret}")           private String jwtSecret;
    @Value("${letto.setup.uri}")            private String setupServiceUri;
    @Value("${letto.lehrplan.uri}")         private String lehrplanServiceUri;
    @Value("${letto.question.uri}")         private String questionServiceUri;
    @Value("${letto.image.localPath}")      private String imageLocalImagePath;
    @Value("${letto.image.uri}")            private String imageUri;
    @Value("${letto.serverName}")           private String serverName;

    /** hands the settings that the stand-ins outside Spring need to them */
    @PostConstruct
    public void initStandIns() {
        RestLoginService.init(jwtSecret, new RestSetupService(setupServiceUri, "user", userUserPassword));
    }

    /** AJP connector on the loopback address, without the AJP secret. */
    public Connector createAjpConnector(int port) {
        Connector connector = new Connector("AJP/1.3");
        connector.setPort(port);
        AbstractAjpProtocol<?> protocol = (AbstractAjpProtocol<?>) connector.getProtocolHandler();
        protocol.setSecretRequired(false);
        protocol.setAddress(InetAddress.getLoopbackAddress());
        return connector;
    }
}
