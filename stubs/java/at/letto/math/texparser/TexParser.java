// Stand-in for the maths library's TexParser: turns a plain TeX formula into a formula string,
// e.g. \frac{a}{b} -> (a)/(b), \cdot -> *, \sqrt{x} -> sqrt(x), x^{2} -> x^(2), \pi -> pi.
package at.letto.math.texparser;

public class TexParser {

    public static String parseToString(String tex) {
        if (tex == null) return "";
        return new TexParser(tex).parse(false).trim();
    }

    private final String s;
    private int pos = 0;

    private TexParser(String s) {
        this.s = s;
    }

    /** reads up to the end, or up to the closing brace of a group */
    private String parse(boolean inGroup) {
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c == '}') {
                pos++;
                if (inGroup) break;
            } else if (c == '{') {
                pos++;
                sb.append(parse(true));
            } else if (c == '^' || c == '_') {
                pos++;
                sb.append(c).append('(').append(argument()).append(')');
            } else if (c == '\\') {
                sb.append(command());
            } else {
                sb.append(c);
                pos++;
            }
        }
        return sb.toString();
    }

    /** a group {..} or a single character / command */
    private String argument() {
        while (pos < s.length() && s.charAt(pos) == ' ') pos++;
        if (pos >= s.length()) return "";
        char c = s.charAt(pos);
        if (c == '{') {
            pos++;
            return parse(true);
        }
        if (c == '\\') return command();
        pos++;
        return String.valueOf(c);
    }

    private String command() {
        pos++; // backslash
        int start = pos;
        while (pos < s.length() && Character.isLetter(s.charAt(pos))) pos++;
        if (pos == start) {
            // \, \; \! \{ \} and the like
            if (pos >= s.length()) return "";
            char c = s.charAt(pos++);
            if (c == '{') return "(";
            if (c == '}') return ")";
            if (c == ',' || c == ';' || c == ':' || c == ' ') return " ";
            return "";
        }
        String name = s.substring(start, pos);
        switch (name) {
            case "frac":
            case "dfrac":
            case "tfrac": {
                String a = argument();
                String b = argument();
                return "(" + a + ")/(" + b + ")";
            }
            case "sqrt": {
                String n = null;
                int end = s.indexOf(']', pos);
                if (pos < s.length() && s.charAt(pos) == '[' && end > 0) {
                    n = s.substring(pos + 1, end);
                    pos = end + 1;
                }
                String x = argument();
                return n == null ? "sqrt(" + x + ")" : "(" + x + ")^(1/(" + n + "))";
            }
            case "cdot":
            case "times":
                return "*";
            case "div":
                return "/";
            case "left":
            case "right":
                if (pos < s.length() && s.charAt(pos) == '.') pos++;
                return "";
            case "mathrm":
            case "text":
            case "operatorname":
                return argument();
            case "quad":
            case "qquad":
                return " ";
            default:
                return name;
        }
    }
}
