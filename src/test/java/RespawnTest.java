/*
 * Runs Respawn in a child JVM built from target/classes, with a temporary folder as its working
 * directory, and checks what it prints, its log upatelog.txt, the files peer, peernew and peerold,
 * and whether anything answers on loopback port 6555. Each test first writes executable copies
 * into "peer dir" and, where needed, starts the current copy and waits for the port. It then runs
 * Respawn and asserts on the results. After every test stopPeer asks any peer still answering to
 * stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Respawn as a user does, in its own JVM with a temporary folder as its working directory,
 * against copies of the PEER stand-in in stubs/peer kept in a folder whose name has a space.
 */
public class RespawnTest
{
    /** A PEER that exits at once and never answers on 6555. */
    private static final String FAILS = "#!/bin/sh\nexit 0\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void stopPeer() throws Exception
    {
        // Up to 50 rounds, 200 ms apart (about ten seconds); each round connects, writes a stop
        // byte and repeats until nothing answers, so the next test cannot find an old peer still
        // listening.
        for (int i = 0; i < 50 && answers(true); i++)
            Thread.sleep(200);
    }

    @Test
    public void noExecutableGiven() throws Exception
    {
        File dir = temp.getRoot();
        // The log is not cleared between the rounds, so the second log check also matches the
        // first round's entry.
        for (String[] args : new String[][] { {}, { "a", "b" } })
        {
            assertTrue(run(dir, args).contains("No executable to update"));
            assertTrue(log(dir).contains("No executable to update, tool quit."));
        }
    }

    @Test
    public void secondRespawnIsRefused() throws Exception
    {
        File peer = peer("peer", "current");
        peer("peernew", "new");
        // Holding port 49121 on loopback makes Respawn's own lock fail; the socket closes only
        // after Respawn has ended.
        try (ServerSocket lock = new ServerSocket(49121, 1, InetAddress.getByName("127.0.0.1")))
        {
            assertTrue(run(temp.getRoot(), peer.getPath()).contains("Failed to lock respawn daemon."));
        }
        // A refused run leaves both copies exactly as written.
        assertTrue(Files.readString(peer.toPath()).endsWith("// current\n"));
        assertTrue(Files.readString(new File(peer + "new").toPath()).endsWith("// new\n"));
    }

    @Test
    public void update() throws Exception
    {
        // The current copy must already answer before Respawn runs, so there is a running peer to
        // replace.
        File peer = start(peer("peer", "current"));
        peer("peernew", "new");
        run(temp.getRoot(), peer.getPath());
        assertTrue(Files.readString(peer.toPath()).endsWith("// new\n"));
        assertFalse(new File(peer + "new").exists());
        assertFalse(new File(peer + "old").exists());
        assertTrue(answers(false));
        assertTrue(log(temp.getRoot()).trim().endsWith("Finished to start new PEER executable file, Good news! clear temp file...."));
    }

    @Test
    public void restartWithoutNewCopy() throws Exception
    {
        File peer = start(peer("peer", "current"));
        run(temp.getRoot(), peer.getPath());
        // With no peernew, the current copy keeps its content, yet a peer answers afterwards.
        assertTrue(log(temp.getRoot()).contains("new Exe file not exists..."));
        assertTrue(Files.readString(peer.toPath()).endsWith("// current\n"));
        assertTrue(answers(false));
    }

    @Test
    public void rollBack() throws Exception
    {
        File peer = peer("peer", "current");
        // This peernew exits at once and never answers, so Respawn has to fall back to peerold.
        executable("peernew", FAILS);
        peer("peerold", "old");
        run(temp.getRoot(), peer.getPath());
        assertTrue(Files.readString(peer.toPath()).endsWith("// old\n"));
        assertTrue(answers(false));
        String log = log(temp.getRoot());
        int rolledBack = log.indexOf("Failed to start upgraded exec file, roll back....");
        assertTrue(rolledBack >= 0);
        // The roll-back entry must come before the entry for starting the old copy.
        assertTrue(log.indexOf("Finished to start old PEER executable file, clear temp file....") > rolledBack);
    }

