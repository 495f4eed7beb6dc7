// Stand-in for the shared tools' FileMethods: file helpers.
package at.letto.tools;

import java.io.File;
import java.io.IOException;

public class FileMethods {

    /** creates the file and its folders if they do not exist; true if the file exists afterwards */
    public static boolean createFile(File f) {
        try {
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            f.createNewFile();
        } catch (IOException e) {
            return false;
        }
        return f.exists();
    }
}
