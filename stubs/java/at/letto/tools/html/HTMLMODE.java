// Stand-in for the shared tools' enum HTMLMODE: the output form of an HTML document.
package at.letto.tools.html;

public enum HTMLMODE {
    PLAINTEXT
}
