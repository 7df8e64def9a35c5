/*
 * A compact numeric spinner: a text field between "-" and "+" buttons, with both buttons, the
 * mouse wheel and typed text changing one stored value inside a min/max range. Button and wheel
 * steps change the value, clamp it to the range and write it back into the text field. That text
 * change then runs the text listener, which reports to the registered ValueSpinnerListener, so
 * every change reaches the listener through the text property. Colours, width and button styling
 * are applied only when setColor is called. The scale divides the stored value for display and
 * multiplies it for reporting.
 */
package app.core.views;

import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;

public class ValueSpinner extends HBox {

	/**
	 * Controls how updateTextWithValue formats the display: TYPE_INTEGER truncates to a whole
	 * number, TYPE_DOUBLE shows the full double.
	 */
	public static final int TYPE_INTEGER = 0;
	public static final int TYPE_DOUBLE = 1;

	private TextField text = new TextField();
	private Button btnMinus = new Button("-");
	private Button btnPlus = new Button("+");
	
	/**
	 * Base fill for the text field and buttons; color2 is the hover fill and the divider colour
	 * between the buttons and the field.
	 */
	private String color = "#aa4466";
	private String color2 = "#aa6688";

	private double value = 0.0;
	private double stepValue = 1.0;
	private double maxValue = 100.0;
	private double minValue = 0.0;
	private int type = TYPE_INTEGER;
	private ValueSpinnerListener listener;
	private int fieldWidth = 40;
	/**
	 * Divisor for display and multiplier for reported values; at 1 these have no effect.
	 */
	private int scale = 1;
	
	public interface ValueSpinnerListener {
		public void onValueChanged(double newValue, double oldValue);
	}

	public ValueSpinner() {
		create(0, 100, 1, 0);
	}

	public ValueSpinner(int minValue, int maxValue, int stepValue, int currentValue) {
		this.type = TYPE_INTEGER;
		create(minValue, maxValue, stepValue, currentValue);
	}
	
	/**
	 * The scale is set before create because create calls setValue, which multiplies by scale when
	 * it is above 1. For example, with scale 10 and currentValue 5, the stored value becomes 50
	 * and the field shows 50 / 10 = 5.0.
	 */
	public ValueSpinner(double minValue, double maxValue, double stepValue, double currentValue, int scale) {
		this.type = TYPE_DOUBLE;
		this.scale = scale;
		create(minValue, maxValue, stepValue, currentValue);
	}

