package com.calrivo.forgottensands;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Custom Vulkan driver support.
 *
 * <p>Driver layout: a folder of libvulkan_*.so plus an optional meta.json
 * {name, driverVersion, libraryName}; without a usable libraryName the .so is
 * auto-detected. The apk's bundled hook libraries are extracted separately by
 * {@link #hookDir}.
 */
final class GpuDriver {

    static final class Info {
        final File dir;      // folder holding the driver library
        final String library;       // e.g. libvulkan_freedreno.so
        final String name;   // display name
        Info(File dir, String library, String name) {
            this.dir = dir; this.library = library; this.name = name;
        }
    }

    static File dir(Context ctx) { return new File(ctx.getFilesDir(), "gpu_driver"); }

    /** The installed driver, or null. */
    static Info installed(Context ctx) {
        return read(dir(ctx));
    }

    private static Info read(File d) {
        File[] files = d.listFiles();
        // Returns null when the folder does not exist.
        if (files == null) return null;
        String libraryName = null, name = null;
        File meta = new File(d, "meta.json");
        if (meta.isFile()) {
            try (FileInputStream in = new FileInputStream(meta)) {
                byte[] b = new byte[(int) Math.min(meta.length(), 65536)];
                int n = 0, r;
                while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
                JSONObject o = new JSONObject(new String(b, 0, n, StandardCharsets.UTF_8));
                libraryName = o.optString("libraryName", null);
                String pn = o.optString("name", ""), dv = o.optString("driverVersion", "");
                // For example, name "Turnip" with driverVersion "v1" gives "Turnip v1". If both
                // are empty, the library's file name is used instead.
                name = (pn + (dv.isEmpty() ? "" : " " + dv)).trim();
            } catch (Exception ignored) {}
        }
        // Prefer the meta's libraryName if that file exists, else the first .so
        // whose name contains "vulkan".
        if (libraryName == null || !new File(d, libraryName).isFile()) {
            libraryName = null;
            for (File f : files)
                if (f.isFile() && f.getName().endsWith(".so") && f.getName().contains("vulkan")) {
                    libraryName = f.getName();
                    break;
                }
        }
        if (libraryName == null) return null;
        if (name == null || name.isEmpty()) name = libraryName;
        return new Info(d, libraryName, name);
    }

    private static void rmRf(File f) {
        File[] kids = f.listFiles();
        // Children go first because File.delete fails on a non-empty folder.
        if (kids != null) for (File k : kids) rmRf(k);
        f.delete();
    }

    /** Install a user-picked driver .zip: extract it flat to gpu_driver_new/,
     *  check that it holds a Vulkan driver library, then move it into place.
     *  Returns the driver's display name. */
    static String install(Context ctx, Uri uri) throws Exception {
        File staging = new File(ctx.getFilesDir(), "gpu_driver_new");
        // Wiping first keeps files from an earlier failed install out of the new one. A failure
        // mid-extraction leaves the staging folder behind until the next install.
        rmRf(staging);
        if (!staging.mkdirs()) throw new Exception("could not make the driver folder");
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            long total = 0;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Entries with the same base name overwrite each other, and the last one wins.
                String nm = new File(e.getName()).getName();   // flatten; ignore paths
                if (nm.isEmpty() || nm.startsWith(".")) continue;
                try (FileOutputStream out = new FileOutputStream(new File(staging, nm))) {
                    int r;
                    while ((r = zin.read(buf)) > 0) {
                        total += r;
                        // The 256 MiB limit counts uncompressed bytes summed over all entries.
                        if (total > (256L << 20)) throw new Exception("the file is too large for a GPU driver");
                        out.write(buf, 0, r);
                    }
                }
            }
        }
        Info found = read(staging);
        if (found == null) {
            rmRf(staging);
            throw new Exception("it has no Vulkan driver library (expected a .zip with meta.json and a libvulkan_*.so, e.g. a Mesa Turnip build)");
        }
        File target = dir(ctx);
        // The current driver is deleted only after the new one has passed read().
        rmRf(target);
        if (!staging.renameTo(target)) throw new Exception("could not put the driver in place");
        return found.name;
    }

    /** Extract the apk's bundled arm64 hook libraries (and libc++_shared.so) to
     *  files/gpu_hooks/ and return that path with a trailing slash. Files already
     *  there with the same size are kept. Returns null if no hook is bundled or
     *  the extraction fails. */
    static String hookDir(Context ctx) {
        File dst = new File(ctx.getFilesDir(), "gpu_hooks");
        boolean any = false;
        try (ZipFile zf = new ZipFile(ctx.getApplicationInfo().sourceDir)) {
            Enumeration<? extends ZipEntry> en = zf.entries();
            byte[] buf = new byte[65536];
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                String n = e.getName();
                // Only the hook libraries and the libc++_shared.so they link.
                if (!n.startsWith("lib/arm64-v8a/") || !n.endsWith(".so")
                        || !(n.contains("hook") || n.endsWith("/libc++_shared.so"))) continue;
                // Only a hook library makes the result non-null. libc++_shared.so alone yields
                // null.
                any |= n.contains("hook");
                File out = new File(dst, n.substring(n.lastIndexOf('/') + 1));
                // A size match counts as already extracted, so a same-size change is not
                // re-copied.
                if (out.isFile() && out.length() == e.getSize()) continue;
                dst.mkdirs();
                try (InputStream in = zf.getInputStream(e);
                     FileOutputStream os = new FileOutputStream(out)) {
                    int r;
                    while ((r = in.read(buf)) > 0) os.write(buf, 0, r);
                }
            }
        } catch (Exception e) { return null; }
        return any ? dst.getAbsolutePath() + "/" : null;
    }

    static void remove(Context ctx) { rmRf(dir(ctx)); }
}
