package com.calrivo.forgottensands;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Read/write one `KEY = value` line of a settings.toml in place, leaving the
 * rest of the file as it is. Not a TOML parser: only the first matching line
 * of a key is used.
 */
final class GameSettings {

    private final File file;
    private String text;

    GameSettings(File file) {
        this.file = file;
        String t = "";
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                // A missing or unreadable file leaves the text empty, so every get returns its
                // default. At most 1 MiB is read.
                byte[] b = new byte[(int) Math.min(file.length(), 1 << 20)];
                int n = 0, r;
                while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
                t = new String(b, 0, n, StandardCharsets.UTF_8);
            } catch (Exception ignored) {}
        }
        this.text = t;
    }

    private static Pattern line(String key) {
        // KEY = value # comment; the value runs up to a '#' or the end of the line.
        return Pattern.compile(
                "^[ \\t]*" + Pattern.quote(key) + "[ \\t]*=[ \\t]*([^\\r\\n#]*?)[ \\t]*(#[^\\r\\n]*)?$",
                Pattern.MULTILINE);
    }

    /** The value as written (strings have their quotes stripped). */
    String get(String key, String def) {
        Matcher m = line(key).matcher(text);
        if (!m.find()) return def;
        String v = m.group(1).trim();
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
            v = v.substring(1, v.length() - 1);
        return v;
    }

    /** Replace the first KEY line, or append KEY = value if missing, then write the file. */
    boolean set(String key, String value) {
        Matcher m = line(key).matcher(text);
        // The value is written verbatim, so string values must carry their own quotes. A comment
        // at the end of the replaced line is dropped.
        String assign = key + " = " + value;
        String nt;
        if (m.find())
            nt = text.substring(0, m.start()) + assign + text.substring(m.end());
        else
            nt = text + (text.isEmpty() || text.endsWith("\n") ? "" : "\n") + assign + "\n";
        // The in-memory text is updated even when the write fails.
        text = nt;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(nt.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
