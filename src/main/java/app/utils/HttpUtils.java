/*
 * Sends GET, POST, PUT, DELETE and PATCH requests and, when a LocalStates object is passed,
 * records the status code and then either the response body or an error text under keys specific
 * to each verb. GET, POST and PUT use HttpURLConnection, where headers must be set before the body
 * is written and before getResponseCode starts the exchange. DELETE and PATCH escape the URL first
 * and use java.net.http.HttpClient. Every path returns a String, and the short overloads pass
 * empty headers and a null LocalStates, so they record nothing. A separate builder shows a
 * request's settings as JavaFX label rows.
 */
package app.utils;

import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.LocalStatesManager;
import app.frames.Messages;

import com.google.common.net.UrlEscapers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

/**
 * HTTP Request management class.
 */
public class HttpUtils {

	/**
	 * Send a Get HTTP Request to the given URL (also setting other Http headers)
	 * 
	 * @param urlPath
	 * @param headerAuth
	 * @param headerContentType
	 * @param data
	 */
	public static String doGetRequest(String urlPath, String headerAuth, String headerContentType, String data, LocalStates localStates) {
		// No exception leaves this method: each catch block below logs, stores a short error text
		// and falls through to the empty-string return.
		try {
			URL urlForGetRequest = new URL(urlPath);
			String readLine = null;
			// openConnection only creates the connection object and sends nothing. The request
			// method and headers set below therefore still take effect when getResponseCode sends
			// the request.
			HttpURLConnection conection = (HttpURLConnection) urlForGetRequest.openConnection();
			conection.setRequestMethod("GET");

			// add header info
			if (headerAuth != null && !headerAuth.isEmpty()) {
				conection.setRequestProperty("Authorization", headerAuth);
			}

			if (headerContentType != null && !headerContentType.isEmpty()) {
				conection.setRequestProperty("Content-Type", headerContentType);
			}

			// GET takes no custom header pairs, so this fixed User-Agent is always sent and
			// nothing can replace it.
			conection.setRequestProperty("User-Agent", "TouchPortal");

			// getResponseCode sends the request and blocks until the status line arrives. An
			// unreachable host throws IOException here, which is handled by the catch blocks.
			int responseCode = conection.getResponseCode();

			// The status is stored as decimal text, so 404 becomes "404". It is stored before the
			// body is read, so it is present even if reading the body fails afterwards.
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_GET_RESULT_CODE.code, responseCode+"");

			// Only 200 and 201 count as success. A 204 reply, for example, goes to the error
			// branch.
			if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
				// The body is decoded as UTF-8, whatever charset the response declares.
				String msg = Tools.getStreamText( new BufferedReader(new InputStreamReader(conection.getInputStream() , StandardCharsets.UTF_8)));
				
				if (localStates != null)
					localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_GET_RESULT.code, msg);
				return msg;				 
			} else {
				// getErrorStream returns null when the server sent no error body. That case is
				// recorded as a fixed text instead of being read.
				if (conection.getErrorStream() != null) {
					String errorString = Tools.getStreamText( new BufferedReader(new InputStreamReader(conection.getErrorStream(), StandardCharsets.UTF_8)));
					if (localStates != null)
						localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_GET_ERROR.code, errorString);
					// Both error branches return the same literal. The server's own error text is
					// available only through the GET error state.
					return "Error";
				}
				else {
					if (localStates != null)
						localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_GET_ERROR.code, "No Error returned");
					return "Error";
				}
			}

		} catch (ProtocolException e) {
			// ProtocolException and MalformedURLException are subclasses of IOException, so they
			// must be caught before it or the IOException clause would swallow them.
			Logger.get().logError("HTTP Request", "Error GET request, protocol exception: " + e.getLocalizedMessage());
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_GET_ERROR.code, "Bad Protocol");
		} catch (MalformedURLException e) {
			Logger.get().logError("HTTP Request", "Error GET request, malformed URL: " + e.getLocalizedMessage());
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_GET_ERROR.code, "Malformed Url");
		} catch (IOException e) {
			Logger.get().logError("HTTP Request", "Error GET request, IO: " + e.getLocalizedMessage());
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_GET_ERROR.code, "Communication Error");
		} catch (Exception e) {
			Logger.get().logError("HTTP Request", "Error GET request: " + e.getLocalizedMessage());
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_GET_ERROR.code, "General Error");			
		}
		
		// This is reached only after an exception, so an empty string means no usable HTTP
		// exchange took place.
		return "";
	}

	/**
	 * Send a Get HTTP Request to the given URL
	 * 
	 * @param urlPath
	 */
	public static String doGetRequest(String urlPath) {
		// Delegates with empty headers and data and a null LocalStates, so no state is written.
		// The result is the body, "Error" or "".
		return doGetRequest(urlPath, "", "", "", null);
	}

	/**
	 * Send a POST HTTP Request to the given URL (also setting other Http headers)
	 * 
	 * @param urlPath           URL to POST on
	 * @param headerAuth        HTTP Optional Authorization header
	 * @param headerContentType HTTP Optional Content-type header
	 * @param data              json raw data to send
	 * @param cdesc1
	 * @param cvalue1
	 * @param cdesc2
	 * @param cvalue2
	 * @param cdesc3
	 * @param cvalue3
	 */
	public static String doPostRequest(String urlPath, String headerAuth, String headerContentType, String data,
			String cdesc1, String cvalue1, String cdesc2, String cvalue2, String cdesc3, String cvalue3, LocalStates localStates) {
		// The return value shows where a failure happened. A 200 or 201 returns the body and any
		// other status returns "Error 001". "Error 002" to "Error 005" mean a malformed URL, a
		// protocol error, another I/O failure, or anything else.
		try {

			URL obj = new URL(urlPath);

			HttpURLConnection postConnection = (HttpURLConnection) obj.openConnection();
			postConnection.setRequestMethod("POST");

			// add header info
			if (headerAuth != null && !headerAuth.isEmpty()) {
				postConnection.setRequestProperty("Authorization", headerAuth);
			}

			if (headerContentType != null && !headerContentType.isEmpty()) {
				postConnection.setRequestProperty("Content-Type", headerContentType);
			}

			// Each custom header pair is sent only when both its name and its value are non-empty.
			// A name with an empty value is dropped rather than sent blank.
			if (cdesc1 != null && !cdesc1.isEmpty() && cvalue1 != null && !cvalue1.isEmpty()) {
				postConnection.setRequestProperty(cdesc1, cvalue1);
			}

			if (cdesc2 != null && !cdesc2.isEmpty() && cvalue2 != null && !cvalue2.isEmpty()) {
				postConnection.setRequestProperty(cdesc2, cvalue2);
			}

			if (cdesc3 != null && !cdesc3.isEmpty() && cvalue3 != null && !cvalue3.isEmpty()) {
				postConnection.setRequestProperty(cdesc3, cvalue3);
			}
			
			// The default User-Agent is skipped when any custom header name matches "user-agent",
			// ignoring letter case. setRequestProperty replaces an existing value, so setting the
			// default after the caller's pair would overwrite it.
			if (   ! cdesc1.equalsIgnoreCase("user-agent") 
				&& ! cdesc2.equalsIgnoreCase("user-agent") 
				&& ! cdesc3.equalsIgnoreCase("user-agent")) {
				postConnection.setRequestProperty("User-Agent", "TouchPortal");
			}
			

			// For POST only - START
			postConnection.setDoOutput(true);
			// Opening the output stream commits the request headers, so every setRequestProperty
			// call has to come before this point.
			OutputStream os = postConnection.getOutputStream();
			// The body is always encoded as UTF-8, regardless of the Content-Type given. A null
			// data throws here and ends in the generic catch, which returns "Error 005".
			os.write(data.getBytes(StandardCharsets.UTF_8));
			os.flush();
			// Closing the stream completes the body. The response is then read from the same
			// connection by getResponseCode.
			os.close();
			// For POST only - END

			int responseCode = postConnection.getResponseCode();
			
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_POST_RESULT_CODE.code, responseCode+"");
			
			Logger.get().log("HTTP Request", "POST Response Code :  " + responseCode);

			if (responseCode ==  HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) { // success
				String msg = Tools.getStreamText(new BufferedReader(new InputStreamReader(postConnection.getInputStream() , StandardCharsets.UTF_8)));
				if (localStates != null)
					localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_POST_RESULT.code, msg);
				
				// Successful bodies that contain the JSON key "mainUpdate" are still stored and
				// returned but are not written to the log. All other bodies are logged in full.
				if (!msg.contains("\"mainUpdate\":")) {
					Logger.get().log("HTTP Request", msg);
				}

				return msg;
			} else {
				if (postConnection.getErrorStream() != null) {
					// Here the error body is read line by line, with "\n" appended after every
					// line. Two lines "a" and "b" become "a\nb\n", with a trailing newline, and
					// "\r\n" endings become "\n".
					BufferedReader errorReader = new BufferedReader(new InputStreamReader(postConnection.getErrorStream() , StandardCharsets.UTF_8));
					String errorLine;
					StringBuilder stringBuilder = new StringBuilder();
					while ((errorLine = errorReader.readLine()) != null) {
						stringBuilder.append(errorLine + "\n");
					}
					errorReader.close();
					if (localStates != null)
						localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_POST_ERROR.code, stringBuilder.toString() );
					Logger.get().logError("HTTP Request", stringBuilder.toString());
				}
				else {
					if (localStates != null)
						localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_POST_ERROR.code, "No Error returned");
				}
			}
			
			// Every non-success status reaches this point, whether or not an error body existed,
			// so both cases return "Error 001".
			Logger.get().logError("HTTP Request", "POST Failed...");
			return "Error 001";

		} catch (MalformedURLException e) {
			// In these catches the error state is written before logging, and the stack trace also
			// goes to standard error.
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_POST_ERROR.code, "Malformed Url");
			Logger.get().logError("HTTP Request", "Error POST request, malformed URL: " + e.getLocalizedMessage());
			e.printStackTrace();
			return "Error 002";
		} catch (ProtocolException e) {
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_POST_ERROR.code, "Bad Protocol");
			Logger.get().logError("HTTP Request", "Error POST request, protocol exception: " + e.getLocalizedMessage());
			e.printStackTrace();
			return "Error 003";
		} catch (IOException e) {
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_POST_ERROR.code, "Communication Error");
			Logger.get().logError("HTTP Request", "Error POST request: " + e.getLocalizedMessage());
			e.printStackTrace();
			return "Error 004";
		} catch (Exception e) {
			Logger.get().logError("HTTP Request", "Error POST request: " + e.getLocalizedMessage());
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_POST_ERROR.code, "General Error");
			return "Error 005";
		}
	}

	/**
	 * Send a POST HTTP Request to the given URL
	 * 
	 * @param urlPath
	 * @param data
	 */
	public static String doPostRequest(String urlPath, String data) {
		// Every custom header name and value is empty, so no pair is sent and the default
		// User-Agent is always set. The null LocalStates means nothing is recorded.
		return doPostRequest(urlPath, "", "", data, "", "", "", "", "", "", null);
	}

	/**
	 * Send a PUT HTTP Request to the given URL
	 * 
	 * @param urlPath
	 * @param data
	 */
	public static String doPutRequest(String urlPath, String data) {
		// Same defaults as the short POST form: no extra headers, the default User-Agent, and no
		// state recording.
		return doPutRequest(urlPath, "", "", data, "", "", "", "", "", "", null);
	}

	/**
	 * Send a PUT HTTP Request to the given URL (also setting other Http headers)
	 * 
	 * @param urlPath
	 * @param headerAuth
	 * @param headerContentType
	 * @param data
	 */
	public static String doPutRequest(String urlPath, String headerAuth, String headerContentType, String data, 
			String cdesc1, String cvalue1, String cdesc2, String cvalue2, String cdesc3, String cvalue3, LocalStates localStates) {
		// Follows the POST order: headers first, then the body, then the status. It returns the
		// body on 200 or 201, "Error" for other statuses, and "" after an exception.
		try {
			URL urlForGetRequest = new URL(urlPath);
			String readLine = null;
			HttpURLConnection conection = (HttpURLConnection) urlForGetRequest.openConnection();
			conection.setRequestMethod("PUT");

			// add header info
			if (headerAuth != null && !headerAuth.isEmpty()) {
				conection.setRequestProperty("Authorization", headerAuth);
			}

			if (headerContentType != null && !headerContentType.isEmpty()) {
				conection.setRequestProperty("Content-Type", headerContentType);
			}

			if (cdesc1 != null && !cdesc1.isEmpty() && cvalue1 != null && !cvalue1		.isEmpty()) {
				conection.setRequestProperty(cdesc1, cvalue1);
			}

			if (cdesc2 != null && !cdesc2.isEmpty()		&& cvalue2 != null && !cvalue2.isEmpty()) {
				conection.setRequestProperty(cdesc2, cvalue2);
			}

			if (cdesc3 != null && !cdesc3.isEmpty() && cvalue3 != null && !cvalue3.isEmpty()) {
				conection.setRequestProperty(cdesc3, cvalue3);
			}
			
			// As in POST, a custom header named user-agent in any letter case stops the default
			// value from replacing it.
			if (   ! cdesc1.equalsIgnoreCase("user-agent") 
				&& ! cdesc2.equalsIgnoreCase("user-agent") 
				&& ! cdesc3.equalsIgnoreCase("user-agent")) {
				conection.setRequestProperty("User-Agent", "TouchPortal");
			}
			

			// Write the request body
			conection.setDoOutput(true);
			// Once the output stream is open the headers are fixed, so nothing can be added to
			// this connection after this point.
			OutputStream os = conection.getOutputStream();
			os.write(data.getBytes(StandardCharsets.UTF_8));
			os.flush();
			os.close();

			int responseCode = conection.getResponseCode();
			
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PUT_RESULT_CODE.code, responseCode+"");
			
			Logger.get().log("HTTP Request", "PUT Response Code :  " + responseCode);
			// getResponseMessage gives the reason phrase from the status line, such as "OK" for
			// 200.
			Logger.get().log("HTTP Request", "PUT Response Message : " + conection.getResponseMessage());

			if (responseCode ==  HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) { // success
				String msg = Tools.getStreamText(new BufferedReader(new InputStreamReader(conection.getInputStream() , StandardCharsets.UTF_8)));
				
				if (localStates != null)
					localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PUT_RESULT.code, msg);
				
				Logger.get().log("HTTP Request", "JSON String Result PUT " + msg);
				return msg;
			} else {
				// Without an error body, no PUT error text is written here, whereas GET and POST
				// record a fixed text in that case.
				if (conection.getErrorStream() != null) {
					String msg = Tools.getStreamText(new BufferedReader(new InputStreamReader(conection.getErrorStream() , StandardCharsets.UTF_8)));
					if (localStates != null)
						localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PUT_ERROR.code, msg);
					Logger.get().logError("HTTP Request", "PUT request failed: " + msg);
				}				
				return "Error";
			}

		} catch (ProtocolException e) {
			Logger.get().logError("HTTP Request", "Error PUT request, protocol exception: " + e.getLocalizedMessage());
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PUT_ERROR.code, "Bad Protocol");
		} catch (MalformedURLException e) {
			Logger.get().logError("HTTP Request", "Error PUT request, malformed URL: " + e.getLocalizedMessage());
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PUT_ERROR.code, "Malformed Url");
		} catch (IOException e) {
			Logger.get().logError("HTTP Request", "Error PUT request, IO: " + e.getLocalizedMessage());
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PUT_ERROR.code, "Communication Error");
		} catch (Exception e) {
			Logger.get().logError("HTTP Request", "Error PUT request: " + e.getLocalizedMessage());
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PUT_ERROR.code, "General Error");			
		}
		
		// This is reached only through a catch block. Those blocks write an error text but never a
		// result code.
		return "";
	}
	
	/**
	 * Send a Get HTTP Request to the given URL and read the response as UTF-8
	 *
	 * @param urlPath
	 */
	public static String doGetRequestUtf8(String urlPath) {
		// This variant takes no headers and no LocalStates. Non-200 statuses are logged and return
		// "Error". Exceptions are logged and yield an empty string.
		try {
			URL urlForGetRequest = new URL(urlPath);
			String readLine = null;
			HttpURLConnection conection = (HttpURLConnection) urlForGetRequest.openConnection();
			conection.setRequestMethod("GET");

			conection.setRequestProperty("User-Agent", "TouchPortal");

			int responseCode = conection.getResponseCode();

			Logger.get().log("HTTP Request", "GET Response Code :  " + responseCode);
			Logger.get().log("HTTP Request", "GET Response Message : " + conection.getResponseMessage());

			// Only 200 counts as success here, while the other GET accepts 200 or 201.
			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				BufferedReader in = new BufferedReader(new InputStreamReader(conection.getInputStream(), StandardCharsets.UTF_8));
				StringBuffer response = new StringBuffer();

				// A separator is added between lines, so none follows the last line. For example,
				// "a\nb\n" becomes "a", the platform separator, then
				// "b".
				boolean firstLine = true;
				while ((readLine = in.readLine()) != null) {
					if (!firstLine) {
						response.append(System.lineSeparator());
					}
					response.append(readLine);
					firstLine = false;
				}
				in.close();
				return response.toString();
			} else {
				String msg = conection.getErrorStream() != null ? Tools.getStreamText(new BufferedReader(new InputStreamReader(conection.getErrorStream(), StandardCharsets.UTF_8))) : "No Error returned";
				Logger.get().logError("HTTP Request", "GET request failed: " + msg);
				return "Error";
			}

		} catch (ProtocolException e) {
			Logger.get().logError("HTTP Request", "Error GET request, protocol exception: " + e.getLocalizedMessage());
		} catch (MalformedURLException e) {
			Logger.get().logError("HTTP Request", "Error GET request, malformed URL: " + e.getLocalizedMessage());
		} catch (IOException e) {
			Logger.get().logError("HTTP Request", "Error GET request, IO: " + e.getLocalizedMessage());
		} catch (Exception e) {
			Logger.get().logError("HTTP Request", "Error GET request: " + e.getLocalizedMessage());
		}
		
		// This is reached only when one of the catch blocks above took an exception and logged
		// it.
		return "";
	}
	
	/**
	 * Send a DELETE HTTP Request to the given URL (also setting other Http headers)
	 * 
	 * @param urlPath           URL to send the request to
	 * @param headerAuth        HTTP Optional Authorization header
	 * @param headerContentType HTTP Optional Content-type header
	 * @param data              json raw data to send
	 * @param cdesc1
	 * @param cvalue1
	 * @param cdesc2
	 * @param cvalue2
	 * @param cdesc3
	 * @param cvalue3
	 */
	public static String doDeleteRequest(String urlPath, String headerAuth, String headerContentType, String data,
			String cdesc1, String cvalue1, String cdesc2, String cvalue2, String cdesc3, String cvalue3, LocalStates localStates) {

		// Unlike the HttpURLConnection methods, the body is returned whatever the status. Callers
		// tell success from failure through the result-code or error state. An empty string means
		// an exception occurred.
		try {			
			// Escape the URL using UrlEscapers to handle unsafe characters; the percent escapes and
			// the fragment marker already in it are put back as they were.
			String encodedUrl = UrlEscapers.urlFragmentEscaper().escape(urlPath).replaceFirst("%23", "#").replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
			
	        HttpClient client = HttpClient.newHttpClient();

			// Build the HTTP request
			HttpRequest.Builder builder = HttpRequest.newBuilder()
			        .uri(new URI(encodedUrl))
			        .method("DELETE",
			                data != null && !data.isBlank()
			                        ? HttpRequest.BodyPublishers.ofString(data)
			                        : HttpRequest.BodyPublishers.noBody());

			// Add headers
			if (headerAuth != null && !headerAuth.isEmpty()) {
			    // builder.header adds a value rather than replacing one, so a custom pair named
			    // Authorization or Content-Type is sent as an extra value of that header.
			    builder.header("Authorization", headerAuth);
			}

			if (headerContentType != null && !headerContentType.isEmpty()) {
			    builder.header("Content-Type", headerContentType);
			}

			if (cdesc1 != null && !cdesc1.isEmpty() && cvalue1 != null && !cvalue1.isEmpty()) {
			    builder.header(cdesc1, cvalue1);
			}

			if (cdesc2 != null && !cdesc2.isEmpty() && cvalue2 != null && !cvalue2.isEmpty()) {
			    builder.header(cdesc2, cvalue2);
			}

			if (cdesc3 != null && !cdesc3.isEmpty() && cvalue3 != null && !cvalue3.isEmpty()) {
			    builder.header(cdesc3, cvalue3);
			}

			// Because header adds values, also setting the default when a custom User-Agent exists
			// would send two User-Agent values.
			if (!cdesc1.equalsIgnoreCase("user-agent") &&
			    !cdesc2.equalsIgnoreCase("user-agent") &&
			    !cdesc3.equalsIgnoreCase("user-agent")) {
			    builder.header("User-Agent", "TouchPortal");
			}

			// Build the request
			HttpRequest request = builder.build();

			// Send the request and get the response
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			
			// Retrieve and handle the response body
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_DELETE_RESULT_CODE.code, response.statusCode()+"");
			
			// HttpResponse exposes no reason phrase, so the body is logged under the "Response
			// Message" label.
			Logger.get().log("HTTP Request", "DELETE Response Code :  " + response.statusCode());

			Logger.get().log("HTTP Request", "DELETE Response Message : " + response.body());

			// Success again means 200 or 201. A 204 reply stores its empty body under the DELETE
			// error state, and that body is still returned.
			if (response.statusCode() ==  HttpURLConnection.HTTP_CREATED || response.statusCode() == HttpURLConnection.HTTP_OK) { // success
				if (localStates != null)
					localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_DELETE_RESULT.code, response.body());
			} else {
				if (localStates != null)
					localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_DELETE_ERROR.code, response.body());
			}

			return response.body();

		} catch (IOException e) {
			// Each exception type writes its own fixed result code, from 9001 to 9004, outside the
			// 100 to 599 range of HTTP statuses, together with a short error text.
			Logger.get().logError("HTTP Request", "Http DELETE failed (io): " + e.getMessage());
			if (localStates != null) {
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_DELETE_RESULT_CODE.code, "9002");	
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_DELETE_ERROR.code, "IO Error");
			}
		} catch (InterruptedException e) {
			// client.send blocks the calling thread until the whole response body is received. An
			// interrupt while it waits ends here.
			Thread.currentThread().interrupt();
			Logger.get().logError("HTTP Request", "Http DELETE failed (ie): " + e.getMessage());
			e.printStackTrace();
			if (localStates != null) {
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_DELETE_RESULT_CODE.code, "9003");	
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_DELETE_ERROR.code, "Unknown Thread interruption");
			}
		} catch (URISyntaxException e) {
			// new URI throws this when the escaped text still does not parse as a URI.
			Logger.get().logError("HTTP Request", "Http DELETE failed (use): " + e.getMessage());
			e.printStackTrace();
			if (localStates != null) {
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_DELETE_RESULT_CODE.code, "9004");	
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_DELETE_ERROR.code, "Malformed Url");
			}
		} catch (Exception e) {
			// The generic catch also covers IllegalArgumentException from the request builder.
			// Examples are a URI whose scheme is not http or https, and a header name it rejects.
			Logger.get().logError("HTTP Request", "Http DELETE failed (generic): " + e.getMessage());
			e.printStackTrace();
			if (localStates != null) {
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_DELETE_RESULT_CODE.code, "9001");	
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_DELETE_ERROR.code, "General Error");
			}
		}
		
		// This is reached only after a catch block has stored its code and error text, so "" is
		// never a response body that came from this method's success path.
		return "";
	}
	
	/**
	 * Send a PATCH HTTP Request to the given URL (also setting other Http headers)
	 * 
	 * @param urlPath           URL to send the request to
	 * @param headerAuth        HTTP Optional Authorization header
	 * @param headerContentType HTTP Optional Content-type header
	 * @param data              json raw data to send
	 * @param cdesc1
	 * @param cvalue1
	 * @param cdesc2
	 * @param cvalue2
	 * @param cdesc3
	 * @param cvalue3
	 */
	public static String doPatchRequest(String urlPath, String headerAuth, String headerContentType, String data,
			String cdesc1, String cvalue1, String cdesc2, String cvalue2, String cdesc3, String cvalue3, LocalStates localStates) {

		// Mirrors the DELETE method with the PATCH verb and the PATCH state keys. The same
		// escaping, optional body, added headers, return of the body for every status, and 9001 to
		// 9004 failure codes apply.
		try {		
			// Escape the URL using UrlEscapers to handle unsafe characters; the percent escapes and
			// the fragment marker already in it are put back as they were.
			String encodedUrl = UrlEscapers.urlFragmentEscaper().escape(urlPath).replaceFirst("%23", "#").replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
			
	        HttpClient client = HttpClient.newHttpClient();

			// The builder has no PATCH shortcut, so the generic method call carries both the verb
			// and the optional body.
			HttpRequest.Builder builder = HttpRequest.newBuilder()
			        .uri(new URI(encodedUrl))
			        .method("PATCH",
			                data != null && !data.isBlank()
			                        ? HttpRequest.BodyPublishers.ofString(data)
			                        : HttpRequest.BodyPublishers.noBody());

			// Add headers
			if (headerAuth != null && !headerAuth.isEmpty()) {
			    builder.header("Authorization", headerAuth);
			}

			if (headerContentType != null && !headerContentType.isEmpty()) {
			    builder.header("Content-Type", headerContentType);
			}

			if (cdesc1 != null && !cdesc1.isEmpty() && cvalue1 != null && !cvalue1.isEmpty()) {
			    builder.header(cdesc1, cvalue1);
			}

			if (cdesc2 != null && !cdesc2.isEmpty() && cvalue2 != null && !cvalue2.isEmpty()) {
			    builder.header(cdesc2, cvalue2);
			}

			if (cdesc3 != null && !cdesc3.isEmpty() && cvalue3 != null && !cvalue3.isEmpty()) {
			    builder.header(cdesc3, cvalue3);
			}

			// The default User-Agent is added only when no custom header name matches, so a single
			// User-Agent value is sent.
			if (!cdesc1.equalsIgnoreCase("user-agent") &&
			    !cdesc2.equalsIgnoreCase("user-agent") &&
			    !cdesc3.equalsIgnoreCase("user-agent")) {
			    builder.header("User-Agent", "TouchPortal");
			}

			// Build the request
			HttpRequest request = builder.build();

			// Send the request and get the response
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			
			// Retrieve and handle the response body
			if (localStates != null)
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PATCH_RESULT_CODE.code, response.statusCode()+"");
			
			Logger.get().log("HTTP Request", "PATCH Response Code :  " + response.statusCode());

			Logger.get().log("HTTP Request", "PATCH Response Message : " + response.body());

			// 200 and 201 store the body as the PATCH result. Any other status stores it as the
			// PATCH error. Both return it.
			if (response.statusCode() ==  HttpURLConnection.HTTP_CREATED || response.statusCode() == HttpURLConnection.HTTP_OK) { // success
				if (localStates != null)
					localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PATCH_RESULT.code, response.body());
			} else {
				if (localStates != null)
					localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PATCH_ERROR.code, response.body());
			}

			return response.body();

		} catch (IOException e) {
			Logger.get().logError("HTTP Request", "Http PATCH failed (io): " + e.getMessage());
			if (localStates != null) {
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PATCH_RESULT_CODE.code, "9002");	
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PATCH_ERROR.code, "IO Error");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			Logger.get().logError("HTTP Request", "Http PATCH failed (ie): " + e.getMessage());
			e.printStackTrace();
			if (localStates != null) {
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PATCH_RESULT_CODE.code, "9003");	
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PATCH_ERROR.code, "Unknown Thread interruption");
			}
		} catch (URISyntaxException e) {
			Logger.get().logError("HTTP Request", "Http PATCH failed (use): " + e.getMessage());
			e.printStackTrace();
			if (localStates != null) {
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PATCH_RESULT_CODE.code, "9004");	
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PATCH_ERROR.code, "Malformed Url");
			}
		} catch (Exception e) {
			// 9001 marks a failure not matched by the more specific catches, the same code DELETE
			// uses.
			Logger.get().logError("HTTP Request", "Http PATCH failed (generic): " + e.getMessage());
			e.printStackTrace();
			if (localStates != null) {
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PATCH_RESULT_CODE.code, "9001");	
				localStates.add(LocalStatesManager.LOCAL_STATE_HTTP_PATCH_ERROR.code, "General Error");
			}
		}
		
		return "";
	}

	
	@SafeVarargs
	public static VBox generateActionVisualFrom(String httpType, String urlPath, String headerAuth, String contentType, String data, Pair<String, String>...headers ) {
		// Adds one row per value, in a fixed order: the URL always comes first, then
		// authorization, content type, data and the extra headers.
		VBox container = new VBox();
		container.setPadding(new Insets(0, 0, 10, 0));
		container.getChildren().add(addLine("URL:", urlPath));
		
		if (Tools.isNotNullOrEmpty(headerAuth)) {
			// The authorization value is never displayed. Its row shows a fixed text in place of
			// the header.
			container.getChildren().add(addLine(Messages.getString("HTTP.authorization_header"), "<hidden for security>") );
		}
		
		if (Tools.isNotNullOrEmpty(contentType)) {
			container.getChildren().add(addLine(Messages.getString("HTTP.content_type_header"), contentType));
		}
		
		if (Tools.isNotNullOrEmpty(data)) {
			// Data first passes through StringUtils.limit with 500. It then uses the wrapping row
			// with limit 100, which gives a preferred width of 600 pixels.
			container.getChildren().add(addLine(Messages.getString("HTTP.label_data"), StringUtils.limit(data, 500), 100));
		}
		
		// An empty headers array adds no rows. Pairs whose key fails Tools.isNotNullOrEmpty are
		// skipped even when they have a value.
		for (Pair<String,  String> p : headers) {
			if (Tools.isNotNullOrEmpty(p.getKey())) {
				container.getChildren().add(addLine(p.getKey(), StringUtils.limit(p.getValue(), 100)));
			}
		}
		
		// The 30-pixel left margin is a layout constraint stored on the node. It applies only when
		// the returned box is placed inside an HBox.
		HBox.setMargin(container, new Insets(0, 0, 0, 30));
		return container;
	}
	
	/**
	 * Builds a row with a bold key and a plain value 4 pixels apart. The value is not wrapped, so
	 * long text stays on one line.
	 */
	private static Node addLine(String key, String value) {
		HBox lineContainer = new HBox(4.);
		Label keyLabel = new Label(key);
		keyLabel.setStyle("-fx-font-weight: bold;");
		Label valLabel = new Label(value);
		lineContainer.getChildren().addAll(keyLabel, valLabel);
		
		return lineContainer;
	}
	
	private static Node addLine(String key, String value, int limit) {
		HBox lineContainer = new HBox(4.);
		Label keyLabel = new Label(key);
		keyLabel.setStyle("-fx-font-weight: bold;");
		Label valLabel = new Label(value);
		valLabel.setWrapText(true);
		// The preferred width is limit times 6 pixels, so 100 gives 600. Together with wrapping,
		// longer text continues on further lines.
		valLabel.setPrefWidth(limit*6);
		
		// Both labels place their content at the top left of their bounds, so a short key sits
		// level with the first line of a wrapped value.
		keyLabel.setAlignment(Pos.TOP_LEFT);
		valLabel.setAlignment(Pos.TOP_LEFT);
		
		lineContainer.getChildren().addAll(keyLabel, valLabel);
		
		return lineContainer;
	}
	
}
