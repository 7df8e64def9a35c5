/*
 * Stand-in for Photoshop's remote connection, for the control-deck program's Photoshop
 * integration. It listens on 127.0.0.1:49494 and speaks the framing of that connection: int32
 * length, int32 communication status, then a payload encrypted with Triple DES (CBC, PKCS5, zero
 * IV) under a key that PBKDF2-HMAC-SHA1 derives from the password (salt "Adobe Photoshop", 1000
 * rounds, 24 bytes); the payload holds int32 version, int32 transaction id, int32 content type and
 * the UTF-8 text. A frame that does not decrypt is answered with an unencrypted error that ends in
 * "disconnecting", and the connection is closed.
 *
 * It does not run JavaScript. It recognises each script the program sends (the templates of
 * PhotoshopScriptBank) and answers from its own state: one open document with layers (opacity,
 * fill, visibility, lock, blend mode, text, bounds), the current tool, one brush, and the
 * foreground and background colours. Replies are the scripts' completion values, with
 * String.fromCharCode(13) as a carriage return. After a change it sends the events the connection
 * subscribed to (networkEventSubscribe): toolChanged, setd for "set", slct for "select", ImgS for
 * "imageSize", CnvS for "canvasSize", foregroundColorChanged and backgroundColorChanged. A script it
 * does not know, or one that fails on its state, is answered with an error text (content type 1)
 * that quotes the script.
 *
 * Start: java stubs/photoshop/PhotoshopServer.java <password> [port]   (port 49494 by default)
 * The program reads the password from the Pref photoshopPassword and the address from photoshopIp.
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PhotoshopServer {

	private static final String BUILD = "1.0 stand-in";
	private static final String CR = "\r";
	private static final int TYPE_ERROR = 1;
	private static final int TYPE_JAVASCRIPT = 2;

	/** Tools whose options include a brush. */
	private static final Set<String> BRUSH_TOOLS = Set.of("paintbrushTool", "artBrushTool", "pencilTool", "colorReplacementBrushTool", "blurTool",
			"sharpenTool", "smudgeTool", "wetBrushTool", "magicStampTool", "eraserTool", "backgroundEraserTool", "cloneStampTool", "patternStampTool",
			"historyBrushTool", "spotHealingBrushTool", "burnInTool", "dodgeTool", "saturationTool");
	private static final Set<String> BLEND_MODES = Set.of("PASSTHROUGH", "NORMAL", "DISSOLVE", "DARKEN", "MULTIPLY", "COLORBURN", "LINEARBURN", "LIGHTEN",
			"SCREEN", "COLORDODGE", "LINEARDODGE", "OVERLAY", "SOFTLIGHT", "HARDLIGHT", "VIVIDLIGHT", "LINEARLIGHT", "PINLIGHT", "DIFFERENCE", "EXCLUSION",
			"HUE", "SATURATION", "COLORBLEND", "LUMINOSITY", "HARDMIX", "LIGHTERCOLOR", "DARKERCOLOR");
	/** Subscribed event names whose events carry a four-letter code instead. */
	private static final Map<String, String> EVENT_CODES = Map.of("set", "setd", "select", "slct", "imageSize", "ImgS", "canvasSize", "CnvS");

	private static SecretKey key;

	/* ------------------------------------------------------------------ application state */

	static final class Layer {
		String name;
		boolean text;
		String contents = "";
		boolean background;
		boolean allLocked;
		boolean visible = true;
		double opacity = 100;
		double fill = 100;
		String blendMode = "NORMAL";
		/** Bounds of the layer's pixels: left, top, right, bottom; an empty layer has none. */
		double[] bounds;

		Layer(String name, double[] bounds) {
			this.name = name;
			this.bounds = bounds;
		}
	}

	private static double width = 1920;
	private static double height = 1080;
	/** Top layer first. */
	private static final List<Layer> layers = new ArrayList<>();
	private static Layer active;
	private static int newLayerCount = 2;
	private static String tool = "paintbrushTool";
	private static double diameter = 30;
	private static double hardness = 100;
	private static final double angle = 0;
	private static final double roundness = 100;
	private static final double spacing = 25;
	private static final int[] foreground = { 0, 0, 0 };
	private static final int[] background = { 255, 255, 255 };

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: java stubs/photoshop/PhotoshopServer.java <password> [port]");
			return;
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 49494;
		PBEKeySpec spec = new PBEKeySpec(args[0].toCharArray(), "Adobe Photoshop".getBytes(StandardCharsets.US_ASCII), 1000, 24 * 8);
		key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "DESede");

		Layer bg = new Layer("Background", new double[] { 0, 0, width, height });
		bg.background = true;
		Layer title = new Layer("Title", new double[] { 100, 100, 900, 300 });
		title.text = true;
		title.contents = "Hello";
		Layer layer1 = new Layer("Layer 1", new double[] { 400, 300, 1200, 800 });
		layers.add(layer1);
		layers.add(title);
		layers.add(bg);
		active = layer1;

		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
			log("listening on 127.0.0.1:" + port);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket), "connection " + socket.getPort()).start();
			}
		}
	}

	/* ------------------------------------------------------------------ connection */

	private static void serve(Socket socket) {
		log("connection from " + socket.getRemoteSocketAddress());
		// The event names this connection subscribed to, as its events are tagged
		Set<String> subscriptions = new LinkedHashSet<>();
		try (socket; DataInputStream in = new DataInputStream(socket.getInputStream()); DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
			while (true) {
				int length = in.readInt();
				int status = in.readInt();
				byte[] body = new byte[length - 4];
				in.readFully(body);
				if (status != 0) {
					log("peer reported status " + status + ", closing");
					return;
				}
				ByteBuffer payload;
				try {
					payload = ByteBuffer.wrap(crypt(Cipher.DECRYPT_MODE, body));
				} catch (GeneralSecurityException e) {
					log("a message did not decrypt (wrong password?), disconnecting");
					byte[] text = "Decryption of the message failed, the password may be wrong; disconnecting".getBytes(StandardCharsets.UTF_8);
					out.writeInt(4 + text.length);
					out.writeInt(1);
					out.write(text);
					out.flush();
					return;
				}
				payload.getInt();
				int transaction = payload.getInt();
				int contentType = payload.getInt();
				String script = new String(payload.array(), 12, payload.remaining(), StandardCharsets.UTF_8);
				if (contentType != TYPE_JAVASCRIPT) {
					write(out, transaction, TYPE_ERROR, "Error: content type " + contentType + " is not handled here");
					continue;
				}
				List<String> events = new ArrayList<>();
				String reply;
				int replyType = TYPE_JAVASCRIPT;
				synchronized (PhotoshopServer.class) {
					try {
						reply = evaluate(script, subscriptions, events);
					} catch (ScriptError e) {
						reply = "Error: " + e.getMessage() + CR + "Line: 1" + CR + "-> " + script;
						replyType = TYPE_ERROR;
					}
				}
				log("script -> " + reply.replace(CR, " | ") + (events.isEmpty() ? "" : "   events " + events.toString().replace(CR, " ")));
				write(out, transaction, replyType, reply);
				for (String event : events) {
					if (subscriptions.contains(event.split(CR)[0])) {
						write(out, 0, TYPE_JAVASCRIPT, event);
					}
				}
			}
		} catch (IOException | GeneralSecurityException e) {
			log("connection closed (" + e.getClass().getSimpleName() + ")");
		}
	}

	private static byte[] crypt(int mode, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(mode, key, new IvParameterSpec(new byte[8]));
		return cipher.doFinal(data);
	}

	private static void write(DataOutputStream out, int transaction, int contentType, String text) throws IOException, GeneralSecurityException {
		byte[] content = text.getBytes(StandardCharsets.UTF_8);
		ByteBuffer payload = ByteBuffer.allocate(12 + content.length);
		payload.putInt(1).putInt(transaction).putInt(contentType).put(content);
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, payload.array());
		synchronized (out) {
			out.writeInt(4 + encrypted.length);
			out.writeInt(0);
			out.write(encrypted);
			out.flush();
		}
	}

	/* ------------------------------------------------------------------ scripts */

	static final class ScriptError extends Exception {
		ScriptError(String message) {
			super(message);
		}
	}

	private static Matcher find(String regex, String script) {
		Matcher m = Pattern.compile(regex).matcher(script);
		return m.find() ? m : null;
	}

	/**
	 * Recognises one script, applies it to the state and returns its completion value. Events it
	 * causes are added to the list as their message text.
	 */
	private static String evaluate(String s, Set<String> subscriptions, List<String> events) throws ScriptError {
		Matcher m;
		if (s.contains("'networkEventSubscribe'") && (m = find("stringIDToTypeID\\( 'eventIDAttr' \\), stringIDToTypeID\\( '((?:[^'\\\\]|\\\\.)*)' \\)", s)) != null) {
			String name = unescape(m.group(1));
			subscriptions.add(EVENT_CODES.getOrDefault(name, name));
			return "subSuccess";
		}
		if (s.equals("var build = app.build;'layerInfo' + String.fromCharCode(13) + build;")) {
			return "layerInfo" + CR + BUILD;
		}
		if (s.contains("charIDToTypeID( 'Tool' )") && s.contains("'toolChanged'")) {
			return "toolChanged" + CR + tool;
		}
		if (s.contains("'toolSet'") && (m = find("putClass\\( stringIDToTypeID\\( '((?:[^'\\\\]|\\\\.)*)' \\) \\)", s)) != null) {
			String id = unescape(m.group(1));
			if (!id.matches("[A-Za-z]+Tool")) {
				return "toolSet" + CR + "ERROR";
			}
			tool = id;
			events.add("slct" + CR + "{\"null\":{\"_ref\":\"" + id + "\"}}");
			events.add("toolChanged" + CR + id);
			return "toolSet" + CR + "SUCCESS";
		}
		if (s.contains("'brushSizeSet'") && (m = find("charIDToTypeID\\('#Pxl'\\), (-?\\d+)\\);.*'(true|false)' ; ", s)) != null) {
			int size = Integer.parseInt(m.group(1));
			if (!BRUSH_TOOLS.contains(tool) || size < 1 || size > 5000) {
				return "brushSizeSet" + CR + "ERROR";
			}
			diameter = size;
			events.add("setd" + CR + "{\"to\":{\"masterDiameter\":" + size + "}}");
			return "brushSizeSet" + CR + "SUCCESS" + CR + size + CR + m.group(2);
		}
		if (s.contains("'brushHardnessSet'") && (m = find("stringIDToTypeID\\('hardness'\\),  (-?\\d+)\\);.*'(true|false)' ; ", s)) != null) {
			int value = Integer.parseInt(m.group(1));
			if (!BRUSH_TOOLS.contains(tool) || value < 0 || value > 100) {
				return "brushHardnessSet" + CR + "ERROR";
			}
			hardness = value;
			events.add("setd" + CR + "{\"to\":{\"hardness\":" + value + "}}");
			return "brushHardnessSet" + CR + "SUCCESS" + CR + value + CR + m.group(2);
		}
		if (s.contains("'brushInfo'")) {
			if (!BRUSH_TOOLS.contains(tool)) {
				throw new ScriptError("the options of " + tool + " have no brush");
			}
			return "brushInfo" + CR + num(diameter) + CR + num(hardness) + CR + num(angle) + CR + num(roundness) + CR + num(spacing);
		}
		if (s.contains("'layerInfo'") && s.contains("activeLayer.fillOpacity;")) {
			Layer l = activeLayer();
			return "layerInfo" + CR + num(l.opacity) + CR + num(l.fill) + CR + l.visible + CR + (l.allLocked || l.background) + CR + l.name;
		}
		if ((m = find("^var docRef = app\\.activeDocument;docRef\\.activeLayer\\.(opacity|fillOpacity) = (-?\\d+);docRef = null;$", s)) != null) {
			Layer l = unlockedLayer();
			double value = Integer.parseInt(m.group(2));
			if (value < 0 || value > 100) {
				throw new ScriptError(m.group(1) + " must be between 0 and 100");
			}
			if (m.group(1).equals("opacity")) {
				l.opacity = value;
			} else {
				l.fill = value;
			}
			events.add("setd" + CR + "{\"to\":{\"" + m.group(1) + "\":" + m.group(2) + "}}");
			return "null";
		}
		if ((m = find("^var docRef = app\\.activeDocument;docRef\\.activeLayer\\.blendMode = BlendMode\\.([A-Z]+);docRef = null;$", s)) != null) {
			if (!BLEND_MODES.contains(m.group(1))) {
				throw new ScriptError("BlendMode." + m.group(1) + " is undefined");
			}
			unlockedLayer().blendMode = m.group(1);
			events.add("setd" + CR + "{\"to\":{\"mode\":\"" + m.group(1) + "\"}}");
			return "null";
		}
		if ((m = find("^var docRef = app\\.activeDocument;if\\(docRef\\.activeLayer\\.kind == LayerKind\\.TEXT\\) \\{docRef\\.activeLayer\\.textItem\\.contents = \"((?:[^\"\\\\]|\\\\.)*)\";\\}docRef = null;$", s)) != null) {
			Layer l = activeLayer();
			if (l.text) {
				unlockedLayer().contents = unescape(m.group(1));
				events.add("setd" + CR + "{\"to\":{\"textKey\":\"" + l.name + "\"}}");
			}
			return "null";
		}
		if (s.startsWith("app.foregroundColor.rgb.") || s.startsWith("app.backgroundColor.rgb.")) {
			m = Pattern.compile("app\\.(foreground|background)Color\\.rgb\\.(red|green|blue) = (-?\\d+);").matcher(s);
			String last = "undefined";
			Set<String> changed = new LinkedHashSet<>();
			while (m.find()) {
				int value = Integer.parseInt(m.group(3));
				if (value < 0 || value > 255) {
					throw new ScriptError("a colour channel must be between 0 and 255");
				}
				int[] color = m.group(1).equals("foreground") ? foreground : background;
				int channel = List.of("red", "green", "blue").indexOf(m.group(2));
				if (color[channel] != value) {
					color[channel] = value;
					changed.add(m.group(1) + "ColorChanged");
				}
				last = m.group(3);
			}
			for (String c : changed) {
				int[] color = c.startsWith("foreground") ? foreground : background;
				events.add(c + CR + "{\"rgb\":[" + color[0] + "," + color[1] + "," + color[2] + "]}");
			}
			return last;
		}
		if ((m = find("^app\\.activeDocument\\.trim\\(TrimType\\.TRANSPARENT, (true|false),(true|false),(true|false),(true|false)\\);$", s)) != null) {
			trim(m.group(1).equals("true"), m.group(2).equals("true"), m.group(3).equals("true"), m.group(4).equals("true"));
			return "undefined";
		}
		if ((m = find("^var docRef = app\\.activeDocument;if\\(docRef\\.activeLayer\\.isBackgroundLayer\\) \\{docRef\\.activeLayer\\.isBackgroundLayer = (true|false);\\} else \\{docRef\\.activeLayer\\.allLocked = (true|false);\\}docRef = null;$", s)) != null) {
			Layer l = activeLayer();
			boolean lock = m.group(2).equals("true");
			if (l.background) {
				if (!lock) {
					// A background layer that is unlocked becomes an ordinary layer
					l.background = false;
					l.name = "Layer 0";
				}
			} else {
				l.allLocked = lock;
			}
			events.add("setd" + CR + "{\"to\":{\"layerLocking\":" + lock + "}}");
			return "null";
		}
		if (s.contains("stringIDToTypeID('selectNoLayers')")) {
			active = null;
			return "[ActionDescriptor]";
		}
		if (s.equals("app.activeDocument.activeLayer.remove();")) {
			Layer l = unlockedLayer();
			if (layers.size() == 1) {
				throw new ScriptError("the only layer of a document cannot be removed");
			}
			int index = layers.indexOf(l);
			layers.remove(index);
			active = layers.get(Math.min(index, layers.size() - 1));
			return "undefined";
		}
		if ((m = find("^app\\.activeDocument\\.activeLayer\\.visible = (true|false);$", s)) != null || s.equals("var old = app.activeDocument.activeLayer.visible;app.activeDocument.activeLayer.visible = !old;")) {
			Layer l = activeLayer();
			l.visible = m != null ? m.group(1).equals("true") : !l.visible;
			events.add("setd" + CR + "{\"to\":{\"visible\":" + l.visible + "}}");
			return "" + l.visible;
		}
		if ((m = find("^var doc = app\\.activeDocument;doc\\.resizeImage\\(UnitValue\\((-?\\d+),\"px\"\\),UnitValue\\((-?\\d+),\"px\"\\),null,ResampleMethod\\.BICUBIC\\);'SUCCESS';$", s)) != null) {
			double w = size(m.group(1));
			double h = size(m.group(2));
			for (Layer l : layers) {
				if (l.bounds != null) {
					l.bounds = new double[] { l.bounds[0] * w / width, l.bounds[1] * h / height, l.bounds[2] * w / width, l.bounds[3] * h / height };
				}
			}
			width = w;
			height = h;
			events.add("ImgS" + CR + "{\"width\":" + num(w) + ",\"height\":" + num(h) + "}");
			return "SUCCESS";
		}
		if ((m = find("^var doc = app\\.activeDocument;doc\\.resizeCanvas\\(UnitValue\\((-?\\d+),\"px\"\\),UnitValue\\((-?\\d+),\"px\"\\), AnchorPosition\\.([A-Z]+)\\);'SUCCESS';$", s)) != null) {
			String anchor = m.group(3);
			if (!anchor.matches("(TOP|MIDDLE|BOTTOM)(LEFT|CENTER|RIGHT)")) {
				throw new ScriptError("AnchorPosition." + anchor + " is undefined");
			}
			double w = size(m.group(1));
			double h = size(m.group(2));
			double dx = (w - width) * (anchor.endsWith("LEFT") ? 0 : anchor.endsWith("RIGHT") ? 1 : 0.5);
			double dy = (h - height) * (anchor.startsWith("TOP") ? 0 : anchor.startsWith("BOTTOM") ? 1 : 0.5);
			width = w;
			height = h;
			for (Layer l : layers) {
				if (l.background) {
					l.bounds = new double[] { 0, 0, w, h };
				} else if (l.bounds != null) {
					l.bounds = new double[] { l.bounds[0] + dx, l.bounds[1] + dy, l.bounds[2] + dx, l.bounds[3] + dy };
				}
			}
			events.add("CnvS" + CR + "{\"width\":" + num(w) + ",\"height\":" + num(h) + "}");
			return "SUCCESS";
		}
		if (s.equals("var docRef = app.activeDocument;docRef.artLayers.add();docRef = null;")) {
			Layer l = new Layer("Layer " + newLayerCount++, null);
			layers.add(active == null ? 0 : layers.indexOf(active), l);
			active = l;
			return "null";
		}
		if (s.equals("app.bringToFront();")) {
			log("brought to the front");
			return "undefined";
		}
		throw new ScriptError("this script is not one the stand-in knows");
	}

	private static Layer activeLayer() throws ScriptError {
		if (active == null) {
			throw new ScriptError("no layer is selected");
		}
		return active;
	}

	private static Layer unlockedLayer() throws ScriptError {
		Layer l = activeLayer();
		if (l.allLocked) {
			throw new ScriptError("the layer '" + l.name + "' is locked");
		}
		return l;
	}

	private static double size(String text) throws ScriptError {
		double v = Integer.parseInt(text);
		if (v < 1 || v > 300000) {
			throw new ScriptError("a size must be between 1 and 300000 pixels");
		}
		return v;
	}

	/** Crops the chosen sides to the bounds of all layer pixels; trim's arguments run top, left, bottom, right. */
	private static void trim(boolean top, boolean left, boolean bottom, boolean right) throws ScriptError {
		double[] u = null;
		for (Layer l : layers) {
			if (l.bounds != null) {
				u = u == null ? l.bounds.clone() : new double[] { Math.min(u[0], l.bounds[0]), Math.min(u[1], l.bounds[1]), Math.max(u[2], l.bounds[2]), Math.max(u[3], l.bounds[3]) };
			}
		}
		if (u == null) {
			throw new ScriptError("the document has no pixels to keep");
		}
		double x0 = left ? Math.max(0, u[0]) : 0;
		double y0 = top ? Math.max(0, u[1]) : 0;
		double x1 = right ? Math.min(width, u[2]) : width;
		double y1 = bottom ? Math.min(height, u[3]) : height;
		for (Layer l : layers) {
			if (l.bounds != null) {
				l.bounds = new double[] { l.bounds[0] - x0, l.bounds[1] - y0, l.bounds[2] - x0, l.bounds[3] - y0 };
			}
		}
		width = x1 - x0;
		height = y1 - y0;
		log("trimmed to " + num(width) + " x " + num(height));
	}

	/** A number as the script engine prints it: 30 rather than 30.0. */
	private static String num(double v) {
		return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
	}

	private static String unescape(String text) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\\' || i + 1 >= text.length()) {
				b.append(c);
				continue;
			}
			char e = text.charAt(++i);
			switch (e) {
				case 'n' -> b.append('\n');
				case 'r' -> b.append('\r');
				case 't' -> b.append('\t');
				case 'u' -> {
					b.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
					i += 4;
				}
				default -> b.append(e);
			}
		}
		return b.toString();
	}

	private static void log(String text) {
		System.out.println("[photoshop] " + text);
	}
}
