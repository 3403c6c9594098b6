/*
 * Runs a configured list of SFTP commands as a custom tool and returns their transcript as output.
 * execute reads everything through SftpClientConfig, loads the client key and optional known hosts
 * into JSch, opens an SSH session and then an sftp channel with the same timeout, and sets the
 * channel's local directory to the configured home. Commands then run strictly in configured order
 * over that one channel, each adding a prompt line and its output to a shared transcript. Every
 * failure after connecting disconnects the channel, then the session, before throwing
 * CustomToolException. On success the transcript is handed to the "raw" output.
 */
package com.ellelia.soavirt.tool.sftp.client;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.ellelia.api.Application;
import com.ellelia.api.tool.CustomToolException;
import com.ellelia.api.tool.DefaultTextInput;
import com.ellelia.api.tool.ICustomTool;
import com.ellelia.api.tool.ICustomToolConfiguration;
import com.ellelia.api.tool.IToolContext;
import com.ellelia.api.tool.IToolInput;

import java.io.File;
import java.util.List;

/**
 * SFTP client implemented as a custom tool.
 */
public class SftpClientTool implements ICustomTool {

    /**
     * Every input is accepted, whatever the configuration.
     */
    public boolean acceptsInput(IToolInput input, ICustomToolConfiguration config) {
        return true;
    }

    public boolean execute(IToolInput input, IToolContext context) throws CustomToolException, InterruptedException {
        SftpClientConfig config = new SftpClientConfig(context.getConfiguration());
        // Commands are parsed before the keystore is read or any socket opens, so an empty,
        // unknown or quote-mismatched command ends the run with nothing to clean up.
        List<SftpCommand> commands = config.getCommands();
        JSch jsch = new JSch();
        
        // Read from keystore
        File keystore = config.getKeystoreFile();
        try {
            // getKeystoreFile has already thrown for an undefined or nonexistent file, so this
            // only fails on a key JSch cannot load.
            jsch.addIdentity(keystore.getAbsolutePath());
        } catch (JSchException e) {
            throw new CustomToolException("Error loading client identity from keystore. " + e.getMessage(), e);
        }
        
        // Use a known hosts file (if one has been provided)
        File knownHosts = config.getKnownHostsFile();
        if (knownHosts != null) {
            try {
                // The loaded host keys are what the server is checked against during
                // session.connect.
                jsch.setKnownHosts(knownHosts.getAbsolutePath());
            } catch (JSchException e) {
                throw new CustomToolException("Error loading known hosts file into SSH client. " + e.getMessage(), e);
            }
        }
        
        // Open a session
        Session session;
        try {
            // getPort throws CustomToolException for a non-integer or a value below 1; getSession
            // only builds the session and does not connect yet.
            session = jsch.getSession(config.getUsername(), config.getHost(), config.getPort());
        } catch (JSchException e) {
            throw new CustomToolException("Error creating SSH client session. " + e.getMessage(), e);
        }
        
        // If no known hosts file, no host key is known and the server is refused
        if (knownHosts == null) {
            session.setConfig("StrictHostKeyChecking", "yes");
        }
        
        // Attempt to connect
        int timeout = config.getTimeout();
        try {
            // timeout is in milliseconds, e.g. a configured "30" becomes 30000; the same bound is
            // reused for the channel connect.
            session.connect(timeout);
        } catch (JSchException e) {
            String err = "Error connecting to SSH server. " + e.getMessage();
            throw new CustomToolException(err, e);
        }
        if (session.isConnected()) {
            ChannelSftp sftp;
            try {
                // If the channel cannot be opened, the session is closed first so no SSH
                // connection outlives the exception.
                sftp = (ChannelSftp) session.openChannel("sftp");
            } catch (JSchException e) {
                if (session.isConnected()) {
                    session.disconnect();
                }
                throw new CustomToolException("Error opening the client SFTP channel. " + e.getMessage(), e);
            }
            
            // Connect SFTP channel
            try {
                sftp.connect(timeout);
            } catch (JSchException e) {
                if (session.isConnected()) {
                    session.disconnect();
                }
                throw new CustomToolException("Error connecting to SFTP server. " + e.getMessage(), e);
            }

            // Set home directory
            try {
                // lcd sets the channel's local directory, which relative local paths in later get,
                // put, lmkdir and lls commands resolve against; failing here closes both channel
                // and session.
                sftp.lcd(config.getHomeDirectory());
            } catch (SftpException e) {
                if (sftp.isConnected()) {
                    sftp.disconnect();
                }
                if (session.isConnected()) {
                    session.disconnect();
                }
                throw new CustomToolException("Error setting user's local home directory. " + e.getMessage(), e);
            }
            
            if (sftp.isConnected()) {
                Application.showMessage("Connected!");
                // Holds the transcript of all commands; it only becomes output after the last
                // command succeeds, since any failing command throws and the collected text is
                // dropped.
                StringBuilder sesh = new StringBuilder();
                // sftp session established, run commands
                for (SftpCommand command : commands) {
                    Application.showMessage("Running command");
                    try {
                        StringBuilder sb = new StringBuilder();
                        // Each entry is a prompt line built from the command's toString, then its
                        // output, e.g. "sftp> pwd\n" followed by "/home/user\n".
                        sb.append("sftp> ").append(command).append('\n');
                        sb.append(command.runCommand(sftp));
                        sesh.append(sb.toString());
                    } catch (SftpException | NumberFormatException e) {
                        if (sftp.isConnected()) {
                            sftp.disconnect();
                        }
                        if (session.isConnected()) {
                            session.disconnect();
                        }
                        String err = "Error running command: '" + command + "'. " + e.getMessage();
                        throw new CustomToolException(err, e);
                    }
                }
                // The channel is closed before the session it was opened on.
                if (sftp.isConnected()) {
                    sftp.disconnect();
                }
                if (session.isConnected()) {
                    session.disconnect();
                }
                // The transcript goes out as UTF-8 plain text, and the output manager's boolean
                // result becomes the tool's result.
                IToolInput msg = new DefaultTextInput(sesh.toString(), "UTF-8", "text/plain");
                return context.getOutputManager().runOutput("raw", msg, context);
            } else {
                // This path and the SSH failure below report and return false instead of throwing.
                context.report("Failed to connect to SFTP server.");
                if (session.isConnected()) {
                    session.disconnect();
                }
                return false;
            }
        } else {
            context.report("Failed to connect to SSH server.");
            return false;
        }
    }

    /**
     * Only checks that the fields are present and valid; commands are not parsed and nothing
     * connects.
     */
    public boolean isValidConfig(ICustomToolConfiguration configuration) {
        SftpClientConfig config = new SftpClientConfig(configuration);
        return config.isValidConfig();
    }

}
