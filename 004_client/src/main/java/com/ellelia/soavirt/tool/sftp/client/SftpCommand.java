/*
 * Turns one configured command line into a command word and its arguments, and runs it over an
 * already connected ChannelSftp, returning text for the transcript. getSftpCommand tokenizes with
 * QStringTokenizer, so quoted arguments may contain spaces and lose their surrounding quotes; the
 * first token, uppercased, must name a Command constant. runCommand checks the argument count for
 * the chosen command first and throws SftpException with SSH_FX_OP_UNSUPPORTED when it is wrong,
 * so a bad count never reaches the channel. Remote work goes through channel methods; lmkdir and
 * lls act on the local side, resolved against the channel's local directory.
 */
package com.ellelia.soavirt.tool.sftp.client;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.ellelia.api.Application;
import com.ellelia.api.tool.CustomToolException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an SFTP command.
 */
public class SftpCommand {
    
    /**
     * Fixed at construction; selects the branch taken in runCommand.
     */
    private final Command command;
    /**
     * Tokens after the command word, in order; built from a list, so it may be empty but is not
     * null.
     */
    private final String[] args;
    
    /**
     * Constant names are the uppercase forms of the accepted command words, so renaming a constant
     * changes what getSftpCommand accepts and what toString prints.
     */
    private static enum Command {
        // File Transfer
        PUT, GET,
        
        // File Management
        RENAME, LN, RM, LMKDIR, BYE, EXIT, QUIT,
        
        // Directory Management
        CD, LCD, LS, PWD, RMDIR,
        
        // Permissions Management
        CHGRP, CHMOD, CHOWN, SYMLINK, MKDIR,
        
        // Local Host Manipulation
        LLS, LPWD, LUNMASK,
        
        // Miscellaneous
        HELP
    }
    
    /**
     * Only getSftpCommand creates instances.
     */
    private SftpCommand(Command command, String[] args) {
        this.command = command;
        this.args = args;
    }
    
    /**
     * @param commandStr The string to parse a command out of
     * @return  A new command object instantiated from the command string
     * @throws CustomToolException  If an error occurs
     */
    public static SftpCommand getSftpCommand(String commandStr) throws CustomToolException {
        List<String> args = new ArrayList<String>();
        try {
            // The tokenizer splits on space, tab, CR and LF and throws QuoteMismatchException from
            // its constructor if the first token has an unclosed quote.
            QStringTokenizer tokenizer = new QStringTokenizer(commandStr.trim());
            // A blank or whitespace-only string yields no tokens.
            if (!tokenizer.hasMoreTokens()) {
                throw new CustomToolException("Command is empty.");
            }
            // Uppercasing makes "ls", "LS" and "Ls" equal; valueOf throws IllegalArgumentException
            // for any other word, caught below as an unknown command.
            Command command = Command.valueOf(tokenizer.nextToken().toUpperCase());
            while (tokenizer.hasMoreTokens()) {
                // Example: put "my file.txt" /tmp gives PUT with args [my file.txt, /tmp].
                args.add(tokenizer.nextToken());
            }

            return new SftpCommand(command, args.toArray(new String[0]));
        } catch (QuoteMismatchException e) {
            // The wrapped exception's text includes the whole command string.
            throw new CustomToolException(e);
        } catch (IllegalArgumentException e) {
            throw new CustomToolException("Unknown command: '" + commandStr + "'.", e);
        }
    }

