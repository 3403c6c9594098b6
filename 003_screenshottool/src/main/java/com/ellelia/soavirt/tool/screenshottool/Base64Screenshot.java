/*
 * Captures the screen as a Base64 string and later passes that string to the report, keeping it in
 * a field between calls. takeScreenshot must run before isScreenshotValid and reportScreenshot,
 * because until then the field is null, the check returns false and reporting does nothing.
 */
package com.ellelia.soavirt.tool.screenshottool;

import com.ellelia.api.tool.IToolContext;
import com.ellelia.tool.screenshot.ScreenshotToolUtil;

import java.io.IOException;

public class Base64Screenshot implements IScreenshotStrategy{
    
    private final IToolContext context;
    
    private String screenshot = null;
    
    public Base64Screenshot(IToolContext context) {
        this.context = context;
    }
    
    public void takeScreenshot() throws InterruptedException {
        screenshot = ScreenshotToolUtil.createScreenshotAsBase64(context);
    }

    public boolean reportScreenshot() {
        boolean success = false;
        if (screenshot != null) {
            try {
                ScreenshotToolUtil.reportScreenshot(screenshot, context);
                success = true;
            } catch (IOException e) {
            }
        }
        return success;
    }

    public boolean isScreenshotValid() {
        if (screenshot == null || screenshot.trim().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Nothing needs storing for this strategy. The null return means no error, so the caller goes
     * straight on to reporting.
     */
    public String storeScreenshot() {
        return null;
    }
}
