// Stand-in for the shared Spring base's BaseLoggingConfiguration: the edit service adds nothing to it, so it stays empty.
package at.letto.basespringboot.config;

public class BaseLoggingConfiguration {
}
