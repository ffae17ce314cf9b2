package me.melvovio.gh_hookup.util;

/**
 * A dotted version such as "4.8.2.1", compared part by part as numbers; missing parts count as 0.
 */
public class Version {

    private final String version;

    public Version(String version) {
        this.version = version;
    }

    public boolean isHigherThan(String other) {
        String[] a = version.split("\\."), b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = part(a, i), y = part(b, i);
            if (x != y) return x > y;
        }
        return false;
    }

    private static long part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
