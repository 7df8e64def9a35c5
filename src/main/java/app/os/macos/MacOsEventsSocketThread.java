/*
 * Runs a server thread that listens on a fixed port on localhost and hands each accepted
 * connection to its own MacOsSocketConnectionThread. The accept loop continues until setup fails,
 * or until a timeout, I/O error or other exception ends it. Only a SocketException lets the loop
 * go on to the next accept.
 */
package app.os.macos;

import app.core.logging.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class MacOsEventsSocketThread extends Thread {

    private ServerSocket serverSocket;

    @Override
    public void run() {
        // When setup fails, the thread ends without retrying.
        if (!setupServer()) {
            return; // Exit if server setup fails
        }
        while (true) {
            try { 
                if (serverSocket != null) {
                    // Each connection gets a new thread that is started at once, so this loop can
                    // return to accept without waiting for the client.
                    Socket server = serverSocket.accept(); // Blocks here until connection. 
                    handleIncomingRequestAsync(server);
                } else { 
                    Logger.get().log("Connection", "Server is null... " );
                    try {
                        sleep(1000);  
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } 
                }
            } catch (SocketException s) { 
                // SocketException is a subclass of IOException, so it must be caught first. It is
                // logged, and the loop keeps accepting.
                Logger.get().logError("Connection", "Server - Socket exits: " + s.getMessage() + " | " + s.getLocalizedMessage());
            } catch (SocketTimeoutException s) { 
                Logger.get().logError("Connection", "Socket timed out!");
                break;
            } catch (IOException e) { 
                Logger.get().logError("Connection", "Error: " + e.getMessage() + " | " + e.getLocalizedMessage());
                break;
            } catch (Exception e) { 
                Logger.get().logError("Connection", "Server running error: " + e.getMessage());
                break;
            }
        }
    }

    private boolean setupServer() {
        try { 
            // Bind to localhost specifically
            serverSocket = new ServerSocket(12131, 50, InetAddress.getByName("localhost"));  // The '50' is a typical backlog number
            // A timeout of zero makes accept wait indefinitely, so the SocketTimeoutException
            // branch in run is not reached with this setting.
            serverSocket.setSoTimeout(0);
            Logger.get().log("Services", "MacOS events socket server is started and listening...");
            return true;
       
        } catch (UnknownHostException e1) {
            Logger.get().logError("Services", "Server - creating socket error (Unknown host): " + e1.getLocalizedMessage());
        } catch (IOException e) {
            // IOException here includes the port already being bound, which this log reports as
            // another running instance.
            Logger.get().logError("Services", "Touch Portal Already running, restoring current running Touch Portal instance... ");
        } catch (Exception e) { 
            Logger.get().logError("Services", "Server setup error: " + e.getMessage());
        }
        return false;
    }
    
    private void handleIncomingRequestAsync(Socket socket) {
        Logger.get().log("Services", "MacOS events socket server accepting incoming connection...");
        MacOsSocketConnectionThread thread = new MacOsSocketConnectionThread(socket);
        thread.start(); 
    }
    
    
}
