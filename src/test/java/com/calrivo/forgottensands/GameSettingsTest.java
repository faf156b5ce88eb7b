/*
 * Plain JUnit tests of GameSettings on a settings.toml in a temporary folder: get returns the
 * value of a key's first line or a default, and set rewrites or appends a line.
 */
package com.calrivo.forgottensands;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameSettingsTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void getReadsTheFirstLineOfTheKey() throws Exception {
        File f = dir.newFile("settings.toml");
        // Covers a key that only shares a prefix, leading spaces, quotes and a trailing comment,
        // no spaces around =, and a later duplicate that is ignored.
        Files.writeString(f.toPath(), "show_fps_x = true\n  gpu_driver = \"custom\"  # tried\nbutton_style=xbox\ngpu_driver = \"system\"\n");
        GameSettings s = new GameSettings(f);
        assertEquals("custom", s.get("gpu_driver", "system"));
        assertEquals("xbox", s.get("button_style", "odin"));
        assertEquals("false", s.get("show_fps", "false"));
        // A missing file yields the default.
        assertEquals("auto", new GameSettings(new File(dir.getRoot(), "none.toml")).get("touch_controls", "auto"));
    }

    @Test
    public void setReplacesTheLineOrAppendsIt() throws Exception {
        File f = dir.newFile("settings.toml");
        // The last line has no newline.
        Files.writeString(f.toPath(), "# game\ngpu_driver = \"custom\" # tried\nshow_fps = true");
        GameSettings s = new GameSettings(f);
        // The value is written as given, quotes included. Replacing drops the line's comment, and
        // appending first ends the unterminated last line.
        s.set("gpu_driver", "\"system\"");
        s.set("touch_controls", "\"on\"");
        assertEquals("# game\ngpu_driver = \"system\"\nshow_fps = true\ntouch_controls = \"on\"\n",
                Files.readString(f.toPath()));
        assertEquals("system", new GameSettings(f).get("gpu_driver", null));
    }
}
