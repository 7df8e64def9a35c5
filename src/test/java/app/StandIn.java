/*
 * Shared by the tests: runs one of the stand-ins under stubs/ as a child process
 * (`java stubs/<name>/<Name>.java ...` from the project root, Surefire's working dir), keeps every
 * line it prints, writes console commands to its stdin, and ends it again. A test class starts one
 * stand-in for all its tests. Classes that use a port or path the code fixes take the machine's
 * lock for them first, so two test runs on one machine take turns instead of failing.
 */
package app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public final class StandIn implements AutoCloseable {

	private static FileLock fixedPorts;

	private final Process process;
	private final List<String> lines = new CopyOnWriteArrayList<>();
	private final Writer stdin;

	private StandIn(Process process) {
		this.process = process;
		this.stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					lines.add(line);
				}
			} catch (IOException closed) {
				// the process ended
			}
		}, "StandInOutput");
		reader.setDaemon(true);
		reader.start();
	}

	/** Starts `java <source> <args>` in the project root; source is e.g. "stubs/obs/ObsStandIn.java". */
	public static StandIn start(String source, String... args) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add(source);
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
		// a test JVM that ends early takes its stand-in with it
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
		return new StandIn(p);
	}

	/** A TCP port that was free a moment ago. */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * Waits for the lock that the test runs on this machine share for the ports and paths the code
	 * fixes (the Photoshop, Lightroom, Streamlabs and plug-in ports, the Linux helper's pipes), and
	 * keeps it until this test JVM ends.
	 */
	public static synchronized void holdFixedPorts() throws Exception {
		if (fixedPorts == null) {
			FileChannel channel = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "control-deck-tests-fixed-ports.lock"),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			FxTestSupport.waitFor("the other test run on this machine to free the fixed ports", 900000,
					() -> (fixedPorts = channel.tryLock()) != null);
		}
	}

	/** Waits until something accepts connections on 127.0.0.1:port (the stand-in compiles itself first). */
	public StandIn awaitPort(int port) throws Exception {
		FxTestSupport.waitFor("a listener on port " + port, 90000, () -> {
			if (!process.isAlive()) {
				throw new AssertionError("the stand-in ended: " + lines);
			}
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200);
				return true;
			} catch (IOException notYet) {
				return false;
			}
		});
		return this;
	}

	/** Waits for a printed line that matches and returns it. */
	public String awaitLine(String what, long timeoutMs, Predicate<String> match) throws Exception {
		String[] found = new String[1];
		FxTestSupport.waitFor(what + " (stand-in output: " + tail() + ")", timeoutMs, () -> {
			for (String line : lines) {
				if (match.test(line)) {
					found[0] = line;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	public List<String> lines() {
		return new ArrayList<>(lines);
	}

	public void clearLines() {
		lines.clear();
	}

	/** Writes one console command to the stand-in's stdin. */
	public void command(String line) throws IOException {
		stdin.write(line + "\n");
		stdin.flush();
	}

	private String tail() {
		List<String> all = lines();
		return all.subList(Math.max(0, all.size() - 15), all.size()).toString();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		if (!process.waitFor(5, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			process.waitFor(5, TimeUnit.SECONDS);
		}
	}
}