	private void create(double minValue, double maxValue, double stepValue, double currentValue) {
		this.setPrefHeight(26);
		this.setMaxHeight(26);
		this.setMinHeight(26);

		// The bounds are set before setValue, so the range is in place before the first value is
		// shown.
		setMinValue(minValue);
		setMaxValue(maxValue);
		setValue(currentValue);
		setStepValue(stepValue);

		btnPlus.setOnAction(event -> {
			incrementValue();
		});
		btnMinus.setOnAction(event -> {
			decrementValue();
		});
		// Consuming the request keeps the text field's own context menu from opening.
		this.text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});

		// Runs for typed text and for text written by updateTextWithValue alike. A text that
		// differs from the old one only by letter case is ignored. Text that cannot be parsed
		// keeps the current value; a number out of range is stored and shown clamped.
		this.text.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equalsIgnoreCase(newValue)) {
				double newVal = this.value / scale;
				try {
					newVal = Double.parseDouble(newValue);
				} catch (Exception e) {
				}
				if (newVal < getMinValue() || newVal > getMaxValue()) {
					// out of range: try only the part typed in addition to the old text
					String testValue = newValue.replace(oldValue, "");
					try {
						double testValueDouble = Double.parseDouble(testValue);
						if (testValueDouble >= getMinValue() && testValueDouble <= getMaxValue())
							newVal = testValueDouble;
					} catch (Exception e) {
					}
				}
				newVal = Tools.minmax(getMinValue(), newVal, getMaxValue());
				this.value = newVal * scale;
				try {
					if (Double.parseDouble(newValue) != newVal) {
						// Shows the clamped value; the listener hears of it once, below.
						ValueSpinnerListener shownListener = listener;
						listener = null;
						updateTextWithValue(this.value);
						listener = shownListener;
					}
				} catch (Exception e) {
				}
				newValue = "" + newVal;
				// If the old text does not parse, -1 is used, so the listener receives -scale as
				// the old value.
				double oldVal = -1;
				try {
					oldVal = Double.parseDouble(oldValue);
				} catch (Exception e) {
				}
				if (listener != null) {
					listener.onValueChanged(newVal*scale, oldVal*scale);
				}
			}
		});

		// A positive wheel delta steps up and a negative one steps down. A zero delta is not
		// consumed.
		this.text.setOnScroll((ScrollEvent event) -> {
			if (event.getDeltaY() > 0) {
				incrementValue();
				event.consume();
			} else if (event.getDeltaY() < 0) {
				decrementValue();
				event.consume();
			}
		});

		this.text.setAlignment(Pos.CENTER);
		getChildren().addAll(btnMinus, text, btnPlus);
	}

	/**
	 * Adds one step and caps the result at maxValue. With value 99.5, step 1 and max 100, the
	 * result is 100. The new text then notifies the listener through the text listener.
	 */
	private void incrementValue() {
		this.value += stepValue;
		if (this.value > maxValue * scale)
			this.value = maxValue * scale;
		updateTextWithValue(this.value);
	}

	private void decrementValue() {
		this.value -= stepValue;
		if (this.value < minValue * scale)
			this.value = minValue * scale;
		updateTextWithValue(this.value);
	}
	
	public double getValue() {
		return value;
	}
	
	public double getValueUnscaled() {
		return value;
	}
	
	/**
	 * The stored value is divided by scale before formatting. In integer mode, the (int) cast
	 * truncates, so 7.9 is shown as "7".
	 */
	private void updateTextWithValue(double value) {
		double output = value / scale;
		if (this.type == TYPE_INTEGER) {
			this.text.setText("" + (int) (output));
		} else {
			this.text.setText("" + (output));
		}
	}

	public void setColor(String hexColor, String hexColor2) {
		color = hexColor;
		color2 = hexColor2;
		update();
	}
	
	/**
	 * Builds inline styles from color, color2 and fieldWidth. The left and right buttons get
	 * rounded outer corners and a color2 divider on the side facing the field. The mouse-enter and
	 * mouse-exit handlers swap the fill between color and color2.
	 */
	private void update() {
		this.text.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 0 0 0 0;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		this.text.setPrefWidth(fieldWidth);

		String btnBaseStyle = "\t-fx-pref-height: 26px;"
				+ "\t-fx-min-height: 26px;"
				+ "\t-fx-max-height: 26px;"
				+ "\t-fx-pref-width: 20px;"
				+ "-fx-font-size: 16;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;";

		String btnLeftStyle = btnBaseStyle
				+ "-fx-border-width: 0px 1px 0px 0px;-fx-border-color: "
				+ "white " + color2 + " white white;-fx-border-style: hidden solid hidden hidden;"
				+ "-fx-background-radius: 10 0 0 10;";

		String btnRightStyle = btnBaseStyle
				+ "-fx-border-width: 0px 0px 0px 1px;-fx-border-color: "
				+ "white white white " + color2 + ";-fx-border-style: hidden hidden hidden solid;"
				+ "-fx-background-radius: 0 10 10 0;";

		String btnLeftStyleNormal = btnLeftStyle + "-fx-background-color: " + color + ";";
		String btnLeftStyleHover = btnLeftStyle + "-fx-background-color: " + color2 + ";";
		btnMinus.setStyle(btnLeftStyleNormal);
		btnMinus.setOnMouseEntered(event -> {
			btnMinus.setStyle(btnLeftStyleHover);
		});
		btnMinus.setOnMouseExited(event -> {
			btnMinus.setStyle(btnLeftStyleNormal);
		});

		String btnRightStyleNormal = btnRightStyle + "-fx-background-color: " + color + ";";
		String btnRightStyleHover = btnRightStyle + "-fx-background-color: " + color2 + ";";
		btnPlus.setStyle(btnRightStyleNormal);
		btnPlus.setOnMouseEntered(event -> {
			btnPlus.setStyle(btnRightStyleHover);
		});
		btnPlus.setOnMouseExited(event -> {
			btnPlus.setStyle(btnRightStyleNormal);
		});

		JavaFXUtils.setNodeExactHeight(text, 27);
		JavaFXUtils.setNodeExactHeight(btnMinus, 26);
		JavaFXUtils.setNodeExactHeight(btnPlus, 26);
	}

	/**
	 * Multiplies by scale only when scale is above 1, then refreshes the text, which also notifies
	 * the listener.
	 */
	public void setValue(double value) {
		if (scale > 1) {
			this.value = value * scale;
		} else {
			this.value = value;
		}
		updateTextWithValue(this.value);
	}

	public double getStepValue() {
		return stepValue;
	}

	public void setStepValue(double stepValue) {
		this.stepValue = stepValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ValueSpinnerListener getListener() {
		return listener;
	}

	public void setListener(ValueSpinnerListener listener) {
		this.listener = listener;
	}

	public int getFieldWidth() {
		return fieldWidth;
	}

	/**
	 * Only stores the width; it reaches the text field the next time setColor runs update.
	 */
	public void setFieldWidth(int width) {
		this.fieldWidth = width;
	}
	
	public double getScalingValue() {
		return scale;
	}

}
