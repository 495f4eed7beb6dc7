// Stand-in for the shared tools' IP: checks an IPv4 address against a list of allowed ranges.
package at.letto.tools;

public class IP {

    /**
     * true if ip lies in one of the ranges, separated by ',', ';' or blanks. A range is an address,
     * a CIDR block (10.0.0.0/8) or a pattern with * (192.168.1.*).
     * Of a list of addresses (X-Forwarded-For) the first one counts.
     */
    public static boolean checkIP(String range, String ip) {
        if (ip == null || range == null) return false;
        ip = ip.split(",")[0].trim();
        long adr = toLong(ip);
        for (String r : range.split("[,;\\s]+")) {
            if (r.isEmpty()) continue;
            if (r.equals(ip)) return true;
            if (adr < 0) continue;
            if (r.contains("/")) {
                String[] x = r.split("/");
                long net = toLong(x[0]);
                int bits = Integer.parseInt(x[1]);
                long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
                if (net >= 0 && (adr & mask) == (net & mask)) return true;
            } else if (r.contains("*")) {
                if (ip.matches(r.replace(".", "\\.").replace("*", "[0-9]+"))) return true;
            }
        }
        return false;
    }

    /** IPv4 address as number, -1 if it is none */
    private static long toLong(String ip) {
        String[] p = ip.split("\\.");
        if (p.length != 4) return -1;
        long v = 0;
        try {
            for (String s : p) {
                int b = Integer.parseInt(s);
                if (b < 0 || b > 255) return -1;
                v = v * 256 + b;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return v;
    }
}
