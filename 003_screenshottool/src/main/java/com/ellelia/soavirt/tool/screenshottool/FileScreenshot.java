/*
 * Captures the screen as raw bytes, writes them to a file in the configured directory, then
 * reports the file name together with the bytes. takeScreenshot fills the byte field,
 * storeScreenshot reads it and sets the image field, and reportScreenshot needs both. The calls
 * must therefore run in that order, and reporting before a successful store returns false.
 */
package com.ellelia.soavirt.tool.screenshottool;

import com.ellelia.api.tool.IToolContext;
import com.ellelia.tool.screenshot.ScreenshotToolUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileScreenshot implements IScreenshotStrategy {
    
    private IToolContext context = null;
    
    private String path = null;
    
    private byte[] bytes = null;
    
    private File image = null;

    public FileScreenshot(String path, IToolContext context) {
        this.path = path;
        this.context = context;
    }
    
    public void takeScreenshot() throws InterruptedException {
        bytes = ScreenshotToolUtil.createScreenshotAsBytes(context);
    }

    public boolean isScreenshotValid() {
        if (bytes == null || bytes.length <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns a localized error message, or null on success. A missing directory skips writing
     * entirely and also returns null, but image stays unset, so a later reportScreenshot returns
     * false.
     */
    public String storeScreenshot() {
        String error = null;
        File destinationDirectory = new File(path);
        if (destinationDirectory.exists()) {
            FileOutputStream fileOutput = null;
            try {
                if (bytes != null) {
                    image = ScreenshotToolUtil.getScreenshotFile(destinationDirectory, context);
                    fileOutput = new FileOutputStream(image);
                    fileOutput.write(bytes);
                    fileOutput.flush();
                } else {
                    error = ScreenshotConstants.get("unable.to.take.screenshot");
                }
            } catch (IOException ioe) {
                error = ScreenshotConstants.get("unable.to.save.image", ioe.getLocalizedMessage());
            } finally {
                // Closing runs even after a write failure. Its error is kept only if no earlier
                // error was recorded, so a write error takes precedence over a close error.
                String closeError = close(fileOutput, context);
                if (error == null) {
                    error = closeError;
                }
            }
        }
        return error;
    }

    /**
     * Returns a localized message if closing throws, and null when the handle is null or closes
     * cleanly.
     */
    private String close(Closeable closeable, IToolContext context) {
        String error = null;
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
                error = ScreenshotConstants.get("unable.to.close.handle", closeable.toString(), ioe.getLocalizedMessage());
            }
        }
        return error;
    }
    
    public boolean reportScreenshot() {
        boolean success = false;
        if (image != null && bytes != null) {
            ScreenshotToolUtil.reportScreenshot(image.getName(), bytes, context);
            success = true;
        }
        return success;
    }
}
