// Stand-in for the data service's DTO UserConfigDto (a user's setting): only the fields the edit service uses.
package at.letto.data.dto.config;

import java.util.Objects;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserConfigDto {
    private int idUser;
    private String name;
    private String text;
    private String typ;

    public UserConfigDto(String name, String text, String typ) {
        this.name = name;
        this.text = text;
        this.typ = typ;
    }

    public UserConfigDto(String name, Object val) {
        this.name = name;
        setConfDto(val, this);
    }

    /**
     * setzt Text und Typ der Konfiguration c aus dem Wert val
     * @return true, wenn sich c dadurch geändert hat
     */
    public static boolean setConfDto(Object val, UserConfigDto c) {
        String text = val == null ? "" : val.toString();
        String typ = val instanceof Boolean ? "boolean"
                : val instanceof Integer ? "int"
                : val instanceof Double ? "double"
                : "string";
        if (Objects.equals(text, c.text) && Objects.equals(typ, c.typ)) return false;
        c.text = text;
        c.typ = typ;
        return true;
    }
}
