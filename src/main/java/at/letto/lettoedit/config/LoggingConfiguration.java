/*
 * Spring configuration whose logging behaviour comes entirely from BaseLoggingConfiguration;
 * Spring must supply a MicroServiceConfiguration bean to construct it.
 */
package at.letto.lettoedit.config;

import at.letto.basespringboot.config.BaseLoggingConfiguration;

import org.springframework.context.annotation.Configuration;

@Configuration
public class LoggingConfiguration extends BaseLoggingConfiguration {
    private MicroServiceConfiguration microServiceConfiguration;

    public LoggingConfiguration(MicroServiceConfiguration microServiceConfiguration) {
    }

}
