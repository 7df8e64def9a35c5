/*
 * Builds the TLS server sockets the Wi-Fi and USB listeners accept devices on. The server presents
 * the key from the given keystore and only accepts clients whose certificate is trusted by the
 * given truststore. Both stores are read in the platform's default keystore format with the same
 * password; the socket listens on every local address of the machine, so devices reach it on the
 * chosen network interface as well as through the USB port forwarding on the loopback address. A
 * missing store stream loads as an empty store: the socket still listens, but no TLS handshake
 * can complete without a key.
 */
package app.core.connection.multiv2;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SecureSocketApi {

	/**
	 * Backlog of pending connections for the listening socket.
	 */
	private static final int BACKLOG = 50;

	/**
	 * Opens a TLS server socket on the given port that requires a client certificate. The streams
	 * are read completely but not closed.
	 */
	public static SSLServerSocket getServerSocketWithCert(int port, InputStream keystore, InputStream truststore, String password) throws IOException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException {
		char[] pw = password != null ? password.toCharArray() : new char[0];

		// Own key and certificate presented to the device
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(keystore, pw);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pw);

		// Certificates a device may present
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(truststore, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

		SSLServerSocketFactory factory = context.getServerSocketFactory();
		SSLServerSocket serverSocket = (SSLServerSocket) factory.createServerSocket(port, BACKLOG);
		serverSocket.setNeedClientAuth(true);
		return serverSocket;
	}
}
