// Stand-in for the shared LettoToken: the JWT that the login service signs with the shared secret, and the user data its claims carry.
package at.letto.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

import lombok.Getter;

@Getter
public class LettoToken {

    private static final long VALID_MILLIS = 12 * 60 * 60 * 1000L;

    private final String token;
    private final String username;
    private final String school;
    private final int idSchule;
    private final int idUser;
    private final String vorname;
    private final String nachname;
    private final String activeDirectoryName;
    private final List<String> roles = new ArrayList<>();

    /** Checks the signature and expiry of the JWT; throws a JwtException if it is not valid. */
    public LettoToken(String token, String secret) {
        Claims claims = Jwts.parser().verifyWith(key(secret)).build().parseSignedClaims(token).getPayload();
        this.token               = token;
        this.username            = claims.getSubject();
        this.school              = claims.get("school", String.class);
        this.idSchule            = claims.get("idSchule", Integer.class);
        this.idUser              = claims.get("idUser", Integer.class);
        this.vorname             = claims.get("vorname", String.class);
        this.nachname            = claims.get("nachname", String.class);
        this.activeDirectoryName = claims.get("activeDirectoryName", String.class);
        List<?> r = claims.get("roles", List.class);
        if (r != null) r.forEach(o -> roles.add(o.toString()));
    }

    public boolean isAdmin()   { return roles.contains("admin"); }
    public boolean isTeacher() { return roles.contains("teacher"); }
    public boolean isStudent() { return roles.contains("student"); }

    /** Signs a token with these values, as the login service issues it. */
    public static String sign(String secret, String username, String school, int idSchule, int idUser,
                              String vorname, String nachname, String activeDirectoryName, List<String> roles) {
        Date now = new Date();
        return Jwts.builder()
                .subject(username)
                .claim("school", school)
                .claim("idSchule", idSchule)
                .claim("idUser", idUser)
                .claim("vorname", vorname)
                .claim("nachname", nachname)
                .claim("activeDirectoryName", activeDirectoryName)
                .claim("roles", roles)
                .issuedAt(now)
                .expiration(new Date(now.getTime() + VALID_MILLIS))
                .signWith(key(secret))
                .compact();
    }

    private static SecretKey key(String secret) {
        return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }
}
