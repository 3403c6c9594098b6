package com.ellelia.soavirt.tool.sftp.client;

import com.ellelia.api.tool.CustomToolException;
import com.ellelia.api.tool.ICustomToolConfiguration;
import com.ellelia.soavirt.util.AbstractConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * SFTP client configuration settings container class.
 */
public class SftpClientConfig extends AbstractConfig {

    private static final FieldSpec HOME_DIR = defineField("home", System.getProperty("user.home"));
    private static final FieldArraySpec COMMANDS = defineFieldArray("command", 10);
    private static final FieldSpec HOST = defineField("host", "localhost");
    private static final FieldSpec PORT = defineField("port", "22");
    private static final FieldSpec USERNAME = defineField("username");
    private static final FieldSpec KEYSTORE = defineField("keystore");
    private static final FieldSpec KNOWN_HOSTS = defineField("known");
    private static final FieldSpec TIMEOUT = defineField("timeout", "30");

    public SftpClientConfig(ICustomToolConfiguration config) {
        super(config);
    }
    
    /**
     * @return Initial directory the client should start in
     */
    public String getHomeDirectory() {
        return getField(HOME_DIR).getValue();
    }
    
    /**
     * @return List of SFTP commands that will be run when this tool is executed.
     *         This method is not intended to be invoked until this configuration
     *         has been validated.
     * @throws CustomToolException  If an error occurs
     */
    public List<SftpCommand> getCommands() throws CustomToolException {
        List<String> values = getFieldArray(COMMANDS).getValues();
        List<SftpCommand> commands = new ArrayList<SftpCommand>(values.size());
        for (String value : values) {
            SftpCommand command = SftpCommand.getSftpCommand(value);
            commands.add(command);
        }
        return commands;
    }
    
    /**
     * @return The hostname or IP address of the SFTP server
     */
    public String getHost() {
        return getField(HOST).getValue();
    }
    
    /**
     * @return The TCP port used for SSH
     * @throws CustomToolException  If an error occurs
     */
    public int getPort() throws CustomToolException {
        Field port = getField(PORT);
        try {
            int p = port.getInteger();
            if (p < 1) {
                throw new CustomToolException("Port must be a positive integer value");
            }
            return p;
        } catch (NumberFormatException e) {
            throw new CustomToolException("Non-integer port field: " + port.getValue(), e);
        }
    }
    
    /**
     * @return The authorized user to log in as
     */
    public String getUsername() {
        return getField(USERNAME).getValue();
    }
    
    /**
     * @return The keystore file used for authentication with the server
     * @throws CustomToolException  If an error occurs
     */
    public File getKeystoreFile() throws CustomToolException {
        File keystore = getField(KEYSTORE).getFile();
        if (keystore == null) {
            throw new CustomToolException("A Keystore File must be defined.");
        }
        if (!keystore.exists()) {
            throw new CustomToolException("Keystore file does not exist.");
        }
        return keystore;
    }
    
    /**
     * @return An optional known hosts file that will be used in the
     *         verification of the server host
     */
    public File getKnownHostsFile() {
        return getField(KNOWN_HOSTS).getFile();
    }
    
    /**
     * @return Maximum number of milliseconds to wait for connections
     *         to complete (configured in seconds)
     * @throws CustomToolException  If an error occurs
     */
    public int getTimeout() throws CustomToolException {
        Field timeout = getField(TIMEOUT);
        try {
            int t = timeout.getInteger();
            if (t < 1) {
                throw new CustomToolException("Timout value must be a positive integer.");
            }
            return Long.valueOf(TimeUnit.SECONDS.toMillis(t)).intValue();
        } catch (NumberFormatException e) {
            throw new CustomToolException("Non-integer timeout field: " + timeout.getValue(), e);
        }
    }
    
    /**
     * @return  True if all fields are present and valid, false otherwise
     */
    public boolean isValidConfig() {
        return isReady(new FieldSpec[]{HOME_DIR, USERNAME, COMMANDS, KEYSTORE, HOST, PORT, TIMEOUT});
    }

}
