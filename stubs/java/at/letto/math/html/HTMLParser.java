// Stand-in for the maths library's HTMLParser: only its parse modes are used.
package at.letto.math.html;

public class HTMLParser {

    public enum HTMLPARSEMODE {
        GUI
    }
}
