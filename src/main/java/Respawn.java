import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * This is the respawn class. It stops the running peer, replaces the executable given as the only
 * argument with its "new" copy, starts it again and rolls back to the "old" copy if the new one
 * does not come up.
 */
public class Respawn
{
    public static void main( String[] args )
    {
    	// Deletes any previous log first, so each run starts with an empty log file.
    	createFile();
        ServerSocket serversock = null;

        // Exactly one argument is required; this check runs before the lock socket is taken.
        if (args.length != 1)
        {
            System.out.println("No executable to update");
            writeTxtFile("No executable to update, tool quit.\r\n");
            System.exit( 0 );
        }
        String executable = args[ 0 ];

        // Any exception in this block, including the port already being bound by another respawn,
        // ends at the catch below and exits.
        try
        {
            // the local server socket keeps a second respawn daemon from running at the same time
            serversock = new ServerSocket(49121, 1, InetAddress.getByName("127.0.0.1"));
            
            JDialog d = new JDialog(new JFrame(), "PEER updating");
            d.getContentPane().add(new JLabel("<html>&nbsp;Please be patient as the PEER updates.</html>"));
            d.pack();
            d.setVisible(true);
            
            // stop the peer process if it is running
            writeTxtFile("stopping PEER... \r\n");
            // Returns only once port 6555 refuses connections, or at once if the peer is not
            // listening at all.
            stopPEER();

            // if the <executable>new file exists, it replaces the current executable
            File newFile = new File(executable + "new");
            // Without a "new" copy the current executable is simply restarted.
            if ( newFile.exists() )
            {
                // kill the current exec file
                File curFile = new File(executable);
                if ( curFile.exists() )
                {
                	System.out.println("remove the old exec file.");
                	writeTxtFile("Removing old Exe file... \r\n");
                    // The delete result is ignored; if it fails, renameTo below fails too and the
                    // unchanged executable is started.
                    curFile.delete();
                }
                System.out.println( "rename the new file to exec file." );
                writeTxtFile("renaming the new file to exec file.... \r\n");
                if ( ! newFile.renameTo( new File( executable ) ) )
                {
                    System.out.println( "Failed to move new file to " + executable );
                    writeTxtFile( "Failed to move new executable file to " + executable + " \r\n" );
                }
            }
            else
            {
                writeTxtFile("new Exe file not exists... \r\n");
            }

            writeTxtFile( "starting new executable file " + executable + " \r\n" );
            // exec does not wait for the process, which is why isRunning polls the peer's port
            // afterwards.
            startPEER(executable);

            // Up to about 27 seconds: 9 connection attempts with 3 seconds of sleep after each
            // failure.
            if ( ! isRunning() )
            {
                // starting the new executable failed, roll back
                writeTxtFile("Failed to start upgraded exec file, roll back.... \r\n");
                System.out.println( "Failed to start upgraded exec file, roll back...." );
                File curFile = new File( executable );
                // The "old" copy is never created by this class, so rollback works only if it
                // already exists beside the executable; without it the current executable is kept.
                File old = new File( executable + "old" );
                if ( old.exists() )
                    curFile.delete();
                old.renameTo( curFile );

                writeTxtFile("starting the last executable file.... \r\n");
                startPEER(executable);
                if(!isRunning())
                {
                    // still failed to start peer (old version)
                    writeTxtFile("the last executable file could not start, you may need to reinstall.... \r\n");
                    // the user has to reinstall
                    JOptionPane.showMessageDialog(null,
                    	"PEER failed to upgrade, please reinstall!",
                    	"PEER Message",
                    	JOptionPane.ERROR_MESSAGE, null);
                    // Closed here because System.exit does not run the finally block.
                    closeSocket(serversock);
                    System.exit(0);
                }
                else
                    writeTxtFile("Finished to start old PEER executable file, clear temp file.... \r\n");
            }
            else
                writeTxtFile("Finished to start new PEER executable file, Good news! clear temp file.... \r\n");

            // delete temp file; a new copy that could not be moved in is kept
            if ( ! newFile.exists() )
                removeTempFiles(executable);
        }
        catch( Exception e )
        {
            System.out.println( "Failed to lock respawn daemon." );
            e.printStackTrace();
            System.exit( 0 );
        }
        finally
        {
            closeSocket(serversock);
        }

        // The dialog's frame keeps the Swing event thread alive, so an explicit exit is needed to
        // end the process.
        System.exit( 0 );
    }

    private static void closeSocket(ServerSocket serversock)
    {
        if ( serversock != null )
        {
            try
            {
                serversock.close();
            }
            catch( IOException ioe )
            {
                // ignore
            }
        }
    }

    /**
     * Start the new client process
     */
    private static void startPEER( String executable )
    {
        try
        {
            Runtime.getRuntime().exec( new String[] { executable } );
        }
        catch ( IOException ioe )
        {
            writeTxtFile("Can not start PEER GUI." + ioe.getMessage() + " \r\n");
            System.out.println("Failed to start process.  Very bad thing!!!!");
        }
    }

    /** Stop the running peer process if it is running */
    private static void stopPEER()
    {
        Socket socket = null;
        try
        {
            socket = new Socket(InetAddress.getByName("127.0.0.1"), 6555);
            while (socket != null)
            {
                // Any byte sent to port 6555 is taken as the stop request; a write failure leaves
                // the loop through the outer catch.
                socket.getOutputStream().write(1);
                socket.getOutputStream().flush();
                socket.close();
                // Gives the peer 3 seconds to shut down before checking whether it still listens.
                Thread.sleep(3000);
                try
                {
                    socket = new Socket(InetAddress.getByName("127.0.0.1"), 6555);
                }
                catch (Exception ee)
                {
                    socket = null;
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("Failed to connect PEER GUI. Maybe not running??");
        }
    }

    /**
     * Check if the peer process is running.
     *
     * @return	true: the peer is running, false: the peer is not running yet.
     */
    private static boolean isRunning()
    {
        Socket socket = null;
        int maxTimes = 10;
        int i = 1;
        // With i starting at 1 and maxTimes at 10, at most 9 attempts are made.
        while ( socket == null && i < maxTimes )
        {
            try
            {
                socket = new Socket(InetAddress.getByName("127.0.0.1"), 6555);
                socket.close();
            }
            catch (Exception ee)
            {
                socket = null;
            }

            if ( socket != null )
                return true;

            i++;
            try
            {
            	Thread.sleep(3000);
            }
            catch ( InterruptedException e )
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Remove the "old" and "new" temp copies of the executable after the respawn process.
     *
     * @param execFile	path of the executable
     * @return	always true
     */
    private static boolean removeTempFiles(String execFile)
    {
        File oldFile = new File(execFile + "old");
        File newFile = new File(execFile + "new");
        // Results are ignored; a missing file just fails to delete.
        oldFile.delete();
        newFile.delete();

        return true;
    }
	
	
	///// add for logging
	private static String path = System.getProperty("user.dir") + File.separator + "upatelog.txt";
	private static File logFile = new File(path);
	private static String readStr = "";
	
	// create a file
	private static void createFile()
	{
		try
		{
			if (logFile.exists())
				logFile.delete();
			logFile.createNewFile();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	// write text to a file
	private static void writeTxtFile(String strMsg)
	{		
		try
		{
			// Opened in append mode for each message, so every entry is on disk before the next
			// step; callers supply their own line breaks.
			FileWriter writer = new FileWriter(logFile, true);
			writer.write(getDateString() + " --- " + strMsg );
			writer.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private static String getDateString()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}
}
