// Stand-in for the maths library's HTMLmain: an HTML document (parsed by jsoup) that is written
// back as plain text.
package at.letto.math.html;

import at.letto.tools.html.HTMLMODE;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class HTMLmain {

    private final Document doc;

    public HTMLmain(String html, HTMLParser.HTMLPARSEMODE mode) {
        doc = Jsoup.parseBodyFragment(html == null ? "" : html);
    }

    /** the document as plain text with line breaks for br and block elements (the only mode); the other arguments are not used */
    public String toString(HTMLMODE mode, Object context, Object options, int indent) {
        StringBuilder sb = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                if (node instanceof TextNode t) sb.append(t.text());
                else if (node instanceof Element e && e.nameIs("br")) sb.append("\n");
            }

            @Override
            public void tail(Node node, int depth) {
                if (node instanceof Element e && e.isBlock() && !e.nameIs("br") && depth > 0) sb.append("\n");
            }
        }, doc.body());
        return sb.toString().replaceAll("[ \\t]*\n[ \\t]*", "\n").replaceAll("\n{3,}", "\n\n");
    }
}
