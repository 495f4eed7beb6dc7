// Stand-in for the shared Spring base's WebSecurityConfig: JWT bearer tokens for /edit/api, HTTP Basic service accounts for /edit/auth.
package at.letto.basespringboot.security;

import at.letto.basespringboot.config.BaseMicroServiceConfiguration;
import at.letto.edit.endpoints.LettoEditEndpoint;
import at.letto.security.LettoToken;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Builds a stateless chain without CSRF in which JwtFilter runs before HTTP Basic and turns a
 * Bearer token into an authentication. Its roles are the token's roles upper-cased with a ROLE_
 * prefix, so "teacher" passes hasAnyRole("TEACHER"). A token that fails to parse clears the
 * context, and the request goes on unauthenticated. The path rules take their prefixes from the
 * endpoint set by init, so init has to run first, and the first matching rule wins. Basic logins
 * are the four in-memory service accounts with {noop} passwords.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfig {

    private BaseMicroServiceConfiguration microServiceConfiguration;
    private LettoEditEndpoint endpoint;

    public void init(BaseMicroServiceConfiguration microServiceConfiguration, LettoEditEndpoint endpoint) {
        this.microServiceConfiguration = microServiceConfiguration;
        this.endpoint = endpoint;
    }

    /** The configuration is a parameter so that Spring builds it, and so calls init, before this chain. */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, BaseMicroServiceConfiguration mc) throws Exception {
        String api  = endpoint.getApi();
        String auth = endpoint.getAuth();
        http.csrf(c -> c.disable())
            .cors(Customizer.withDefaults())
            .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .httpBasic(Customizer.withDefaults())
            .addFilterBefore(new JwtFilter(), BasicAuthenticationFilter.class)
            .authorizeHttpRequests(a -> a
                .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
                .requestMatchers("/", "/error", endpoint.getOpen() + "/**", endpoint.getPing(), endpoint.getLogin()).permitAll()
                .requestMatchers(api + "/teacher/**").hasAnyRole("TEACHER", "ADMIN")
                .requestMatchers(api + "/student/**").hasAnyRole("STUDENT", "TEACHER", "ADMIN")
                .requestMatchers(api + "/admin/**").hasRole("ADMIN")
                .requestMatchers(auth + "/user/**").hasRole("USER")
                .requestMatchers(auth + "/admin/**").hasRole("ADMIN")
                .requestMatchers(auth + "/gast/**").hasRole("GAST")
                .requestMatchers(auth + "/letto/**").hasRole("LETTO")
                .anyRequest().authenticated());
        return http.build();
    }

    /** The service accounts for HTTP Basic, each with the role of its name. */
    @Bean
    public UserDetailsService serviceAccounts(BaseMicroServiceConfiguration mc) {
        return new InMemoryUserDetailsManager(
                account("user",  mc.getUserUserPassword()),
                account("admin", mc.getUserAdminPassword()),
                account("gast",  mc.getUserGastPassword()),
                account("letto", mc.getUserLettoPassword()));
    }

    private static org.springframework.security.core.userdetails.UserDetails account(String name, String password) {
        return User.withUsername(name).password("{noop}" + password).roles(name.toUpperCase()).build();
    }

    /** Turns a valid "Authorization: Bearer <jwt>" into the Authentication, with the LettoToken as details. */
    private class JwtFilter extends OncePerRequestFilter {
        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                throws ServletException, IOException {
            String header = request.getHeader("Authorization");
            if (header != null && header.startsWith("Bearer ")) {
                try {
                    LettoToken token = new LettoToken(header.substring(7).trim(), microServiceConfiguration.getJwtSecret());
                    List<SimpleGrantedAuthority> authorities = token.getRoles().stream()
                            .map(r -> new SimpleGrantedAuthority("ROLE_" + r.toUpperCase())).toList();
                    User user = new User(token.getUsername(), "", authorities);
                    UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(user, null, authorities);
                    authentication.setDetails(token);
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                } catch (Exception e) {
                    SecurityContextHolder.clearContext();
                }
            }
            chain.doFilter(request, response);
        }
    }
}
