/*
 * Asks the connection manager to refresh a WebView identified by a user-entered id. The id is
 * stored under "kWI", edited through a single text field in the layout, echoed by writeLogLine,
 * and checked by doAction before the request is sent.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class RefreshWebViewAction extends BaseAction {

	public static String TYPE = "REFRESH_WEBVIEW_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_WEBVIEW_ID = "kWI";

	public RefreshWebViewAction() {
		setInfo("kActionType", TYPE);

		setInfo("kName", "Refresh WebView");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_refresh_webview"));
		setInfo("kCI", 5001);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		setInfo("link_ref", "tp-refresh-webview");

		addData(RefreshWebViewAction.KEY_WEBVIEW_ID, "");
	}
	
	/**
	 * Reports the raw stored id even when it is blank, so the log line can show empty quotes.
	 */
	@Override
	public String writeLogLine() {
		String webviewId = (String) getData(RefreshWebViewAction.KEY_WEBVIEW_ID);
		
		return "Refreshing WebView with id '"+ webviewId + "'";
	}
	
	/**
	 * A blank id, including the empty default or whitespace-only text, logs an error and sends
	 * nothing. Otherwise the id goes unchanged to MultiConnectionManager.doActionRefreshWebview.
	 */
	@Override
	public void doAction(LocalStates localStates) {
		String webviewId = (String) getData(RefreshWebViewAction.KEY_WEBVIEW_ID);
		if (webviewId.isBlank()) {
			Logger.get().logError("Actions", "Cannot refresh WebView because no WebView id is set.");
			return;
		}
		
		MultiConnectionManager.get().doActionRefreshWebview(webviewId);
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("RefreshWebViewAction.prefix_webview_id"), true);
		// Each edit is stored at once under "kWI", so the next doAction run and log line use it.
		container.addText(InlineActionContainer.SECTION_END, (String) getData(RefreshWebViewAction.KEY_WEBVIEW_ID), (newValue)->{
			updateData(RefreshWebViewAction.KEY_WEBVIEW_ID, newValue);
		});
		
		return container;
	}
}
