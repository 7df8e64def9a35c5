/*
 * HTTP actions against a throwaway server on this machine: GET, POST, PUT, PATCH and DELETE write
 * their body, status and error into the flow's local states; the URL-to-Value and URL-to-file
 * actions store a GET body. Settings are made as the HTTP dialogs make them, saved on a page and
 * loaded back before the button runs.
 */
package app.categories.http.actions;

import static app.core.api.Flows.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.FxTestSupport;
import app.StandIn;
import app.categories.states.actions.LogicUrlToStateAction;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HttpActionsTest {

	static {
		FxTestSupport.startFx();
	}

	private static HttpServer server;
	private static String base;
	/** "METHOD path | Authorization | Content-Type | X-Test | body" of every request the server got. */
	private static final List<String> requests = new CopyOnWriteArrayList<>();

	@TempDir
	File dir;

	@BeforeAll
	static void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", HttpActionsTest::answer);
		server.createContext("/lines", HttpActionsTest::answerInTwoParts);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	private static void answer(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath();
		requests.add(ex.getRequestMethod() + " " + path + " | " + ex.getRequestHeaders().getFirst("Authorization") + " | "
				+ ex.getRequestHeaders().getFirst("Content-Type") + " | " + ex.getRequestHeaders().getFirst("X-Test") + " | " + body);
		int code = path.startsWith("/missing") ? 404 : 200;
		String reply = code == 404 ? "no such thing" : ex.getRequestMethod().toLowerCase() + ":" + (body.isEmpty() ? path : body);
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** Sends "first" and "second" as two lines, the second only after a pause, as a slow server does. */
	private static void answerInTwoParts(HttpExchange ex) throws IOException {
		ex.sendResponseHeaders(200, 0);
		ex.getResponseBody().write("first\n".getBytes(StandardCharsets.UTF_8));
		ex.getResponseBody().flush();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ex.getResponseBody().write("second\n".getBytes(StandardCharsets.UTF_8));
		ex.close();
	}

	@Test
	void aDownloadKeepsItsLinesWhenTheNextLineArrivesLate() throws Exception {
		File target = new File(dir, "lines.txt");
		Files.writeString(target.toPath(), "");
		Flows.saveLoadAndRun(new LocalStates(), data("FILEIO_URL_TO_FILE_ACTION", "kF", target.getAbsolutePath(), "kU", base + "/lines"));

		assertEquals("first" + System.lineSeparator() + "second", Files.readString(target.toPath()));
	}

	@Test
	void requestsWriteTheirResultsIntoLocalStatesAValueAndAFile() throws Exception {
		requests.clear();
		File target = new File(dir, "download.txt");
		Files.writeString(target.toPath(), "");
		Flows.value("http_value", "");
		LocalStates ls = new LocalStates();
		ls.add("$local{id}", "42");
		ls.add("$local{token}", "Bearer abc");

		HttpGetAction get = new HttpGetAction();
		get.setUrl(base + "/item/$local{id}");
		get.setHeaderContentType("");
		get.setHeaderAuth("$local{token}");
		Flows.saveLoadAndRun(ls,
				get,
				withBody(new HttpPostAction(), "POST", "/items", "{\"id\":$local{id}}"),
				withBody(new HttpPutAction(), "PUT", "/items/1", "put-body"),
				withBody(new HttpPatchAction(), "PATCH", "/items/1", "patch-body"),
				withBody(new HttpDeleteAction(), "DELETE", "/items/1", ""),
				data(LogicUrlToStateAction.TYPE, "kS", Flows.value("http_value", "").getJson().toString(), "kU", base + "/value/$local{id}"),
				data("FILEIO_URL_TO_FILE_ACTION", "kF", target.getAbsolutePath(), "kU", base + "/file"));

		assertEquals("get:/item/42", ls.get("$local{httpGetResult}"));
		assertEquals("200", ls.get("$local{httpGetResultCode}"));
		assertEquals("post:{\"id\":42}", ls.get("$local{httpPostResult}"));
		assertEquals("put:put-body", ls.get("$local{httpPutResult}"));
		assertEquals("patch:patch-body", ls.get("$local{httpPatchResult}"));
		assertEquals("delete:/items/1", ls.get("$local{httpDeleteResult}"));
		assertEquals("get:/value/42", Flows.valueOf("http_value"));
		assertEquals("get:/file", Files.readString(target.toPath()));

		assertEquals("GET /item/42 | Bearer abc | null | null | ", requests.get(0));
		assertEquals("POST /items | key | application/json | yes | {\"id\":42}", requests.get(1));
		assertEquals("PATCH /items/1 | key | application/json | yes | patch-body", requests.get(3));
	}

	@Test
	void deleteAndPatchSendAnAlreadyEncodedUrlAsItIs() throws Exception {
		LocalStates ls = Flows.saveLoadAndRun(new LocalStates(),
				withBody(new HttpPatchAction(), "PATCH", "/items/a%20b", ""),
				withBody(new HttpDeleteAction(), "DELETE", "/items/a%20b#top", ""));

		assertEquals("patch:/items/a b", ls.get("$local{httpPatchResult}"));
		assertEquals("delete:/items/a b", ls.get("$local{httpDeleteResult}"));
	}

	@Test
	void failedRequestsReportCodeAndError() throws Exception {
		int closedPort = StandIn.freePort();
		HttpGetAction missing = get(base + "/missing");
		LocalStates ls = Flows.saveLoadAndRun(new LocalStates(),
				missing,
				withBody(new HttpPostAction(), "POST", "/missing", "x"));

		assertEquals("404", ls.get("$local{httpGetResultCode}"));
		assertEquals("no such thing", ls.get("$local{httpGetError}"));
		assertNull(ls.get("$local{httpGetResult}"));
		assertEquals("404", ls.get("$local{httpPostResultCode}"));
		assertEquals("no such thing\n", ls.get("$local{httpPostError}"));

		ls = Flows.saveLoadAndRun(new LocalStates(), get("not a url"));
		assertEquals("Malformed Url", ls.get("$local{httpGetError}"));
		ls = Flows.saveLoadAndRun(new LocalStates(), get("http://127.0.0.1:" + closedPort + "/"));
		assertEquals("Communication Error", ls.get("$local{httpGetError}"));
	}

	// ---- building blocks, as the HTTP dialogs fill them

	private static HttpGetAction get(String url) {
		HttpGetAction get = new HttpGetAction();
		get.setUrl(url);
		get.setHeaderContentType("");
		get.setHeaderAuth("");
		return get;
	}

	private static BaseAction withBody(BaseAction action, String method, String path, String body) {
		String url = base + path;
		if (action instanceof HttpPostAction a) {
			a.setUrl(url); a.setData(body); a.setHeaderContentType("application/json"); a.setHeaderAuth("key");
			a.setCustomHeaderDesc1("X-Test"); a.setCustomHeaderValue1("yes"); a.setCustomHeaderDesc2(""); a.setCustomHeaderValue2("");
			a.setCustomHeaderDesc3(""); a.setCustomHeaderValue3("");
		} else if (action instanceof HttpPutAction a) {
			a.setUrl(url); a.setData(body); a.setHeaderContentType("application/json"); a.setHeaderAuth("key");
			a.setCustomHeaderDesc1("X-Test"); a.setCustomHeaderValue1("yes"); a.setCustomHeaderDesc2(""); a.setCustomHeaderValue2("");
			a.setCustomHeaderDesc3(""); a.setCustomHeaderValue3("");
		} else if (action instanceof HttpPatchAction a) {
			a.setUrl(url); a.setData(body); a.setHeaderContentType("application/json"); a.setHeaderAuth("key");
			a.setCustomHeaderDesc1("X-Test"); a.setCustomHeaderValue1("yes"); a.setCustomHeaderDesc2(""); a.setCustomHeaderValue2("");
			a.setCustomHeaderDesc3(""); a.setCustomHeaderValue3("");
		} else if (action instanceof HttpDeleteAction a) {
			a.setUrl(url); a.setData(body); a.setHeaderContentType("application/json"); a.setHeaderAuth("key");
			a.setCustomHeaderDesc1("X-Test"); a.setCustomHeaderValue1("yes"); a.setCustomHeaderDesc2(""); a.setCustomHeaderValue2("");
			a.setCustomHeaderDesc3(""); a.setCustomHeaderValue3("");
		}
		return action;
	}
}
