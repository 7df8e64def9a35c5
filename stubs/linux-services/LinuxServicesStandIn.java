/*
 * Stand-in for the Linux helper service of the control deck. It makes the two named pipes in
 * /tmp/tp-services/ that the deck opens (input-main-to-services: the deck writes; input-services-
 * to-main: the deck reads), reads the deck's newline-ended JSON requests and answers them:
 * getVersion with its version, listCurrentProcesses with the processes it finds in /proc (path of
 * the program; window titles are not known without a window system library, so they stay empty),
 * keyDown/keyUp by pressing and releasing the key on this machine's display with java.awt.Robot
 * (the deck sends Windows virtual-key codes; keys without a Java counterpart, such as media keys,
 * are reported and skipped), getRegionScreenshot with a PNG of that screen region (base64, under
 * the request's uuid), and the bare forceClose by ending. A line typed on standard input as
 * "app <program path> [window title]" is sent to the deck as applicationChanged, which drives the
 * deck's automatic page switching.
 *
 * Its command line must not contain the helper's program name, because the deck kills every
 * process with that name in its command line when it starts; so the pipe folder is fixed here.
 *
 *   java stubs/linux-services/LinuxServicesStandIn.java
 */

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class LinuxServicesStandIn {

	private static final Path DIR = Paths.get("/tmp/tp-services");
	private static final Path FROM_DECK = DIR.resolve("input-main-to-services");
	private static final Path TO_DECK = DIR.resolve("input-services-to-main");
	private static final String VERSION = "1.0.0.0.0";

	private final RandomAccessFile toDeck;
	private Robot robot;
	private String robotProblem;
	/** Keys this stand-in holds down right now (Java key codes), so keyUp releases what keyDown pressed. */
	private final Set<Integer> held = new LinkedHashSet<>();

	private LinuxServicesStandIn(RandomAccessFile toDeck) {
		this.toDeck = toDeck;
		if (GraphicsEnvironment.isHeadless()) {
			robotProblem = "no display (DISPLAY is not set)";
		} else {
			try {
				robot = new Robot();
			} catch (Exception e) {
				robotProblem = e.toString();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		makePipe(FROM_DECK);
		makePipe(TO_DECK);
		// Opened for reading and writing, as the deck does: the open does not wait for the other
		// side, and a deck that restarts finds the same pipes.
		RandomAccessFile fromDeck = new RandomAccessFile(FROM_DECK.toFile(), "rw");
		LinuxServicesStandIn service = new LinuxServicesStandIn(new RandomAccessFile(TO_DECK.toFile(), "rw"));
		System.out.println("-- listening on " + FROM_DECK + ", answering on " + TO_DECK
				+ (service.robot == null ? " (keys and screenshots unavailable: " + service.robotProblem + ")" : ""));
		System.out.println("-- type: app <program path> [window title]   to report an application change");

		Thread console = new Thread(service::readConsole);
		console.setDaemon(true);
		console.start();

		// forceClose comes without a line end, so it is also recognised as soon as it is complete.
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = fromDeck.read()) >= 0) {
			if (b == '\n') {
				if (!service.handle(line.toString(StandardCharsets.UTF_8).trim())) {
					break;
				}
				line.reset();
			} else {
				line.write(b);
				if (line.toString(StandardCharsets.UTF_8).trim().equals("forceClose")) {
					service.handle("forceClose");
					break;
				}
			}
		}
		service.releaseAll();
		System.out.println("-- ended");
		System.exit(0);
	}

	private static void makePipe(Path pipe) throws Exception {
		Files.createDirectories(DIR);
		if (Files.exists(pipe) && !isPipe(pipe)) {
			// a plain file left by a deck that opened the path before the pipe existed
			Files.delete(pipe);
		}
		if (!Files.exists(pipe)) {
			Process p = new ProcessBuilder("mkfifo", pipe.toString()).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("mkfifo failed for " + pipe);
			}
		}
	}

	private static boolean isPipe(Path p) throws IOException {
		int mode = (Integer) Files.getAttribute(p, "unix:mode");
		return (mode & 0170000) == 0010000;
	}

	/**
	 * Answers one request; false ends the service.
	 */
	private boolean handle(String line) throws IOException {
		if (line.isEmpty()) {
			return true;
		}
		System.out.println("<- " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));
		if (line.startsWith("forceClose")) {
			return false;
		}
		String type = field(line, "type");
		if (type == null) {
			return true;
		}
		switch (type) {
		case "getVersion":
			send("{\"type\":\"version\",\"data\":\"" + VERSION + "\"}");
			break;
		case "listCurrentProcesses":
			send("{\"type\":\"listOfActiveProcesses\",\"data\":" + processes() + "}");
			break;
		case "keyDown":
		case "keyUp":
			key(type.equals("keyDown"), field(line, "keyName"), number(line, "keyValue"));
			break;
		case "getRegionScreenshot":
			send("{\"type\":\"getRegionScreenshot\",\"uuid\":" + quote(field(line, "uuid")) + ",\"data\":"
					+ screenshot(number(line, "x"), number(line, "y"), number(line, "w"), number(line, "h")) + "}");
			break;
		default:
			System.out.println("-- not a request of the helper service: " + type);
			break;
		}
		return true;
	}

	private void readConsole() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			String cmd;
			while ((cmd = in.readLine()) != null) {
				String[] parts = cmd.trim().split("\\s+", 3);
				if (parts.length >= 2 && parts[0].equals("app")) {
					send("{\"type\":\"applicationChanged\",\"data\":{\"proc\":" + quote(parts[1]) + ",\"title\":"
							+ quote(parts.length > 2 ? parts[2] : "") + "}}");
				} else if (!cmd.isBlank()) {
					System.out.println("-- unknown command; use: app <program path> [window title]");
				}
			}
		} catch (IOException e) {
			System.out.println("-- console closed: " + e.getMessage());
		}
	}

	private synchronized void send(String json) throws IOException {
		System.out.println("-> " + (json.length() > 300 ? json.substring(0, 300) + "... (" + json.length() + " chars)" : json));
		toDeck.write((json + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Every process of this machine with the path of its program: the executable link when it can
	 * be read, else the first word of its command line.
	 */
	private static String processes() {
		Map<String, String> byPath = new TreeMap<>();
		try (Stream<Path> entries = Files.list(Paths.get("/proc"))) {
			entries.filter(p -> p.getFileName().toString().matches("\\d+")).forEach(p -> {
				String path = "";
				try {
					path = Files.readSymbolicLink(p.resolve("exe")).toString();
				} catch (Exception e) {
					try {
						byte[] cmd = Files.readAllBytes(p.resolve("cmdline"));
						int end = 0;
						while (end < cmd.length && cmd[end] != 0) {
							end++;
						}
						path = new String(cmd, 0, end, StandardCharsets.UTF_8);
					} catch (Exception ignored) {
						// process ended meanwhile
					}
				}
				if (!path.isBlank()) {
					byPath.put(path, "");
				}
			});
		} catch (IOException e) {
			System.out.println("-- cannot read /proc: " + e.getMessage());
		}
		StringBuilder b = new StringBuilder("[");
		byPath.forEach((path, title) -> b.append(b.length() > 1 ? "," : "").append("{\"processpath\":").append(quote(path))
				.append(",\"title\":").append(quote(title)).append("}"));
		return b.append("]").toString();
	}

	private void key(boolean down, String name, int windowsCode) {
		int code = javaKeyCode(windowsCode & 0xFF);
		String what = (down ? "down " : "up ") + name + " (" + (windowsCode & 0xFF) + ")";
		if (robot == null) {
			System.out.println("-- key " + what + " not carried out: " + robotProblem);
			return;
		}
		if (code == KeyEvent.VK_UNDEFINED) {
			System.out.println("-- key " + what + " has no Java key and is skipped");
			return;
		}
		try {
			if (down) {
				robot.keyPress(code);
				held.add(code);
			} else {
				robot.keyRelease(code);
				held.remove(code);
			}
			System.out.println("-- key " + what + " carried out");
		} catch (IllegalArgumentException e) {
			System.out.println("-- key " + what + " refused by the display: " + e.getMessage());
		}
	}

	private void releaseAll() {
		if (robot != null) {
			for (int code : held) {
				robot.keyRelease(code);
			}
		}
	}

	/**
	 * Windows virtual-key code to Java key code; most letters, digits, arrows, function and keypad
	 * keys share their numbers.
	 */
	private static int javaKeyCode(int vk) {
		switch (vk) {
		case 0x0D: return KeyEvent.VK_ENTER;
		case 0x2C: return KeyEvent.VK_PRINTSCREEN;
		case 0x2D: return KeyEvent.VK_INSERT;
		case 0x2E: return KeyEvent.VK_DELETE;
		case 0x5B: case 0x5C: return KeyEvent.VK_WINDOWS;
		case 0x5D: return KeyEvent.VK_CONTEXT_MENU;
		case 0xA0: case 0xA1: return KeyEvent.VK_SHIFT;
		case 0xA2: case 0xA3: return KeyEvent.VK_CONTROL;
		case 0xA4: case 0xA5: return KeyEvent.VK_ALT;
		case 0xBA: return KeyEvent.VK_SEMICOLON;
		case 0xBB: return KeyEvent.VK_EQUALS;
		case 0xBC: return KeyEvent.VK_COMMA;
		case 0xBD: return KeyEvent.VK_MINUS;
		case 0xBE: return KeyEvent.VK_PERIOD;
		case 0xBF: return KeyEvent.VK_SLASH;
		case 0xC0: return KeyEvent.VK_BACK_QUOTE;
		case 0xDB: return KeyEvent.VK_OPEN_BRACKET;
		case 0xDC: return KeyEvent.VK_BACK_SLASH;
		case 0xDD: return KeyEvent.VK_CLOSE_BRACKET;
		case 0xDE: return KeyEvent.VK_QUOTE;
		default:
			break;
		}
		if (vk >= 0x7C && vk <= 0x87) {
			return KeyEvent.VK_F13 + (vk - 0x7C);
		}
		boolean same = vk == 0x08 || vk == 0x09 || vk == 0x0C || (vk >= 0x10 && vk <= 0x14) || vk == 0x1B
				|| (vk >= 0x20 && vk <= 0x28) || (vk >= 0x30 && vk <= 0x39) || (vk >= 0x41 && vk <= 0x5A)
				|| (vk >= 0x60 && vk <= 0x7B) || vk == 0x90 || vk == 0x91;
		return same ? vk : KeyEvent.VK_UNDEFINED;
	}

	private String screenshot(int x, int y, int w, int h) {
		if (robot == null) {
			return "{\"error\":" + quote("no screenshot: " + robotProblem) + "}";
		}
		if (w <= 0 || h <= 0) {
			return "{\"error\":\"empty region\"}";
		}
		try {
			BufferedImage image = robot.createScreenCapture(new Rectangle(x, y, w, h));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return "{\"base64\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\",\"width\":" + w + ",\"height\":" + h + "}";
		} catch (Exception e) {
			return "{\"error\":" + quote("no screenshot: " + e) + "}";
		}
	}

	/** A string field anywhere in the flat request, e.g. "type" or "keyName". */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	/** A number field anywhere in the request, e.g. "x" or "keyValue". */
	private static int number(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}
}
