/*
 * Robolectric tests of GpuDriver. Installing from zips keeps the current driver when a zip is
 * refused, and remove clears it. hookDir extracts the arm64 hook libraries from the APK once and
 * leaves existing files alone. zip and install are also used by GameActivityTest.
 */
package com.calrivo.forgottensands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpuDriverTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A .zip in the cache dir with the given entries: name, content, name, content... */
    static File zip(String file, String... entries) throws Exception {
        // Lives in the cache dir; a second call with the same name overwrites the file.
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), file);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // entries must come in name and content pairs, or entries[i + 1] throws.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    static String install(File zip) throws Exception {
        // Returns what GpuDriver.install reports: per the asserts, the library file name for a
        // bare zip, else the meta.json name and driverVersion.
        return GpuDriver.install(RuntimeEnvironment.getApplication(), Uri.fromFile(zip));
    }

    @Test
    public void installKeepsTheInstalledDriverWhenAZipIsRefused() throws Exception {
        // A zip holding just one libvulkan_*.so is accepted.
        assertEquals("libvulkan_a.so", install(zip("a.zip", "libvulkan_a.so", "elf")));
        // The files may sit in a subfolder, and meta.json names the library.
        assertEquals("Turnip v1", install(zip("turnip.zip",
                "turnip/meta.json", "{\"name\": \"Turnip\", \"driverVersion\": \"v1\", \"libraryName\": \"libvulkan_freedreno.so\"}",
                "turnip/libvulkan_freedreno.so", "elf", "turnip/libhelper.so", "elf")));
        try {
            // Refused: the only library is not a libvulkan_ one.
            install(zip("none.zip", "meta.json", "{}", "libgles.so", "elf"));
            fail("a .zip without a Vulkan library was installed");
        } catch (Exception expected) {}
        File large = new File(app.getCacheDir(), "large.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(large))) {
            out.putNextEntry(new ZipEntry("libvulkan_big.so"));
            byte[] mib = new byte[1 << 20];
            // 257 writes of 1 MiB make 257 MiB uncompressed, just over the limit. Zeros compress,
            // so the zip itself stays small.
            for (int i = 0; i <= 256; i++) out.write(mib);
        }
        try {
            install(large);
            fail("a driver over 256 MiB was installed");
        } catch (Exception expected) {}
        // Both refusals left the Turnip install in place, in files/gpu_driver.
        GpuDriver.Info driver = GpuDriver.installed(app);
        assertEquals("Turnip v1", driver.name);
        assertEquals("libvulkan_freedreno.so", driver.library);
        assertEquals(new File(app.getFilesDir(), "gpu_driver"), driver.dir);
        GpuDriver.remove(app);
        assertNull(GpuDriver.installed(app));
    }

    @Test
    public void hookDirExtractsTheBundledHooksOnce() throws Exception {
        // A fake APK with arm64-v8a libraries, an x86_64 hook and the game's libmain.so.
        app.getApplicationInfo().sourceDir = zip("app.apk", "lib/arm64-v8a/libc++_shared.so", "c++",
                "lib/arm64-v8a/libmain.so", "main", "lib/x86_64/libhook_x.so", "x86",
                "lib/arm64-v8a/libhook_gpu.so", "hook").getPath();
        File hooks = new File(app.getFilesDir(), "gpu_hooks");
        assertEquals(hooks.getAbsolutePath() + "/", GpuDriver.hookDir(app));
        String[] names = hooks.list();
        Arrays.sort(names);
        // Only libc++_shared.so and the arm64 hook are extracted; libmain.so and the x86_64
        // library are not.
        assertArrayEquals(new String[]{"libc++_shared.so", "libhook_gpu.so"}, names);
        Files.writeString(new File(hooks, "libhook_gpu.so").toPath(), "mine");
        // An existing file is not overwritten.
        GpuDriver.hookDir(app);
        assertEquals("mine", Files.readString(new File(hooks, "libhook_gpu.so").toPath()));

        app.getApplicationInfo().sourceDir = zip("nohook.apk", "lib/arm64-v8a/libc++_shared.so", "c++").getPath();
        // An APK without a hook library gives null.
        assertNull(GpuDriver.hookDir(app));
    }
}
