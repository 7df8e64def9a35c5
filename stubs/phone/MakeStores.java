/*
 * Makes the TLS key and trust stores of the phone link: the desktop's key store and the two trust
 * stores of the Wi-Fi and USB listeners (src/main/resources/resources/tpc_icons_test_*.tpi), and
 * the phone stand-in's key store and trust store beside this file. keytool makes the two key pairs
 * with self-signed certificates valid for 100 years, under the stand-in's own password, in a
 * temporary folder; the desktop's stores are then written through the KeyStore API under the
 * password the listeners open them with, which goes straight from Tools.getTheThing() to that API
 * and is never shown. All stores are of the platform's default key store type.
 *
 * Run from the project folder with the built classes (and the dependencies) on the class path:
 *   mvn -B -q compile org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
 *       -Dmdep.outputFile=target/cp.txt
 *   java -cp target/classes:$(cat target/cp.txt) stubs/phone/MakeStores.java
 * The stores it makes are committed; rerunning it makes new keys, so the phone stand-in's stores
 * and the program's must then come from the same run.
 */

import app.utils.Tools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

public class MakeStores {

	/** The phone stand-in's own password (README names it); it also guards the temporary stores. */
	private static final String STAND_IN_PASSWORD = "phone-stand-in";

	private static final Path RESOURCES = Paths.get("src", "main", "resources", "resources");
	private static final Path STAND_IN = Paths.get("stubs", "phone");

	public static void main(String[] args) throws Exception {
		Path tmp = Files.createTempDirectory("phone-link-stores");
		try {
			KeyStore.PrivateKeyEntry desktop = keyPair(tmp, "desktop", "CN=Control deck desktop");
			KeyStore.PrivateKeyEntry phone = keyPair(tmp, "phone", "CN=Phone stand-in");

			// the program's side, under the password its listeners open the stores with
			KeyStore own = empty();
			own.setEntry("desktop", desktop, new KeyStore.PasswordProtection(Tools.getTheThing().toCharArray()));
			try (OutputStream out = new FileOutputStream(RESOURCES.resolve("tpc_icons_test_single_file.tpi").toFile())) {
				own.store(out, Tools.getTheThing().toCharArray());
			}
			for (String name : new String[] { "tpc_icons_test_multiple_files_v6.tpi", "tpc_icons_test_multiple_files_v2.tpi" }) {
				KeyStore trust = empty();
				trust.setCertificateEntry("phone", phone.getCertificate());
				try (OutputStream out = new FileOutputStream(RESOURCES.resolve(name).toFile())) {
					trust.store(out, Tools.getTheThing().toCharArray());
				}
			}

			// the phone stand-in's side, under its own password
			char[] pw = STAND_IN_PASSWORD.toCharArray();
			KeyStore phoneKeys = empty();
			phoneKeys.setEntry("phone", phone, new KeyStore.PasswordProtection(pw));
			write(phoneKeys, STAND_IN.resolve("phone-keystore.p12"), pw);
			KeyStore phoneTrust = empty();
			phoneTrust.setCertificateEntry("desktop", desktop.getCertificate());
			write(phoneTrust, STAND_IN.resolve("phone-truststore.p12"), pw);
			System.out.println("Wrote the desktop's key store and trust stores to " + RESOURCES + " and the phone stand-in's to " + STAND_IN);
		} finally {
			try (var files = Files.list(tmp)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Files.delete(p);
				}
			}
			Files.delete(tmp);
		}
	}

	/** A key pair with a self-signed certificate for 100 years, made by keytool, as a key entry. */
	private static KeyStore.PrivateKeyEntry keyPair(Path dir, String alias, String dname) throws Exception {
		Path store = dir.resolve(alias + ".store");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-validity", "36500",
				"-storetype", KeyStore.getDefaultType(), "-keystore", store.toString(),
				"-storepass", STAND_IN_PASSWORD, "-keypass", STAND_IN_PASSWORD).inheritIO().start();
		if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
			throw new IllegalStateException("keytool failed for " + alias);
		}
		char[] pw = STAND_IN_PASSWORD.toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(store.toFile())) {
			ks.load(in, pw);
		}
		return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(pw));
	}

	private static KeyStore empty() throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		return ks;
	}

	private static void write(KeyStore ks, Path file, char[] pw) throws Exception {
		try (OutputStream out = new FileOutputStream(file.toFile())) {
			ks.store(out, pw);
		}
	}
}
