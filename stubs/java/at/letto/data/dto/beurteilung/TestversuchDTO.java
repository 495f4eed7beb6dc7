// Stand-in for the data service's DTO TestversuchDTO (a student's attempt, as the assessments see it): only what the edit service uses.
package at.letto.data.dto.beurteilung;

import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TestversuchDTO {
    private int idTest;
    private int idMainTest;
    private int idUser;
    private int idLk;
    private Double punkteIst;
    private Double punkteSoll;
    private String note;
    private TestDTO test;

    /** Prozent (0..100) des Versuchs, bezogen auf die Sollpunkte des Tests; null wenn nicht berechenbar */
    Double prozent() {
        double soll = test != null && test.getPunkteSoll() > 0 ? test.getPunkteSoll() : (punkteSoll != null ? punkteSoll : 0.0);
        if (punkteIst == null || soll <= 0) return null;
        return punkteIst / soll * 100.0;
    }

    /** Notensymbol des Versuchs nach der Beurteilungsart des Tests im Schema, "" wenn keine Note möglich ist */
    public String getNoteTestVersuch(BeurteilungsconfigDTO schema) {
        Double proz = prozent();
        if (proz == null || schema == null || test == null || test.getBeurteilungsart() == null) return "";
        BeurteilungsartDTO ba = schema.getBeurteilungsartHash().get(test.getBeurteilungsart());
        return ba == null ? "" : ba.getSymbol(proz);
    }
}