    /**
     * Runs the command over the provided SFTP channel
     * @param sftp SFTP Channel to run command 'on'
     * @return The string output of the command
     * @throws SftpException  If an error occurs
     */
    public String runCommand(ChannelSftp sftp) throws SftpException {
        // Every case checks args.length before touching the channel, so a wrong count ends with
        // SftpException and has no side effects.
        switch (command) {
            case GET:
                SimpleProgressMonitor getMonitor = new SimpleProgressMonitor();
                switch (args.length) {
                case 1:
                    // With one argument the file is fetched into ".", the channel's local
                    // directory set by lcd; the monitor records source and destination as JSch
                    // reports them.
                    sftp.get(args[0], ".", getMonitor);
                    break;
                case 2:
                    sftp.get(args[0], args[1], getMonitor);
                    break;
                default:
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'get' command: " + args.length);
                }
                // Returns one "Fetching src to dest" line per file JSch starts, or an empty string
                // if none started.
                return getMonitor.getProgress();
            case PUT:
                SimpleProgressMonitor putMonitor = new SimpleProgressMonitor();
                switch (args.length) {
                case 1:
                    // Mirrors get: the local file goes into ".", here the channel's remote working
                    // directory.
                    sftp.put(args[0], ".", putMonitor);
                    break;
                case 2:
                    sftp.put(args[0], args[1], putMonitor);
                    break;
                default:
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'put' command: " + args.length);
                }
                return putMonitor.getProgress();
            case RENAME:
                if (args.length != 2) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'rename' command: " + args.length);
                }
                sftp.rename(args[0], args[1]);
                return "";
            case LN:
                if (args.length != 2) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'ln' command: " + args.length);
                }
                // ln and symlink both map to symlink(args[0], args[1]): the first argument is the
                // link target, the second the new link path.
                sftp.symlink(args[0], args[1]);
                return "";
            case RM:
                if (args.length != 1) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'rm' command: " + args.length);
                }
                sftp.rm(args[0]);
                return "";
            case LMKDIR:
                if (args.length != 1) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'lmkdir' command: " + args.length);
                }
                // A relative path is resolved against the channel's local directory, not the JVM's
                // working directory.
                File f = new File(args[0]);
                if (!f.isAbsolute()) {
                    f = new File(sftp.lpwd(), args[0]);
                }
                // mkdirs also creates missing parents; its result is not checked, so an existing
                // directory does not throw.
                f.mkdirs();
                return "";
            case BYE:
            case EXIT:
            case QUIT:
                if (args.length != 0) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'bye/exit/quit' command: " + args.length);
                }
                // quit closes the channel that later commands in the same run would use.
                sftp.quit();
                return "";
            case CD:
                if (args.length != 1) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'cd' command: " + args.length);
                }
                sftp.cd(args[0]);
                return "";
            case LCD:
                if (args.length != 1) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'lcd' command: " + args.length);
                }
                sftp.lcd(args[0]);
                return "";
            case LS:
                switch (args.length) {
                case 0:
                    // Without arguments the remote working directory is listed with dot entries
                    // hidden.
                    return getNames(sftp.ls("."), false, false);
                case 1:
                    // A single argument starting with "-" is read as flags for "."; an "l"
                    // anywhere selects long lines and an "a" shows dot entries, e.g. "-la" sets
                    // both.
                    if (args[0].startsWith("-")) {
                        return getNames(sftp.ls("."), args[0].contains("l"), args[0].contains("a"));
                    } else {
                        return getNames(sftp.ls(args[0]), false, false);
                    }
                case 2:
                    // With two arguments the first is taken as flags without checking for a
                    // leading "-", and the second is the path, e.g. ls -l /data.
                    return getNames(sftp.ls(args[1]), args[0].contains("l"), args[0].contains("a"));
                default:
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguements passed to the 'ls' args: " + args.length);
                }
            case PWD:
                if (args.length != 0) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'pwd' command: " + args.length);
                }
                // The newline keeps the next transcript prompt on its own line.
                return sftp.pwd() + "\n";
            case RMDIR:
                if (args.length != 1) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'rmdir' command: " + args.length);
                }
                sftp.rmdir(args[0]);
                return "";
            case CHGRP:
                if (args.length != 2) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'chgrp' command: " + args.length);
                }
                // Group and owner are numeric ids parsed in decimal; a non-numeric value throws
                // NumberFormatException, which execute catches.
                sftp.chgrp(Integer.parseInt(args[0]), args[1]);
                return "";
            case CHMOD:
                if (args.length != 2) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'chmod' command: " + args.length);
                }
                // permission modes are given in octal, as in the sftp command line client
                sftp.chmod(Integer.parseInt(args[0], 8), args[1]);
                return "";
            case CHOWN:
                if (args.length != 2) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'chown' command: " + args.length);
                }
                sftp.chown(Integer.parseInt(args[0]), args[1]);
                return "";
            case SYMLINK:
                if (args.length != 2) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'symlink' command: " + args.length);
                }
                sftp.symlink(args[0], args[1]);
                return "";
            case MKDIR:
                if (args.length != 1) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'mkdir' command: " + args.length);
                }
                sftp.mkdir(args[0]);
                return "";
            case LPWD:
                if (args.length != 0) {
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguments passed to the 'lpwd' command: " + args.length);
                }
                // Same newline rule as pwd.
                return sftp.lpwd() + "\n";
            case LLS:
                // Arguments go to a local ls process as separate argv entries, with no shell
                // involved, e.g. lls -l docs runs ["ls", "-l", "docs"].
                String[] processArgs = null;
                switch (args.length){
                case 0:
                    processArgs = new String[]{"ls"};
                    break;
                case 1:
                    processArgs = new String[]{"ls", args[0]};
                    break;
                case 2:
                    processArgs = new String[]{"ls", args[0], args[1]};
                    break;
                default:
                    throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED,
                                            "Invalid number of arguements passed to the 'lls' args: " + args.length);
                }
                // Runs in the channel's local directory so relative paths agree with lcd.
                return runLocalShell(processArgs, sftp.lpwd());
            case LUNMASK:
                // TODO: Implement this method
            case HELP:
                // TODO: Implement this method
                throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED, "command not implemented - " + command.name());
            // No current constant reaches this; the branch lets the method compile and covers
            // constants added to the enum without a case.
            default:
                throw new SftpException(ChannelSftp.SSH_FX_OP_UNSUPPORTED, "Invalid command - " + command.name());
        }
    }

    /**
     * Starts the process in dir, reads its merged output to the end, then waits; the exit status
     * is not checked, so ls error text comes back as ordinary output. Only a failure to start
     * surfaces, as SftpException with SSH_FX_FAILURE.
     */
    private static String runLocalShell(String[] args, String dir) throws SftpException {
        ProcessBuilder builder = new ProcessBuilder(args);
        builder.directory(new File(dir));
        // One stream, read to its end before the wait, so no full pipe can stop the listing
        builder.redirectErrorStream(true);
        OutputStream out = null;
        try {
            Process p = builder.start();
            // Standard input is never written; it is kept only so the finally block can close it.
            out = p.getOutputStream();
            // With redirectErrorStream(true) the error stream is always at end of stream, so
            // readAll gets all the text from the first stream.
            String output = readAll(p.getInputStream(), p.getErrorStream());
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                Application.showMessage(e.getMessage());
                // The output is already fully read, so it is still returned; the interrupt flag is
                // restored for the caller.
                Thread.currentThread().interrupt();
            }
            return output;
        } catch (IOException e) {
            throw new SftpException(ChannelSftp.SSH_FX_FAILURE, e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Application.showMessage(e.getMessage());
                }
            }
        }
    }
    
    /**
     * Reads each non-null stream to its end with the platform default charset and appends "\n"
     * after every line, so "\r\n" endings become "\n" and a missing final newline is added. An
     * IOException is shown as a message, keeps the text read so far and moves on to the next
     * stream; each reader is closed after its stream.
     */
    private static String readAll(InputStream... streams) {
        StringBuilder output = new StringBuilder();
        BufferedReader reader = null;
        for (InputStream stream : streams) {
            if (stream != null) {
                try {
                    reader = new BufferedReader(new InputStreamReader(stream));
                    String line = reader.readLine();
                    while (line != null) {
                        output.append(line).append("\n");
                        line = reader.readLine();
                    }
                } catch (IOException e) {
                    Application.showMessage(e.getMessage());
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Application.showMessage(e.getMessage());
                        }
                    }
                }
            }
        }
        return output.toString();
    }

    /**
     * Unless listAll is set, every name starting with "." is skipped, including "." and "..";
     * longName uses the server's long listing line instead of the bare name.
     */
    private static String getNames(List<ChannelSftp.LsEntry> entries, boolean longName, boolean listAll) {
        StringBuilder output = new StringBuilder();
        for (ChannelSftp.LsEntry entry : entries) {
            String name = entry.getFilename();
            if (listAll || !name.startsWith(".")) {
                if (longName) {
                    output.append(entry.getLongname()).append("\n");
                } else {
                    output.append(name).append("\n");
                }
            }
        }
        return output.toString();
    }
    
    /**
     * Prints the lowercase command word and the arguments joined by single spaces; quotes removed
     * during parsing are not restored, so "my file" prints as my file.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(command.name().toLowerCase());
        for (String arg : args) {
            sb.append(" ").append(arg);
        }
        return sb.toString();
    }

}