    @Test
    public void reinstall() throws Exception
    {
        File peer = peer("peer", "current");
        executable("peernew", FAILS);
        // With a failing peernew and no peerold, Respawn does not end, so it is started directly
        // rather than through run.
        Process respawn = respawn(temp.getRoot(), peer.getPath()).start();
        try
        {
            for (int i = 0; i < 120 && !log(temp.getRoot()).contains("you may need to reinstall"); i++)
                Thread.sleep(1000);
            String log = log(temp.getRoot());
            assertTrue(log.contains("the last executable file could not start, you may need to reinstall...."));
            // every entry, the failed start's too, ends its own line
            assertEquals(log.split(" --- ", -1).length, log.split("\r\n", -1).length);
            Thread.sleep(1000);
            // Respawn is still running a second after giving up.
            assertTrue(respawn.isAlive());
        }
        finally
        {
            // Waiting for the forced exit ends the JVM before the temporary folder is deleted.
            respawn.destroyForcibly().waitFor();
        }
    }

    private ProcessBuilder respawn(File dir, String... args)
    {
        // Four fixed entries are the test JVM's java binary, -cp, the class folder and the main
        // class; with args {"a","b"} the command has 6 entries.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = new File("target/classes").getAbsolutePath();
        command[3] = "Respawn";
        System.arraycopy(args, 0, command, 4, args.length);
        // Merging stderr lets run capture everything Respawn prints in one file.
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
    }

    /** Runs Respawn to its end, within two minutes, and returns what it printed; it always exits 0. */
    private String run(File dir, String... args) throws Exception
    {
        File out = temp.newFile();
        Process respawn = respawn(dir, args).redirectOutput(out).start();
        boolean ended = respawn.waitFor(120, TimeUnit.SECONDS);
        // Forcing an end and waiting for it also covers a timeout, so exitValue below cannot throw
        // on a live process.
        respawn.destroyForcibly().waitFor();
        assertTrue("Respawn did not end", ended);
        assertEquals(0, respawn.exitValue());
        return Files.readString(out.toPath());
    }

    private static String log(File dir) throws IOException
    {
        File log = new File(dir, "upatelog.txt");
        // A missing log reads as empty, so contains checks fail instead of throwing.
        return log.exists() ? Files.readString(log.toPath()) : "";
    }

    /** A copy of the stand-in, told apart from the others by its last line. */
    private File peer(String name, String mark) throws IOException
    {
        // The appended "// mark" line is what the endsWith checks use to tell the copies apart.
        return executable(name, Files.readString(new File("stubs/peer").toPath()) + "// " + mark + "\n");
    }

    /** An executable file in a folder whose name has a space. */
    private File executable(String name, String content) throws IOException
    {
        File folder = new File(temp.getRoot(), "peer dir");
        // The folder is shared by every copy in a test, so an already existing folder is fine.
        folder.mkdirs();
        File file = new File(folder, name);
        Files.writeString(file.toPath(), content);
        file.setExecutable(true);
        return file;
    }

    private static File start(File peer) throws Exception
    {
        // The process handle is dropped; the peer is stopped later through the stop byte on port
        // 6555.
        new ProcessBuilder(peer.getPath()).start();
        // Polls up to 100 times, 300 ms apart, about 30 seconds.
        for (int i = 0; i < 100 && !answers(false); i++)
            Thread.sleep(300);
        assertTrue(answers(false));
        return peer;
    }

    /** Whether the PEER answers on 6555; with stop, it is also asked to stop. */
    private static boolean answers(boolean stop)
    {
        // Any IOException, such as a refused connection, means no answer.
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), 6555))
        {
            if (stop)
                socket.getOutputStream().write(1);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
