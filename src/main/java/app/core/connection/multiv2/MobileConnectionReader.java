/*
 * Reads a UTF-8 text stream line by line on its own thread and passes each line to a listener. run
 * keeps reading until end of stream or a socket or TLS error clears the flag, and it retries after
 * other errors. kill only clears the flag, which is checked between read attempts, so a
 * thread blocked in readLine stays there until the stream gives a line, ends or fails.
 */
package app.core.connection.multiv2;

import app.core.logging.Logger;
import app.utils.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

public class MobileConnectionReader extends Thread {
    private BufferedReader reader;
    public interface MobileConnectionReaderListener
    {
        void onNewMessage(String str);
    }

    private MobileConnectionReaderListener listener;
    /**
     * Cleared by kill, by end of stream or by socket and TLS errors; it is checked only after the inner read loop
     * has returned.
     */
    private volatile boolean isRunning = true;

    public MobileConnectionReader(InputStream is, MobileConnectionReaderListener listener) {
        super("MobileConnectionReader");
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run.
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.listener = listener;
    }

    @Override
    public void run() {
        while (isRunning)
        {
            try {
                String message = "";
                // readLine returns null at end of stream, which stops the reader.
                while ((message = reader.readLine()) != null) {
                    if (listener != null)
                        listener.onNewMessage(message);
                    else
                        Logger.get().logError("MultipleConnection", "Could not handle incoming message: Listener is null");
                }
                isRunning = false;
            } catch (SocketException e) {
                Logger.get().logError("MultipleConnection", "Could not read from the connection (3): "+e.getMessage());
                e.printStackTrace();
                // A socket error is treated as final and stops the reader.
                isRunning = false;
            } catch (SSLException e)
            {
                // A TLS failure is treated as a peer using an older, incompatible protocol, and it
                // also stops the reader.
                Logger.get().logError("MultipleConnection", "It seems you are connection with an old version of Touch Portal. Please update your mobile device version of Touch Portal to 4 or higher.");
                e.printStackTrace();
                isRunning = false;
            } catch (IOException e) {
                // Other I/O errors and any runtime exception are logged, and the loop keeps
                // isRunning and tries again after the sleep.
                Logger.get().logError("MultipleConnection", "Could not read from the connection (1): "+e.getMessage());
                e.printStackTrace();
            }catch (Exception e)
            {
                Logger.get().logError("MultipleConnection","Could not read from the connection (2): "+e.getMessage());
                e.printStackTrace();
            }
            Tools.sleep(1);
        }
    }

    public void kill() {
        this.isRunning = false;
    }
}
