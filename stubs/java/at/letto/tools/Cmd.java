// Stand-in for the shared tools' Cmd: small string helpers.
package at.letto.tools;

public class Cmd {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** makes a name usable as a file name: characters other than letters, digits, '.', '_' and '-' become '_' */
    public static String renameFile(String name) {
        return name.replaceAll("[^\\p{L}\\p{N}._-]", "_");
    }
}
