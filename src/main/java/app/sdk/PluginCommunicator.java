/*
 * Runs a background TCP listener that accepts plugin connections and hands each accepted socket to
 * its own PluginCommunicationInstanceThread. run first works out the bind address from the plugin
 * network preference, then loops on accept until cancel clears the running flag or a socket error
 * ends the loop. cancel closes the server socket, which makes a blocked accept throw a
 * SocketException that the loop treats as a normal stop. The loop calls cancel itself on exit, so
 * a stopped listener stays stopped.
 */
package app.sdk;

import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.utils.PubSub;
import app.utils.Tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

public class PluginCommunicator extends Thread {

    private volatile ServerSocket serverSocket;
    /**
     * Default bind address, replaced in run when the preference names an interface or an address.
     */
    private String serverIp = "127.0.0.1";
    private int serverPort = 12136;

    /**
     * Loop flag read by run and cleared by cancel, which may be called from another thread, hence
     * atomic.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    public PluginCommunicator(int port) throws IOException {
        this.serverPort = port;
    }

    @Override
    public void run() {

        try {
            // create socket connection
            // first check if a network interface needs to be bound to
            String networkEnabledIp = Pref.get().getPluginNetworkIp();

            // An empty or blank preference keeps the loopback address, so only local processes can
            // connect.
            if (networkEnabledIp == null || networkEnabledIp.isBlank()) {
                // normal behaviour
            }
            else {
                // use network interface
                if (networkEnabledIp.equalsIgnoreCase("self")) {
                    // get own IP first
                    serverIp = Tools.getCurrentNetworkInterface().getIp();
                    if (serverIp == null || serverIp.isBlank()) {
                        Logger.get().logError("Plugin System", "Server - creating socket error: Networked interface could not be retrieved. Using 127.0.0.1 instead.");
                        serverIp = "127.0.0.1";
                    }
                }
                else {
                    // some other ip was given
                    serverIp = networkEnabledIp;
                }
            }

            // Backlog of 50 pending connections; a timeout of 0 makes accept wait without limit.
            serverSocket = new ServerSocket(serverPort, 50, InetAddress.getByName(serverIp));
            serverSocket.setSoTimeout(0);
        }
        catch (UnknownHostException e1) {
            Logger.get().logError("Plugin System", "Server - creating socket error: " +serverIp + " | " + serverPort + " | "  + e1.getLocalizedMessage());
        }
        catch (IOException e1) {
            Logger.get().logError("Plugin System", "Server - creating socket error: " +serverIp + " | " + serverPort + " | "  + e1.getLocalizedMessage());
        }

        while(isRunning.get()) {
            try {
                if (serverSocket != null) {
                    Logger.get().log("Plugin System", "(" + serverIp + ") Waiting for request on port " + serverSocket.getLocalPort() + "...");
                    // Blocks until a plugin connects; each connection is handed off at once so the
                    // listener returns to accept.
                    Socket server = serverSocket.accept();
                    // Disables Nagle's algorithm so small messages on the accepted connection are
                    // sent without delay.
                    server.setTcpNoDelay(true);
                    handleIncomingRequestAsync(server);
                }
                else {
                    // retry
                    try {
                        // Waits a second before each retry at the same address and port; a failed
                        // bind throws an exception that the outer catches handle.
                        Thread.sleep(1000);
                        // create socket connection
                        serverSocket = new ServerSocket(serverPort, 50, InetAddress.getByName(serverIp));
                        serverSocket.setSoTimeout(0);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }



                }

            }
            catch (SocketException s) {
                // A message containing "closed" is taken as the socket having been closed by
                // cancel and ends the loop; "Address already in use" also ends it, and any other
                // socket error is logged and retried after a second.
                if(!s.getMessage().contains("closed")) {
                    if(s.getMessage().contains("Address already in use")) {
                        Logger.get().logError("Plugin System", "Error starting plugin communication service. Address and port already in use. Try to restart the PC.");
                        break;
                    }
                    else {
                        Logger.get().logError("Plugin System", "Server - Socket exits: " +s.getMessage() + " | " + s.getLocalizedMessage());
                    }

                    // sleep, then keep listening
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                break;
            }
            catch(SocketTimeoutException s) {
                Logger.get().logError("Plugin System", "Socket timed out!");
                break;
            }
            catch(IOException e) {
                Logger.get().logError("Plugin System", "Error: " +e.getMessage() + " | " + e.getLocalizedMessage());
                break;
            }
        }

        // Reached on every exit from the loop; calling cancel here unregisters from PubSub and
        // closes the socket even when the loop ended from an error.
        Logger.get().log("Plugin System", "The plugin registration communication thread has stopped. If not shutting down, please restart Touch Portal.");
        this.cancel();
    }

    /**
     * Each plugin connection runs on its own thread, so a slow plugin does not hold up accepting
     * others.
     */
    private void handleIncomingRequestAsync(Socket socket) {
        Logger.get().log("Plugin System", "Creating plugin instance connection on port "+ socket.getLocalPort() + " on " + socket.getInetAddress().getHostAddress());
        PluginCommunicationInstanceThread thread = new PluginCommunicationInstanceThread(socket);
        thread.start();
    }

    /**
     * Unregisters from PubSub, closes the socket to break a blocking accept, then clears the flag
     * so run leaves its loop; close errors are ignored.
     */
    public void cancel() {
        try {
            PubSub.get().unregister(this);
            if (serverSocket != null) {
                serverSocket.close();
            }
            isRunning.set(false);
        } catch (IOException e) {
        }
    }

}
