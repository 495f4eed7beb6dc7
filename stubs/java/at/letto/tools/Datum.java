// Stand-in for the shared tools' Datum: date formatting.
package at.letto.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Datum {

    public static final SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");

    /** date and time as dd.MM.yyyy HH:mm:ss, "" for null */
    public static String formatDateTime(Date d) {
        if (d == null) return "";
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(d);
    }
}
