/*
 * Custom tool entry point that reads the destination setting, picks a capture strategy and drives
 * it through capture, validity check, storage and reporting. The value "embedded", in any letter
 * case, selects Base64 capture embedded in the report. Any other value is treated as a directory
 * path, created on demand, and selects file capture. A failure at any of these stages is written
 * to the context's report and makes execute return false.
 */
package com.ellelia.soavirt.tool.screenshottool;

import com.ellelia.api.tool.CustomToolException;
import com.ellelia.api.tool.ICustomTool;
import com.ellelia.api.tool.ICustomToolConfiguration;
import com.ellelia.api.tool.IToolContext;
import com.ellelia.api.tool.IToolInput;

import java.io.File;

/**
 * The Screenshot Tool captures screenshots of the test's desktop. The captured images are either
 * saved to the configured destination directory or embedded in the report.
 * 
 */
public class ScreenshotTool implements ICustomTool {

    private static final String NL_DESTINATION_KEY = "destination"; // $NON-NLS-1$

    private static final String NL_EMBEDDED = "embedded"; // $NON-NLS-1$
    
    public boolean execute(IToolInput input, final IToolContext context) throws CustomToolException, InterruptedException {
        boolean success = false;
        final String path = context.getConfiguration().getString(NL_DESTINATION_KEY);
        // A null destination returns false without reporting anything.
        if (path != null) {
            IScreenshotStrategy screenshotStrategy = null;
            if (path.equalsIgnoreCase(NL_EMBEDDED)) {
                screenshotStrategy = new Base64Screenshot(context);
            } else if (this.createDirectoryIfNecessary(path)) {
                screenshotStrategy = new FileScreenshot(path, context);
            }
            if (screenshotStrategy != null) {
                success = takeScreenshot(screenshotStrategy, context);
            } else {
                context.report(ScreenshotConstants.get("invalid.destination", path));
            }
        }
        return success;
    }

    /**
     * Storage runs only on a valid capture, and reporting runs only when storage returned no
     * error. For example, a FileScreenshot whose write throws reports the save message and returns
     * false.
     */
    private boolean takeScreenshot(IScreenshotStrategy screenshotStrategy, final IToolContext context) throws InterruptedException {
        boolean success = false;
        screenshotStrategy.takeScreenshot();
        if (screenshotStrategy.isScreenshotValid()) {
            String error = screenshotStrategy.storeScreenshot();
            if (error == null) {
                success = screenshotStrategy.reportScreenshot();
            } else {
                context.report(error);
            }
        } else {
            context.report(ScreenshotConstants.get("unable.to.take.screenshot"));
        }
        return success;
    }

    /**
     * Creates the destination directory for the screenshots if necessary.
     * 
     * @param path
     *            The directory path for saving screenshots
     * @return True if the destination directory exists or was created successfully
     */
    private boolean createDirectoryIfNecessary(final String path) {
        final File destination = new File(path);
        // An existing plain file at the path fails the directory check, and mkdirs then also
        // returns false because the path already exists.
        boolean destinationExists = destination.exists() && destination.isDirectory();
        if (!destinationExists) {
            destinationExists = destination.mkdirs();
        }
        return destinationExists;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.api.tool.ICustomTool#acceptsInput(com.ellelia.api
     * .tool.IToolInput, com.ellelia.api.tool.ICustomToolConfiguration)
     */
    public boolean acceptsInput(final IToolInput input, final ICustomToolConfiguration settings) {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.api.tool.ICustomTool#isValidConfig(com.ellelia.api.tool.ICustomToolConfiguration)
     */
    public boolean isValidConfig(final ICustomToolConfiguration settings) {
        final String destination = settings.getString(NL_DESTINATION_KEY);
        // Rejects an empty string as well as null, whereas execute only checks for null.
        if (destination == null || destination.isEmpty()) {
            return false;
        }
        return true;
    }
}
