/*
 * Reads UTF-8 text lines from a socket stream and passes each line to the listener. The outer loop
 * restarts reading after general read errors. The end of the stream, a SocketException, or kill,
 * stops it.
 */
package app.os.macos;

import app.core.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

public class MacOsSocketConnectionMessageReaderThread extends Thread {
    
    private BufferedReader reader;
    private Listener listener;
    private boolean isRunning = true;    

    public interface Listener{
        public void onNewMessage(String message);
    }
    
    public MacOsSocketConnectionMessageReaderThread(InputStream is, Listener listener){
        
        try {
            // UTF-8 is a standard charset on every Java platform, so this catch is not expected to
            // run.
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        this.listener = listener;
    }

    @Override
    public void run(){
        // When the stream ends, readLine returns null and the inner loop exits, which also stops
        // the outer loop. After other read errors, reading starts again until kill or a SocketException.
        while(isRunning){
            try {
                String message = "";

                while((message = 
                    reader.readLine() )!= null ) {
                    if(listener != null){
                        this.listener.onNewMessage(message);
                    }else{
                        Logger.get().logError("Services", "Could not handle incoming message: Listener is null");
                    }
                }
                isRunning = false;

            } catch (SocketException e) {
                Logger.get().logError("Services", "Could not read from the connection (3): "+e.getMessage());
                e.printStackTrace();
				isRunning = false;
            } catch (IOException e) {
                Logger.get().logError("Services", "Could not read from the connection (1): "+e.getMessage());
                e.printStackTrace();
			}
			catch (Exception e) {
				Logger.get().logError("Services", "Could not read from the connection (2): "+e.getMessage());
                e.printStackTrace();
			} 
		}
    }
    
    /**
     * This only clears the flag. A readLine that is blocked is released when the socket is closed,
     * as MacOsSocketConnectionThread.kill does.
     */
    public void kill(){ 
        this.isRunning = false;
    }
}
