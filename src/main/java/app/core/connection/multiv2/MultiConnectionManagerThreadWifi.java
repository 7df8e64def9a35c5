/*
 * Runs a background thread that listens on the Wi-Fi port set in Pref for TLS connections that
 * require a client certificate, and passes each accepted socket to MultiConnectionManager tagged
 * as WIFI. Setup matches the USB listener except for a different truststore resource and numbered
 * log messages. A failure while taking an accepted connection closes that socket and accepting
 * goes on; any other exception from the accept loop, SocketException included, ends the thread. A
 * missing server socket ends it after a one-second pause.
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

public class MultiConnectionManagerThreadWifi extends Thread {

    /**
     * This initial value is overwritten by Pref's Wi-Fi port at the start of run.
     */
    private int serverPort = 12135;

    private SSLServerSocket serverSocket;

    @Override
    public void run() {

        serverPort = Pref.get().getPortWifi();

        // Info
        Logger.get().log("MultipleConnection", "Starting service for listening for Wifi devices... (" + this.serverPort + ")");

        // Initialize the SSL server socket.
        //

        try {
            InputStream keystore = getClass().getResourceAsStream("/resources/tpc_icons_test_single_file.tpi");
            // This uses the same keystore resource as the USB listener but a different truststore,
            // so the two listeners may accept different client certificates.
            InputStream truststore = getClass().getResourceAsStream("/resources/tpc_icons_test_multiple_files_v6.tpi");
            serverSocket = SecureSocketApi.getServerSocketWithCert(this.serverPort, keystore, truststore,
                Tools.getTheThing());
            serverSocket.setSoTimeout(0);// Wait for incoming connection for eternity
            serverSocket.setNeedClientAuth(true);
        } catch (UnknownHostException e) {
            // Each setup failure gets its own number, 1 to 7, so the log shows which step failed.
            // serverSocket is left null if creation itself threw.
            Logger.get().logError("MultipleConnection", "FATAL ERROR (1)");
            e.printStackTrace();
        } catch (IOException e) {
            Logger.get().logError("MultipleConnection", "FATAL ERROR (2)");
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Logger.get().logError("MultipleConnection", "FATAL ERROR (3)");
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            Logger.get().logError("MultipleConnection", "FATAL ERROR (4)");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Logger.get().logError("MultipleConnection", "FATAL ERROR (5)");
            e.printStackTrace();
        } catch (CertificateException e) {
            Logger.get().logError("MultipleConnection", "FATAL ERROR (6)");
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Logger.get().logError("MultipleConnection", "FATAL ERROR (7)");
            e.printStackTrace();
        }

        // Accept incomming connections until an error occurs
        //

        try {
            while (true) {

                // The socket is only ever assigned in setup, so the null branch is decided on the
                // first pass.
                if (serverSocket != null) {

                    // Will trigger a thread wait when no incomming connection is present
                    SSLSocket connectionSocket = (SSLSocket) serverSocket.accept();

                    try {
                        // Buffer size
                        connectionSocket.setSendBufferSize(1024 * 1024);
                        connectionSocket.setReceiveBufferSize(1024 * 1024);
                        connectionSocket.setTcpNoDelay(true);
                        // Once handed off, the socket belongs to MultiConnectionManager; this thread
                        // does not close it.
                        MultiConnectionManager.get().createConnection(connectionSocket, ConnectionProtocol.WIFI);
                    } catch (final Exception e) {
                        // Only this connection is dropped; accepting goes on.
                        Logger.get().logError("MultipleConnection", "Could not take the connection: " + e.getMessage());
                        try {
                            connectionSocket.close();
                        } catch (final IOException c) {
                        }
                    }
                } else {

                    // Error
                    {
                        try {
                            Logger.get().log("MultipleConnection", "FATAL ERROR (8)");
                            Thread.sleep(1 * 1000);
                            // The return is skipped only if the sleep is interrupted, in which
                            // case the loop runs again and re-checks the null socket.
                            return;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // This pause between accepts comes after each connection is handed off.
                Tools.sleep(1);
            }
        } catch (final SocketException s) {
            // Unlike the USB listener, a SocketException here does not restart accepting; run
            // returns after logging.
            Logger.get().logError("MultipleConnection", "FATAL ERROR (9)");
        } catch (final SocketTimeoutException s) {
            Logger.get().logError("MultipleConnection", "FATAL ERROR (10)");
        } catch (final IOException e) {
            Logger.get().logError("MultipleConnection", "FATAL ERROR (11)");
        } catch (final Exception e) {
            Logger.get().logError("MultipleConnection", "FATAL ERROR (12)");
        }
    }

}
