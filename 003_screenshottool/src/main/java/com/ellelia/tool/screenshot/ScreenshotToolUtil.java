package com.ellelia.tool.screenshot;

import com.ellelia.api.tool.IToolContext;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Captures the desktop as a PNG image and reports it to the tool context.
 */
public final class ScreenshotToolUtil {

    private ScreenshotToolUtil() {
    }

    /**
     * Captures every screen of the desktop as one PNG image.
     * 
     * @return the PNG bytes, or null when no display can be captured
     */
    public static byte[] createScreenshotAsBytes(IToolContext context) {
        try {
            Rectangle desktop = new Rectangle();
            for (GraphicsDevice screen : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                desktop = desktop.union(screen.getDefaultConfiguration().getBounds());
            }
            BufferedImage image = new Robot().createScreenCapture(desktop);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png); //$NON-NLS-1$
            return png.toByteArray();
        } catch (HeadlessException | AWTException | IOException e) {
            return null;
        }
    }

    /**
     * @return the PNG capture of the desktop in Base64, or null when no display can be captured
     */
    public static String createScreenshotAsBase64(IToolContext context) {
        byte[] bytes = createScreenshotAsBytes(context);
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Creates a new, empty PNG file in the directory, named after the current time; a name
     * already taken gets a counter appended.
     */
    public static File getScreenshotFile(File directory, IToolContext context) throws IOException {
        String name = "screenshot-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()); //$NON-NLS-1$ //$NON-NLS-2$
        File file = new File(directory, name + ".png"); //$NON-NLS-1$
        for (int i = 1; !file.createNewFile(); i++) {
            file = new File(directory, name + "-" + i + ".png"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return file;
    }

    /**
     * Reports the Base64 PNG as an image embedded in the report.
     */
    public static void reportScreenshot(String base64, IToolContext context) throws IOException {
        context.report("<img src=\"data:image/png;base64," + base64 + "\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Reports the saved image by its file name.
     */
    public static void reportScreenshot(String fileName, byte[] bytes, IToolContext context) {
        context.report("Screenshot saved: " + fileName + " (" + bytes.length + " bytes)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
