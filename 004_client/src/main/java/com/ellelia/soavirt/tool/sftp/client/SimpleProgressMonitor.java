/*
 * Records SFTP transfers as text: each init call from get or put appends one line naming the
 * operation, source and destination, and getProgress returns all lines so far.
 */
package com.ellelia.soavirt.tool.sftp.client;

import com.jcraft.jsch.SftpProgressMonitor;

public class SimpleProgressMonitor implements SftpProgressMonitor {
    private final StringBuilder progress = new StringBuilder();
    
    public void init(int op, String src, String dest, long max) {
        if (op == SftpProgressMonitor.PUT) {
            progress.append("Uploading ");
        } else if (op == SftpProgressMonitor.GET) {
            progress.append("Fetching ");
        }
        progress.append(src).append(" to ").append(dest).append("\n");
    }

    public boolean count(long bytes) {
        // Partial byte counts are not recorded; always continue the transfer
        return true;
    }

    public void end() {}

    public String getProgress() {
        return progress.toString();
    }
}
