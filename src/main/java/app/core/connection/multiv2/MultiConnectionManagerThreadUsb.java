/*
 * Runs a background thread that listens on the USB port set in Pref for TLS connections that must
 * present a client certificate, and hands each accepted socket to MultiConnectionManager tagged as
 * USB. run first builds the SSLServerSocket from two classpath stores through SecureSocketApi,
 * logging setup failures without rethrowing them, and then loops on accept. A SocketTimeoutException
 * ends the thread, while any other exception restarts the accept loop. If setup left no socket,
 * the loop logs and sleeps one second per pass instead of accepting.
 */
package app.core.connection.multiv2;

import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.utils.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class MultiConnectionManagerThreadUsb extends Thread {

    /**
     * Read once when the object is built; it appears only in log messages.
     */
    private String serverIp = Tools.getLocalIp();
    private int serverPort;

    private SSLServerSocket serverSocket;

    /**
     * The default port set here is replaced by Pref's USB port as soon as run starts.
     */
    public MultiConnectionManagerThreadUsb() {

        // Thread name
        super("MultiConnectionManagerThreadUsb");

        // Default port
        serverPort = 13145;
    }

    @Override
    public void run() {

        serverPort = Pref.get().getPortUsb();

        // Info
        Logger.get().log("MultipleConnection",
                "Starting service for listening for USB devices... (" + this.serverPort + ")");

        // Initialize the SSL server socket.
        //

        try {
            // Both streams come from the classpath and are handed to SecureSocketApi along with
            // Tools.getTheThing(); this thread never closes them.
            InputStream keystore = getClass().getResourceAsStream("/resources/tpc_icons_test_single_file.tpi");
            InputStream truststore = getClass().getResourceAsStream("/resources/tpc_icons_test_multiple_files_v2.tpi");
            serverSocket = SecureSocketApi.getServerSocketWithCert(this.serverPort, keystore, truststore,
                    Tools.getTheThing());
            // A timeout of zero makes accept block indefinitely rather than throw after a delay.
            serverSocket.setSoTimeout(0); // Wait for incoming connection for eternity
            serverSocket.setNeedClientAuth(true); // Require a client certificate
        } catch (UnknownHostException e) {
            // If getServerSocketWithCert throws, serverSocket stays null, and the accept loop
            // below falls into its null branch.
            Logger.get().logError("MultipleConnection",
                    "Could not create an incoming server for multiple connections (1): " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Logger.get().logError("MultipleConnection",
                    "Could not create an incoming server for multiple connections (2): " + e.getMessage());
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // Accept incomming connections, forver!
        //

        while (true) {
            try {
                while (true) {
                    // serverSocket is assigned only in the setup block above, so once it is null
                    // it stays null, and this branch logs every second for as long as the thread
                    // runs.
                    if (serverSocket != null) {
                        // Will trigger a thread wait when no incomming connection is present
                        SSLSocket connectionSocket = (SSLSocket) serverSocket.accept();

                        try {
                            // Buffer size
                            connectionSocket.setSendBufferSize(1024 * 1024);
                            // Both buffer sizes are 1024 * 1024 = 1,048,576 bytes, passed to the OS as
                            // a hint.
                            connectionSocket.setReceiveBufferSize(1024 * 1024);

                            connectionSocket.setTcpNoDelay(true);
                            // Once handed off, the socket belongs to MultiConnectionManager; this
                            // thread keeps no reference to it and never closes it.
                            MultiConnectionManager.get().createConnection(connectionSocket, ConnectionProtocol.USB);
                        } catch (final Exception e) {
                            try {
                                connectionSocket.close();
                            } catch (final IOException c) {
                            }
                            throw e;
                        }
                    } else {
                        // Error
                        try {
                            Logger.get().log("MultipleConnection", "Server is null... 11137 | " + serverIp + " |");
                            Thread.sleep(1 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (final SocketException s) {
                Logger.get().logError("MultipleConnection", "Server - Socket exits: " + s.getMessage() + " | "
                        + s.getLocalizedMessage());
                // Keep accepting after a socket error
                continue;
            } catch (final SocketTimeoutException s) {
                Logger.get().logError("MultipleConnection", "Socket timed out!");
            } catch (final IOException e) {
                Logger.get().logError("MultipleConnection", "Error: " + e.getMessage() + " | " + e.getLocalizedMessage());
                continue;
            } catch (final Exception e) {
                Logger.get().logError("MultipleConnection",
                        "Server running error: 11137 | " + serverIp + " | " + e.getMessage());
                continue;
            }
            // Reached after a SocketTimeoutException, and it ends run and the
            // thread.
            return;
        }
    }


}
