/*
 * Runs ScreenshotTool through HostStandIn with destination settings and checks what it reports and
 * writes: an embedded Base64 PNG the size of the screen, PNG files in a folder made on demand with
 * a new file on each run, and refusal of a missing or unusable destination. run builds the host
 * arguments, captures standard output into out and returns the host's result.
 */
package com.ellelia.soavirt.tool.screenshottool;

import static org.junit.jupiter.api.Assertions.*;

import com.ellelia.stubs.HostStandIn;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenshotToolTest {

    @TempDir
    Path tmp;

    private String out;

    private boolean run(String... settings) throws Exception {
        // Two slots go in front for the "tool" command and the tool's class name.
        String[] args = new String[settings.length + 2];
        args[0] = "tool";
        args[1] = ScreenshotTool.class.getName();
        System.arraycopy(settings, 0, args, 2, settings.length);
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            return HostStandIn.run(args);
        } finally {
            System.setOut(old);
            // Set in finally, so out holds the printed text even when the host throws.
            out = buffer.toString("UTF-8");
        }
    }

    @Test
    void embeddedReportsPngOfScreen() throws Exception {
        assertTrue(run("destination=EMBEDDED"), out);
        // The Base64 text lies between "base64," and the closing quote of the img src attribute.
        String base64 = out.split("base64,")[1].split("\"")[0];
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        // The width and height are compared with the default toolkit's screen size, so the test
        // holds only when the capture covers exactly that area.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        assertEquals(screen.width, image.getWidth());
        assertEquals(screen.height, image.getHeight());
    }

    @Test
    void folderIsMadeAndEachCaptureGetsItsOwnFile() throws Exception {
        // Neither a nor b exists yet, so the tool must create both levels.
        File folder = tmp.resolve("a/b").toFile();
        assertTrue(run("destination=" + folder), out);
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".png"));
        assertTrue(out.contains("Report: Screenshot saved: " + files[0].getName()), out);
        assertNotNull(ImageIO.read(files[0]));
        // A second run into the same folder must add a file, not overwrite the first.
        assertTrue(run("destination=" + folder), out);
        assertEquals(2, folder.listFiles().length);
    }

    @Test
    void badDestinationsAreRejected() throws Exception {
        // With no settings at all the host refuses the configuration before the tool runs.
        assertFalse(run());
        assertEquals("Invalid configuration.", out.trim());
        Path file = Files.createFile(tmp.resolve("f"));
        // An existing regular file is refused as a destination.
        assertFalse(run("destination=" + file));
        assertTrue(out.contains("Report: Invalid destination: " + file), out);
    }
}
