package com.ellelia.soavirt.tool.screenshottool;

/**
 * Callers run takeScreenshot, isScreenshotValid, storeScreenshot, then reportScreenshot, in that
 * order; each later step depends on state left by the earlier ones.
 */
public interface IScreenshotStrategy {

    /**
     * Takes a screenshot
     * 
     * @throws InterruptedException
     *            if interrupted while capturing
     */
    void takeScreenshot() throws InterruptedException;
    
    /**
     * To check if the screenshot is valid
     * 
     * @return true if the captured screenshot is usable
     */
    boolean isScreenshotValid();
    
    /**
     * Handles the storage of the screenshot if necessary
     * @return an error message, or null on success
     */
    public String storeScreenshot();

    /**
     * Reports the screenshot in soatest
     */
    boolean reportScreenshot();
}
