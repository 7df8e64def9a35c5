/*
 * Defines an event trigger that fires when a Twitch bits message reports an amount inside an
 * inclusive range set by the user. The range lives in amount and amountEnd. Both are saved to and
 * read from JSON, and older entries that held one number plus a comparison operator are turned
 * into a range on load. getActionLayout builds a row of labels and two text fields whose listeners
 * write each edit straight back into those fields. evaluate reads the same two fields each time a
 * message arrives.
 */
package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchBitsMsg;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.math.BigInteger;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class OnNewTwitchBitsEvent extends BaseAction {
	private static final long serialVersionUID = -422435986418871508L;
	/**
	 * Filled once by the static block below and shared by every instance of this class.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	public static final String TYPE = "ON_TWITCH_BITS_EVENT";
	final private static String PRETTY_TYPE = "On Twitch Bits spend event";
	
	/**
	 * These short keys are the saved format. fromJsonString only reads keys it finds, so renaming
	 * one makes existing entries load with the defaults. KEY_ID holds the lower bound amount.
	 */
	private static final String KEY_ID = "TwA";
	private static final String KEY_AMOUNT_END = "TwAE";
	private static final String KEY_COMPARE = "TwC";
	
	public static final int THEME_COLOR_INDEX = 0;
	
	private int amount = 0;
	/**
	 * A value of -1 means no upper bound has been loaded. fromJsonString uses it to detect data
	 * that still needs converting from compare.
	 */
	private int amountEnd = -1;
	/**
	 * In the shown code, compare is read only by the conversion in fromJsonString and is written
	 * back out by toJson.
	 */
	private String compare = "=";
	
	/**
	 * getActionLayout assigns fresh fields here on every call.
	 */
	private TextField amountField;
	private TextField amountEndField;
	
	public OnNewTwitchBitsEvent() {
		setInfo("link_ref", "twitch-event-bits");
	}
	
	@Override
	public String getActionType() {
		return TYPE;
	}
	
	@Override
	public void doAction(LocalStates localState) {}
	
	@Override
	public int evaluate(BaseEventMsg ex, TemplatePage tp, int x, int y, LocalStates localStates, MobileConnection conn) {
		// Both bounds are inclusive. With a range of 100 to 500, amounts 100 and 500 return 1 and
		// 501 returns 2. Any message that is not a TwitchBitsMsg also returns 2.
		if(ex instanceof TwitchBitsMsg) {
			var msg = ((TwitchBitsMsg)ex);
			int recevedAmount = msg.getAmount();
			int myAmount = this.getAmount();
			int myAmountEnd = this.getAmountEnd();
			if(myAmount <= recevedAmount && myAmountEnd >= recevedAmount) {
				return EVAL_TRIGGERED;
			}
		}
		return EVAL_NOT_TRIGGERED;
	}
	
	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		var json = new JSONObject();
		json.put("KEY_TYPE", TYPE);
		json.put("kIEn", isEnabled());
		json.put(KEY_ID, this.amount);
		json.put(KEY_AMOUNT_END, this.amountEnd);
		json.put(KEY_COMPARE, this.compare);
		return json;
	}
	
	@Override
	public void fromJsonString(String json) {
		// Each key is optional, and a missing one keeps the current value. A fresh instance
		// therefore enters the conversion below with amount 0, amountEnd -1 and compare "=", and
		// ends as the range 0 to 0.
		var obj = new JSONObject(json);
		if(obj.has(KEY_ID))
			this.amount = obj.getInt(KEY_ID);
		if(obj.has(KEY_AMOUNT_END))
			this.amountEnd = obj.getInt(KEY_AMOUNT_END);
		if(obj.has(KEY_COMPARE))
			this.compare = obj.getString(KEY_COMPARE);
		// Older data only holds a comparison, convert it to a range
		if(this.amountEnd == -1) {
			// With amount 50: "=" gives 50 to 50, ">" gives 51 to 100000, and "<" gives 0 to 49.
			// Any other compare text leaves amountEnd at -1, which no non-negative amount
			// satisfies in evaluate. Once converted, toJson writes a real amountEnd, so later
			// loads skip this block.
			if(this.compare.equalsIgnoreCase("=")) {
				this.amountEnd = this.amount;
			}else if(this.compare.equalsIgnoreCase(">")) {
				this.amount += 1;
				this.amountEnd = 100000;
			}else if(this.compare.equalsIgnoreCase("<")) {
				// The end is computed before amount is reset because it depends on the old amount.
				this.amountEnd = this.amount-1;
				this.amount = 0;
			}
		}
		// The enabled state is restored only when the key exists; otherwise isEnabled keeps its
		// current value.
		if(obj.has("kIEn"))
			this.setEnabled(obj.optBoolean("kIEn", true));
	}
	
	@Override
	public String toDetailedString() {
		return getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	
	@Override
	public String getUserDataString() {
		return "When Twitch bits received between "+this.amount+" and "+this.amountEnd;
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}
	
	public int getAmount() {
		return amount;
	}
	
	public void setAmount(int id) {
		this.amount = id;
	}
	
	public String getCompare() {
		return compare;
	}
	
	public int getAmountEnd() {
		return amountEnd;
	}
	
	public void setAmountEnd(int amountEnd) {
		this.amountEnd = amountEnd;
	}
	
	public void setCompare(String compare) {
		this.compare = compare;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Theme colors are read once and baked into style strings, so a theme change only shows in
		// layouts built afterwards.
		var color = ColorUtil.getHexStringFromColor(getColorPrimary());
		var colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		var line = new HBox(0);
		
		var ifPrefix = new Label(Messages.getString("OnNewTwitchBitsEvent.prefix_text"));
		ifPrefix.setStyle("-fx-background-color: "+color+";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		
		var idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: "+color+";	-fx-pref-height: 36px;-fx-background-radius: 0 0 0 0;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		this.amountField = new TextField();
		// Consuming the request in a filter stops the field's own context menu from opening.
		this.amountField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});
		this.amountField.setStyle("-fx-background-color: "+colorSecond+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");
		// Runs on every text change and stores the parsed value in amount at once. Parsing through
		// BigInteger lets over-long digit strings be clamped instead of throwing. For example,
		// "3000000000" becomes 2147483637, "-5" becomes 0 through Math.max, and any text that is
		// not a whole number becomes 0. The field keeps the text as typed.
		this.amountField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equalsIgnoreCase(newValue)) {
				int newAmount = 0;
				try {
					var parsed = new BigInteger(newValue);
					if(parsed.compareTo(BigInteger.valueOf(2147483647L)) > 0) {
						newAmount = 2147483637;
					}else {
						newAmount = parsed.max(BigInteger.ZERO).intValue();
					}
				} catch (NumberFormatException nfe) {
					newAmount = 0;
				}
				this.setAmount(Math.max(0, newAmount));
				Tools.autoResizeTextField(amountField);
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// The listener is attached first, so setting the initial text runs it too, storing the
		// same value back and evaluating the error label once.
		this.amountField.setText(""+ Math.max(0, this.getAmount()));
		Tools.autoResizeTextField(amountField);
		idContainer.getChildren().add(amountField);
		line.getChildren().add(idContainer);
		
		Label andLbl = new Label(Messages.getString("OnNewTwitchBitsEvent.and"));
		andLbl.setStyle("-fx-background-color: "+color+";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
		line.getChildren().add(andLbl);
		
		var amountEndContainer = new StackPane();
		amountEndContainer.setStyle("-fx-background-color: "+color+";	-fx-pref-height: 36px;-fx-background-radius: 0 10 0 0;-fx-padding: 0 20 0 10;-fx-text-fill: #ffffff;");
		this.amountEndField = new TextField();
		this.amountEndField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});
		this.amountEndField.setStyle("-fx-background-color: "+colorSecond+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");
		// Same parsing and clamping as the lower-bound field, but writing to amountEnd. Nothing
		// here keeps amountEnd at or above amount, and a range whose end is below its start never
		// matches in evaluate.
		this.amountEndField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equalsIgnoreCase(newValue)) {
				int newAmount = 0;
				try {
					var parsed = new BigInteger(newValue);
					if(parsed.compareTo(BigInteger.valueOf(2147483647L)) > 0) {
						newAmount = 2147483637;
					}else {
						newAmount = parsed.max(BigInteger.ZERO).intValue();
					}
				} catch (NumberFormatException nfe) {
					newAmount = 0;
				}
				this.setAmountEnd(Math.max(0, newAmount));
				Tools.autoResizeTextField(amountEndField);
				reEvaluateErrorLabel(errorLabel);
			}
		});
		// An unconverted amountEnd of -1 is shown as 0, and because the listener then fires,
		// amountEnd is stored as 0 as well.
		this.amountEndField.setText(""+ Math.max(0, this.getAmountEnd()));
		Tools.autoResizeTextField(amountEndField);
		amountEndContainer.getChildren().add(amountEndField);
		line.getChildren().add(amountEndContainer);
		
		// Every child gets the same top and bottom margins so the row keeps one vertical band.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(andLbl, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(amountEndContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
}
