/*
 * Starts the Spring Boot application, scanning components in the edit package and the shared
 * security package, with scheduled tasks and asynchronous methods enabled.
 */
package at.letto.lettoedit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = {"at.letto.lettoedit", "at.letto.basespringboot.security"})
@EnableScheduling
@EnableAsync
public class LettoEditApplication {

    public static void main(String[] args) {
        SpringApplication.run(LettoEditApplication.class, args);
    }

}
