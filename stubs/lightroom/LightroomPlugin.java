/*
 * Stand-in for the control-deck program's Lightroom plug-in (the part that runs inside Lightroom).
 * It listens on 127.0.0.1:14157, where the program writes command lines, and on 127.0.0.1:14158,
 * where the program reads the plug-in's lines; both are UTF-8 lines. It keeps a small catalog of
 * two photos with their metadata, keywords and develop settings, the current module, develop tool,
 * zoom and screen mode, and a settings clipboard, and answers from that state:
 *   TPPING -> TPPONG, TPPING2 -> TPPONG2 (heartbeat)
 *   SM|<module>, SDT|<tool>             -> MOD|<module> when the module changes
 *   IA<param>|<value>, RA|<param>, RAA|, SDAT|, SDAWB|, PPS|
 *                                       -> IAc|<param>|<value> for every develop value that changed
 *   PAK|<keyword>, PRK|<keyword>        -> E_PI|{photo info} with the new keywords
 *   PCS|, RAT|, TZ|, ZIO|<step>, SFM|<mode> change the clipboard, zoom or screen mode
 *   RJPG|<size>|<file>                  writes a PNG preview of the current photo to the file
 * When the program connects to 14158 it first gets E_CAT|<catalog>, MOD|<module>, E_PI|{...} and
 * the IAc lines of the current photo.
 *
 * Start: java stubs/lightroom/LightroomPlugin.java
 * The program connects only when the Pref lrEnabled is true (read once at start-up).
 * Console command (stdin) for what a person does in Lightroom: photo <1|2> selects another photo.
 */

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class LightroomPlugin {

	private static final String CATALOG = "Lightroom Catalog";
	private static final List<String> MODULES = List.of("library", "develop", "map", "book", "slideshow", "print", "web");
	private static final List<String> TOOLS = List.of("loupe", "crop", "dust", "redeye", "masking", "upright");
	private static final List<String> ZOOM_STEPS = List.of("zoominnormal", "zoominsome", "zoomoutnormal", "zoomoutsome", "100");

	/** Develop settings: name -> {minimum, maximum, default}. */
	private static final Map<String, double[]> PARAMS = new LinkedHashMap<>();

	static {
		for (String p : List.of("Temperature", "Tint", "Highlights", "Shadows", "Brightness", "Contrast", "Whites", "Blacks", "Texture", "Clarity",
				"Dehaze", "Vibrance", "Saturation", "ParametricHighlights", "ParametricLights", "ParametricDarks", "ParametricShadows",
				"ColorGradeShadowLum", "ColorGradeHighlightLum", "ColorGradeMidtoneLum", "ColorGradeGlobalLum", "SplitToningBalance")) {
			PARAMS.put(p, new double[] { -100, 100, 0 });
		}
		PARAMS.put("Exposure", new double[] { -5, 5, 0 });
		for (String kind : List.of("SaturationAdjustment", "HueAdjustment", "LuminanceAdjustment", "GrayMixer")) {
			for (String color : List.of("Red", "Orange", "Yellow", "Green", "Aqua", "Blue", "Purple", "Magenta")) {
				PARAMS.put(kind + color, new double[] { -100, 100, 0 });
			}
		}
		for (String p : List.of("SplitToningShadowHue", "SplitToningHighlightHue", "ColorGradeMidtoneHue", "ColorGradeGlobalHue")) {
			PARAMS.put(p, new double[] { 0, 359, 0 });
		}
		for (String p : List.of("SplitToningShadowSaturation", "SplitToningHighlightSaturation", "ColorGradeMidtoneSat", "ColorGradeGlobalSat",
				"SharpenEdgeMasking", "LuminanceSmoothing", "LuminanceNoiseReductionContrast")) {
			PARAMS.put(p, new double[] { 0, 100, 0 });
		}
		PARAMS.put("ColorGradeBlending", new double[] { 0, 100, 50 });
		PARAMS.put("Sharpness", new double[] { 0, 150, 40 });
		PARAMS.put("SharpenRadius", new double[] { 0.5, 3, 1 });
		PARAMS.put("SharpenDetail", new double[] { 0, 100, 25 });
		PARAMS.put("LuminanceNoiseReductionDetail", new double[] { 0, 100, 50 });
		PARAMS.put("ColorNoiseReduction", new double[] { 0, 100, 25 });
		PARAMS.put("ColorNoiseReductionDetail", new double[] { 0, 100, 50 });
		PARAMS.put("ColorNoiseReductionSmoothness", new double[] { 0, 100, 50 });
	}

	static final class Photo {
		final Map<String, Object> info = new LinkedHashMap<>();
		final Set<String> keywords = new LinkedHashSet<>();
		final Map<String, Double> develop = new LinkedHashMap<>();
		/** What auto tone and auto white balance find in this photo's pixels. */
		final Map<String, Double> auto = new LinkedHashMap<>();
		final Color tone;

		Photo(Color tone, Object... kv) {
			this.tone = tone;
			for (int i = 0; i < kv.length; i += 2) {
				info.put((String) kv[i], kv[i + 1]);
			}
			PARAMS.forEach((name, range) -> develop.put(name, range[2]));
		}
	}

	private static final List<Photo> photos = new ArrayList<>();
	private static Photo photo;
	private static String module = "library";
	private static String tool = "loupe";
	private static String zoom = "fit";
	private static String screenMode = "normal";
	private static Map<String, Double> clipboard = null;
	private static PrintWriter toProgram = null;

	public static void main(String[] args) throws Exception {
		Photo harbour = new Photo(new Color(70, 110, 160), "path", "/photos/2024/harbour.dng", "width", 6000, "height", 4000, "rating", 3,
				"aspectRatio", 1.5, "shutterSpeed", 0.004, "aperture", 8.0, "isoSpeedRating", 100, "focalLength", 35.0,
				"altitude", 12.5, "latitude", 53.5461, "longitude", 9.9661, "fileFormat", "RAW", "dateTimeOriginal", "2024-05-18T19:42:10", "isVirtualCopy", false);
		harbour.keywords.addAll(List.of("harbour", "evening"));
		harbour.auto.putAll(Map.of("Exposure", 0.35, "Contrast", 8.0, "Highlights", -42.0, "Shadows", 37.0, "Whites", 12.0, "Blacks", -9.0, "Temperature", 6.0, "Tint", -3.0));
		Photo portrait = new Photo(new Color(180, 140, 120), "path", "/photos/2024/portrait.jpg", "width", 3000, "height", 4500, "rating", 5,
				"aspectRatio", 0.6667, "shutterSpeed", 0.008, "aperture", 2.8, "isoSpeedRating", 400, "focalLength", 85.0,
				"fileFormat", "JPG", "dateTimeOriginal", "2024-06-02T11:05:44", "isVirtualCopy", false);
		portrait.keywords.add("portrait");
		portrait.auto.putAll(Map.of("Exposure", -0.2, "Contrast", 14.0, "Highlights", -18.0, "Shadows", 22.0, "Whites", 5.0, "Blacks", -4.0, "Temperature", -11.0, "Tint", 4.0));
		photos.add(harbour);
		photos.add(portrait);
		photo = harbour;

		ServerSocket commands = new ServerSocket(14157, 5, InetAddress.getByName("127.0.0.1"));
		ServerSocket updates = new ServerSocket(14158, 5, InetAddress.getByName("127.0.0.1"));
		log("listening on 127.0.0.1:14157 (commands) and 127.0.0.1:14158 (updates)");
		Thread commandThread = new Thread(() -> acceptCommands(commands), "commands");
		commandThread.setDaemon(true);
		commandThread.start();
		Thread updateThread = new Thread(() -> acceptUpdates(updates), "updates");
		updateThread.setDaemon(true);
		updateThread.start();

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = console.readLine()) != null) {
			String[] c = line.trim().split("\\s+");
			if (c[0].equals("photo") && c.length > 1 && c[1].matches("[12]")) {
				synchronized (LightroomPlugin.class) {
					photo = photos.get(Integer.parseInt(c[1]) - 1);
					log("selected " + photo.info.get("path"));
					sendPhoto();
				}
			} else if (!line.isBlank()) {
				log("command: photo <1|2>");
			}
		}
		commandThread.join();
	}

	/* ------------------------------------------------------------------ connections */

	private static void acceptCommands(ServerSocket server) {
		while (true) {
			try (Socket socket = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				log("program connected to 14157");
				String line;
				while ((line = in.readLine()) != null) {
					synchronized (LightroomPlugin.class) {
						handle(line);
					}
				}
				log("program closed 14157");
			} catch (Exception e) {
				log("command connection ended: " + e.getMessage());
			}
		}
	}

	private static void acceptUpdates(ServerSocket server) {
		while (true) {
			try {
				Socket socket = server.accept();
				synchronized (LightroomPlugin.class) {
					if (toProgram != null) {
						toProgram.close();
					}
					toProgram = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
					log("program connected to 14158");
					send("E_CAT|" + CATALOG);
					send("MOD|" + module);
					sendPhoto();
				}
			} catch (Exception e) {
				log("update connection failed: " + e.getMessage());
			}
		}
	}

	/** The current photo's information and all its develop values. */
	private static void sendPhoto() {
		send("E_PI|" + photoInfo());
		if (toProgram != null) {
			photo.develop.forEach((name, value) -> toProgram.println("IAc|" + name + "|" + num(value)));
			log("-> IAc|<setting>|<value> for all " + photo.develop.size() + " develop settings");
		}
	}

	private static void send(String line) {
		if (toProgram == null) {
			log("not connected, dropped: " + line);
			return;
		}
		toProgram.println(line);
		if (!line.startsWith("TPPONG")) {
			log("-> " + line);
		}
	}

	/* ------------------------------------------------------------------ commands */

	private static void handle(String line) {
		if (!line.startsWith("TPPING")) {
			log("<- " + line);
		}
		int bar = line.indexOf('|');
		String command = bar < 0 ? line : line.substring(0, bar);
		String arg = bar < 0 ? "" : line.substring(bar + 1);

		switch (command) {
			case "TPPING" -> send("TPPONG");
			case "TPPING2" -> send("TPPONG2");
			case "SM" -> {
				if (MODULES.contains(arg)) {
					setModule(arg);
				} else {
					log("unknown module '" + arg + "'");
				}
			}
			case "SDT" -> {
				if (TOOLS.contains(arg)) {
					tool = arg;
					setModule("develop");
					log("develop tool " + tool);
				} else {
					log("unknown develop tool '" + arg + "'");
				}
			}
			case "RA" -> {
				if (PARAMS.containsKey(arg)) {
					setParam(arg, PARAMS.get(arg)[2]);
				} else {
					log("unknown develop setting '" + arg + "'");
				}
			}
			case "RAA" -> PARAMS.forEach((name, range) -> setParam(name, range[2]));
			case "RAT" -> log("crop and geometry of " + photo.info.get("path") + " are reset");
			case "SDAT" -> photo.auto.forEach((name, value) -> {
				if (!name.equals("Temperature") && !name.equals("Tint")) {
					setParam(name, value);
				}
			});
			case "SDAWB" -> {
				setParam("Temperature", photo.auto.get("Temperature"));
				setParam("Tint", photo.auto.get("Tint"));
			}
			case "PCS" -> {
				clipboard = new LinkedHashMap<>(photo.develop);
				log("develop settings of " + photo.info.get("path") + " copied");
			}
			case "PPS" -> {
				if (clipboard == null) {
					log("nothing to paste, no settings were copied");
				} else {
					clipboard.forEach(LightroomPlugin::setParam);
				}
			}
			case "PAK", "PRK" -> {
				if (arg.isBlank()) {
					log("no keyword given");
				} else if (command.equals("PAK") ? photo.keywords.add(arg) : photo.keywords.remove(arg)) {
					send("E_PI|" + photoInfo());
				}
			}
			case "TZ" -> {
				zoom = zoom.equals("fit") ? "1:1" : "fit";
				log("zoom " + zoom);
			}
			case "ZIO" -> {
				if (ZOOM_STEPS.contains(arg)) {
					zoom = zoomStep(arg);
					log("zoom " + zoom);
				} else {
					log("unknown zoom step '" + arg + "'");
				}
			}
			case "SFM" -> {
				if (arg.equals("prev") || arg.equals("hide")) {
					screenMode = arg.equals("prev") ? "full screen preview" : "full screen, panels hidden";
					log("screen mode " + screenMode);
				} else {
					log("unknown screen mode '" + arg + "'");
				}
			}
			case "RJPG" -> preview(arg);
			default -> {
				if (command.startsWith("IA") && PARAMS.containsKey(command.substring(2))) {
					try {
						setParam(command.substring(2), Double.parseDouble(arg));
					} catch (NumberFormatException e) {
						log("not a number: '" + arg + "'");
					}
				} else {
					log("unknown message '" + line + "'");
				}
			}
		}
	}

	private static void setModule(String newModule) {
		if (!newModule.equals(module)) {
			module = newModule;
			send("MOD|" + module);
		}
	}

	/** Sets a develop value within its range and reports it when it changed. */
	private static void setParam(String name, Double value) {
		double[] range = PARAMS.get(name);
		double v = Math.round(Math.max(range[0], Math.min(range[1], value)) * 100) / 100.0;
		if (photo.develop.get(name) != v) {
			photo.develop.put(name, v);
			send("IAc|" + name + "|" + num(v));
		}
	}

	private static String zoomStep(String step) {
		List<String> levels = List.of("fit", "1:4", "1:2", "1:1", "2:1", "4:1");
		int index = Math.max(0, levels.indexOf(zoom));
		return switch (step) {
			case "100" -> "1:1";
			case "zoominnormal" -> levels.get(Math.min(levels.size() - 1, index + 1));
			case "zoominsome" -> levels.get(Math.min(levels.size() - 1, index + 2));
			case "zoomoutnormal" -> levels.get(Math.max(0, index - 1));
			default -> levels.get(Math.max(0, index - 2));
		};
	}

	/** Writes a PNG of the current photo whose shorter side is the given size, tinted by its develop settings. */
	private static void preview(String arg) {
		String[] parts = arg.split("\\|", 2);
		try {
			int size = Math.max(16, Math.min(4096, Integer.parseInt(parts[0])));
			double aspect = ((Number) photo.info.get("aspectRatio")).doubleValue();
			int w = aspect >= 1 ? (int) Math.round(size * aspect) : size;
			int h = aspect >= 1 ? size : (int) Math.round(size / aspect);
			double gain = Math.pow(2, photo.develop.get("Exposure"));
			double warm = photo.develop.get("Temperature") / 100.0 * 40;
			Color base = photo.tone;
			Color c = new Color(channel(base.getRed() * gain + warm), channel(base.getGreen() * gain), channel(base.getBlue() * gain - warm));
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setPaint(new GradientPaint(0, 0, c.brighter(), 0, h, c.darker()));
			g.fillRect(0, 0, w, h);
			g.dispose();
			File file = new File(parts[1]);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			ImageIO.write(image, "png", file);
			log("preview " + w + "x" + h + " written to " + file);
		} catch (Exception e) {
			log("could not write the preview '" + arg + "': " + e.getMessage());
		}
	}

	private static int channel(double v) {
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}

	/** The current photo as the JSON object of an E_PI line; keywords each end with a comma. */
	private static String photoInfo() {
		StringBuilder b = new StringBuilder("{");
		for (Map.Entry<String, Object> e : photo.info.entrySet()) {
			b.append(quote(e.getKey())).append(':').append(e.getValue() instanceof String s ? quote(s) : String.valueOf(e.getValue())).append(',');
		}
		StringBuilder keywords = new StringBuilder();
		photo.keywords.forEach(k -> keywords.append(k).append(','));
		return b.append(quote("keywords")).append(':').append(quote(keywords.toString())).append('}').toString();
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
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

	private static String num(double v) {
		return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
	}

	private static void log(String text) {
		System.out.println("[lightroom] " + text);
	}
}
