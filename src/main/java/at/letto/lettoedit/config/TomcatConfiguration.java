/*
 * Configures the embedded Tomcat of the edit service from ports read off
 * MicroServiceConfiguration. The constructor copies the HTTP, HTTPS and AJP ports once. The server
 * factory bean adds an AJP connector on the AJP port, and the nested customizer sets the main HTTP
 * port on the factory. It also provides the message source for localized texts.
 */
package at.letto.lettoedit.config;

import lombok.Getter;

import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

@Configuration
public class TomcatConfiguration {

    private MicroServiceConfiguration microServiceConfiguration;
    @Getter private int httpPort;
    @Getter private int httpsPort;
    @Getter private int ajpPort;

    /**
     * Ports are copied here once; later changes in MicroServiceConfiguration are not seen by this
     * bean.
     */
    public TomcatConfiguration(MicroServiceConfiguration microServiceConfiguration) {
        this.microServiceConfiguration = microServiceConfiguration;
        this.httpPort = this.microServiceConfiguration.getLettoEditHttpPort();
        this.httpsPort = this.microServiceConfiguration.getLettoEditHttpsPort();
        this.ajpPort = this.microServiceConfiguration.getLettoEditAjpPort();
    }

    /**
     * Tomcat mit zusätzlichem AJP-Connector.
     */
    @Bean
    public ServletWebServerFactory servletHTTPContainer() {
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
        // The connector itself comes from MicroServiceConfiguration.createAjpConnector; the
        // factory serves HTTP on the port set by CustomContainer plus this AJP connector.
        tomcat.addAdditionalTomcatConnectors(microServiceConfiguration.createAjpConnector(ajpPort));
        return tomcat;
    }

    /**
     * Port auf dem Service gestartet werden soll.
     */
    @Configuration
    public class CustomContainer implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {
        @Override
        public void customize(ConfigurableServletWebServerFactory factory) {
            factory.setPort(httpPort);
        }
    }


    @Bean
    public MessageSource messageSource() {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        // Loads bundles such as locale/messages.properties and its language variants from the
        // classpath and checks them for changes at most every 10 seconds.
        messageSource.setBasename("classpath:locale/messages");
        messageSource.setCacheSeconds(10);
        return messageSource;
    }


}
