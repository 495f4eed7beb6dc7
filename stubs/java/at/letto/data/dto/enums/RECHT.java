// Stand-in for the data service's enum RECHT (rights on a category): only the constants the edit service uses.
package at.letto.data.dto.enums;

public enum RECHT {
    AENDERN,
    LOESCHEN,
    EINFUEGEN
}
