/*
 * Starts an in-process Apache MINA SSHD server whose SFTP root is a temporary remote directory,
 * then runs SftpClientTool through HostStandIn against it and checks the files moved and the
 * transcript printed. Other tests cover refusal of an unknown host key, argument-count errors,
 * quote handling in QStringTokenizer and the validation messages of SftpClientConfig. The server
 * and paths are static, set once in startServer and shared by all tests until stopServer.
 */
package com.ellelia.soavirt.tool.sftp.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.api.tool.CustomToolException;
import com.ellelia.api.tool.ICustomToolConfiguration;
import com.ellelia.stubs.HostStandIn;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SftpClientToolTest {

    @TempDir
    static Path dir;
    static SshServer server;
    static Path remote, local, keystore, known;

    @BeforeAll
    static void startServer() throws Exception {
        // 256-bit EC keys serve as both the user key and the host key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair user = generator.generateKeyPair();
        KeyPair host = generator.generateKeyPair();
        keystore = dir.resolve("id_ecdsa");
        try (OutputStream out = Files.newOutputStream(keystore)) {
            // The user's private key is written in OpenSSH format with the comment "tester" and no
            // encryption options.
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(user, "tester", null, out);
        }
        remote = Files.createDirectory(dir.resolve("remote"));
        local = Files.createDirectory(dir.resolve("local"));
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; getPort gives the real one only after start.
        server.setPort(0);
        server.setKeyPairProvider(KeyPairProvider.wrap(host));
        // Only user tester presenting the generated public key gets in.
        server.setPublickeyAuthenticator((name, key, session) -> "tester".equals(name) && KeyUtils.compareKeys(user.getPublic(), key));
        // The remote directory is the server's root, so a remote path such as /b.txt lies inside
        // remote.
        server.setFileSystemFactory(new VirtualFileSystemFactory(remote));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.start();
        // For any port other than 22 known_hosts entries use the [host]:port form; it is written
        // after start because only then is the port known.
        known = Files.writeString(dir.resolve("known_hosts"),
                "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(host.getPublic()) + "\n");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop(true);
    }

    private static String runTool(String... settings) throws Exception {
        // Settings common to every run; the per-test settings are appended after them.
        List<String> args = new ArrayList<>(List.of("tool", SftpClientTool.class.getName(), "host=127.0.0.1",
                "port=" + server.getPort(), "username=tester", "keystore=" + keystore, "home=" + local));
        args.addAll(Arrays.asList(settings));
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, UTF_8));
        try {
            // The host must return true; a CustomToolException from the tool passes through to the
            // test.
            assertTrue(HostStandIn.run(args.toArray(new String[0])));
        } finally {
            System.setOut(out);
        }
        return buffer.toString(UTF_8);
    }

    @Test
    @Timeout(60)
    void runsCommandsAgainstServer() throws Exception {
        Files.writeString(local.resolve("a.txt"), "hello");
        // A listing longer than a pipe holds
        Path big = Files.createDirectory(local.resolve("big"));
        // 3000 entries make the lls output large enough for the case named above.
        for (int i = 0; i < 3000; i++) {
            Files.createFile(big.resolve("file-with-a-long-name-" + i));
        }
        // The commands run in index order, so the rename, get and rm act on files made by the
        // earlier puts.
        String printed = runTool("known=" + known, "command0=put a.txt", "command1=put a.txt keep.txt",
                "command2=rename a.txt b.txt", "command3=ls -l", "command4=get b.txt", "command5=rm b.txt",
                "command6=pwd", "command7=lmkdir made", "command8=lls big");
        assertEquals("hello", Files.readString(remote.resolve("keep.txt")));
        // a.txt was renamed to b.txt, and b.txt was then removed.
        assertFalse(Files.exists(remote.resolve("a.txt")) || Files.exists(remote.resolve("b.txt")));
        assertEquals("hello", Files.readString(local.resolve("b.txt")));
        assertTrue(Files.isDirectory(local.resolve("made")));
        // The transcript starts with "Output raw:" and echoes each command after "sftp> ",
        // followed by its output.
        assertTrue(printed.contains("Output raw:\nsftp> put a.txt\nUploading " + local.resolve("a.txt") + " to /"), printed);
        assertTrue(printed.contains("sftp> get b.txt\nFetching /b.txt to " + local), printed);
        assertTrue(printed.contains("sftp> rm b.txt\nsftp> pwd\n/\nsftp> lmkdir made\n"), printed);
        // Splitting into 3001 pieces means the name prefix occurs 3000 times, so the local listing
        // was printed in full.
        assertEquals(3001, printed.split("file-with-a-long-name-").length, printed);
        // Takes the lines between the ls -l echo and the next command: only keep.txt and b.txt
        // exist at that point.
        String[] listed = printed.split("sftp> ls -l\n")[1].split("sftp> get")[0].split("\n");
        assertEquals(2, listed.length, printed);
        for (String line : listed) {
            assertTrue(line.matches("-rw\\S+ .* (b|keep)\\.txt"), line);
        }
    }

    @Test
    void wrongArgumentCountFailsRun() {
        CustomToolException e = assertThrows(CustomToolException.class,
                () -> runTool("known=" + known, "command0=pwd", "command1=rm"));
        assertEquals("Error running command: 'rm'. Invalid number of arguments passed to the 'rm' command: 0", e.getMessage());
    }

    @Test
    void unknownHostKeyIsRefused() {
        // Without the known setting the server's host key is not recognized, so the connection is
        // rejected.
        CustomToolException e = assertThrows(CustomToolException.class, () -> runTool("command0=pwd"));
        assertTrue(e.getMessage().startsWith("Error connecting to SSH server. reject HostKey: [127.0.0.1]:"), e.getMessage());
    }

    @Test
    void tokenizesQuotedTokens() throws Exception {
        // Space and tab separate tokens, double and single quotes group words, and the trailing
        // space gives no empty token.
        QStringTokenizer tokenizer = new QStringTokenizer("put \"my file\"\t'b c' ");
        List<String> tokens = new ArrayList<>();
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        assertEquals(List.of("put", "my file", "b c"), tokens);
        // An unclosed quote is refused, and the message quotes the whole command.
        assertFails("Quote mismatch in command: 'get \"a b'.", () -> SftpCommand.getSftpCommand("get \"a b"));
    }

    private static void assertFails(String message, Executable executable) {
        assertEquals(message, assertThrows(CustomToolException.class, executable).getMessage());
    }

    private static ICustomToolConfiguration config(Map<String, String> settings) {
        // Keys that are not in the map read as the empty string.
        return key -> settings.getOrDefault(key, "");
    }

    @Test
    void checksConfiguration() throws Exception {
        // The port and timeout are not integers and no keystore is set; each getter fails on its
        // own.
        SftpClientConfig bad = new SftpClientConfig(config(Map.of("port", "x2", "timeout", "1.5")));
        assertFails("A Keystore File must be defined.", bad::getKeystoreFile);
        assertFails("Non-integer port field: x2", bad::getPort);
        assertFails("Non-integer timeout field: 1.5", bad::getTimeout);
        // Zero, a negative number and a nonexistent file are refused even though they parse.
        SftpClientConfig zero = new SftpClientConfig(config(Map.of("port", "0", "timeout", "-1", "keystore", "nowhere")));
        assertFails("Keystore file does not exist.", zero::getKeystoreFile);
        assertFails("Port must be a positive integer value", zero::getPort);
        assertFails("Timout value must be a positive integer.", zero::getTimeout);
        // A timeout of 2 comes back as 2000, scaled by 1000.
        assertEquals(2000, new SftpClientConfig(config(Map.of("timeout", "2"))).getTimeout());
    }
}
