/*
 * Segmented button widget: one Button for each content entry, laid out in a row or, inside a
 * nested VBox, in a column. The outer ends are rounded so the group reads as one control. A click
 * only reports its index to the listener; the highlighted segment changes when the caller calls
 * switchToIndex, which restyles every segment with the accent or panel colour from the current
 * theme.
 */
package app.core.objects;

import app.core.themes.AppThemeManager;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * The MultiButtonBox is a custom made widget, which serves as multiple buttons
 * that can be switched back and forth. used to select the
 * current state of something. it is a larger button, cut up into pieces to
 * display the current selection.
 */
public class MultiButtonBox extends HBox {
	/**
	 * TYPE_ICONS treats each content entry as an image path under resources; TYPE_TEXT uses it as
	 * the button label.
	 */
	public static final int TYPE_ICONS = 0;
	public static final int TYPE_TEXT = 1;
	public static final int ORIENTATION_HORIZONTAL = 0;
	/**
	 * Only 0 and 10 are handled by the margin and radius switches.
	 */
	public static final int ORIENTATION_VERTICAL = 10;

	/**
	 * One button per entry, in order; its position is the index given to the listener and to
	 * switchToIndex.
	 */
	private ArrayList<String> content = new ArrayList<String>();
	private int type = TYPE_ICONS;
	private int orientation = ORIENTATION_HORIZONTAL;
	private int width = 100;

	private MultiButtonChangeListener listener;

	public MultiButtonBox(int type, int orientation, ArrayList<String> content, int width,
			MultiButtonChangeListener listener) {
		this.content = content;
		this.type = type;
		this.orientation = orientation;
		this.width = width;
		this.listener = listener;
		createButtons();
	}

	/**
	 * Creates the necesssary buttons (icon or text)
	 * to be placed into the widget.
	 */
	private void createButtons() {
		Pane base = this;
		int buttonCount = content.size();
		int buttonWidth = width;
		// Gap in pixels between buttons; the vertical layout keeps this default.
		int spaceSize = 2;

		if (orientation != ORIENTATION_VERTICAL) {
			// split the total width into equal button widths and the spacing between them
			int spaceCount = (buttonCount - 1);
			// Takes 2 px for each gap, then shrinks until the remainder splits evenly. Width 100
			// with 3 buttons: 96 / 3 gives 32 px buttons and (100 - 96) / 2 = 2 px gaps. Width
			// 101: 97, 95, then 93, giving 31 px buttons and 4 px gaps, which still adds up to
			// 101.
			int testWidth = width - spaceCount * 2;
			int leftOver = testWidth % buttonCount;
			while (leftOver != 0) {
				testWidth -= spaceCount;
				leftOver = testWidth % buttonCount;
			}
			buttonWidth = testWidth / buttonCount;
			spaceSize = spaceCount > 0 ? (width - testWidth) / spaceCount : 0;

		} else {
			// vertical layout: the buttons go into a VBox inside this widget
			VBox verticalContainer = new VBox();
			this.getChildren().add(verticalContainer);
			// From here buttons are added to the VBox instead of directly to this box.
			base = verticalContainer;
		}

		// In the vertical layout every button gets the full width, since buttonWidth is left
		// unchanged.
		JavaFXUtils.setNodeExactWidth(this, width);
		for (int i = 0; i < buttonCount; i++) {
			Button btn;
			if (type == TYPE_ICONS) {
				btn = new Button();
			} else {
				// TYPE_TEXT
				btn = new Button(content.get(i));
			}
			// Kept out of keyboard focus traversal, so only the mouse activates segments.
			btn.setFocusTraversable(false);
			btn.getStyleClass().add("MultiButtonBoxButton");

			JavaFXUtils.setNodeExactWidth(btn, buttonWidth);

			// simple on action event to notify the opener of the new activated button
			final int index = i;
			btn.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Reports the click only; the highlighted segment does not change until the
					// caller calls switchToIndex.
					listener.onNewInt(index, btn);
				}
			});

			// set the spacing margin of the buttons according to the orientation
			if (i < buttonCount) {
				switch (orientation) {
				case ORIENTATION_HORIZONTAL:
					HBox.setMargin(btn, new Insets(0, (double) spaceSize, 0, 0));
					break;
				case ORIENTATION_VERTICAL:
					VBox.setMargin(btn, new Insets(0, 0, (double) spaceSize, 0));
					break;
				}

			}

			// -1 matches no position, so every button starts in the unselected colour.
			updateStyle(btn, i, -1);
			base.getChildren().add(btn);
		}

	}

	/**
	 * This Method is used by external classes to change the
	 * currently active state of the widget to the selected parameter.
	 * 
	 * @param indexSelected
	 */
	public void switchToIndex(int indexSelected) {
		int count = 0;
		// In the vertical layout the buttons sit in the nested VBox, the only child of this box.
		Pane base = (orientation == ORIENTATION_VERTICAL) ? (Pane) this.getChildren().get(0) : this;
		// count advances for every child, so it matches the child's position in its container;
		// only Button children are restyled.
		for (Node btn : base.getChildren()) {
			if (btn instanceof Button) {
				updateStyle((Button) btn, count, indexSelected);
			}
			count++;
		}
	}

	/**
	 * The workhorse of the widget. this method handles the style
	 * of the buttons depending on their current state. a bit
	 * like css, only inline
	 * 
	 * @param btn - the {@link Button} to style
	 * 
	 * @param count - the current position of the button in the row/group of buttons
	 * 
	 * @param indexSelected - button to display as active, if any
	 */
	private void updateStyle(Button btn, int count, int indexSelected) {
		// Shared base style: white text and a centred 16 px background image, when one is set.
		String css = "-fx-text-fill: #ffffff;" + "-fx-background-size: 16px 16px;" + "-fx-background-repeat: no-repeat;"
				+ "-fx-background-position: center;";

		switch (orientation) {
		case ORIENTATION_HORIZONTAL:
			// Radii are top-left, top-right, bottom-right, bottom-left: a single button rounds all
			// corners, the first rounds its left (or top) end, the last its right (or bottom) end,
			// and middle buttons stay square.
			if (count == 0 && content.size() == 1) {
				css += "-fx-background-radius: 10 10 10 10;";
			} else if (count == 0) {
				css += "-fx-background-radius: 10 0 0 10;";
			} else if (count == content.size() - 1) {
				css += "-fx-background-radius: 0 10 10 0;";
			} else {
				css += "-fx-background-radius: 0 0 0 0;";
			}
			break;
		case ORIENTATION_VERTICAL:
			if (count == 0 && content.size() == 1) {
				css += "-fx-background-radius: 10 10 10 10;";
			} else if (count == 0) {
				css += "-fx-background-radius: 10 10 0 0;";
			} else if (count == content.size() - 1) {
				css += "-fx-background-radius: 0 0 10 10;";
			} else {
				css += "-fx-background-radius: 0 0 0 0;";
			}
			break;
		}
		if (count == indexSelected) {
			css += "-fx-background-color: "
					+ AppThemeManager.get().getCurrentTheme().getAccentColor() + ";";
		} else {
			css += "-fx-background-color: "+AppThemeManager.get().getCurrentTheme().getPanelControlColor()+";";
		}

		switch (type) {
		case TYPE_ICONS:
			// Looks up the image by the button's position; the check keeps get() inside the list.
			if (count <= content.size() - 1) {
				css += "-fx-background-image: url('resources/" + content.get(count) + "');";
			}
			break;
		case TYPE_TEXT:
			// nothing to do here, same for all
			break;
		}
		
		// Appends the selected or panel colour at the end so it is the value that applies, and
		// keeps the full string so mouse exit can restore it.
		final String normalCss = (count == indexSelected) ?
				css + "-fx-background-color: "+ AppThemeManager.get().getCurrentTheme().getAccentColor() + ";" :
				css + "-fx-background-color: "+ AppThemeManager.get().getCurrentTheme().getPanelControlColor() + ";";
		
		// Hover uses a fixed grey no matter what the theme or selection is.
		final String hoverCss = css + "-fx-background-color: #8090A0;";
		
		btn.setStyle(normalCss);
		// Each call replaces both handlers, so after switchToIndex the mouse-exit style matches
		// the new selection.
		btn.setOnMouseEntered(e -> btn.setStyle(hoverCss));
		btn.setOnMouseExited(e -> btn.setStyle(normalCss));
	}

	/**
	 * A simple listener interface to pass down the requests
	 * when a new button is activated within the widget
	 */
	public interface MultiButtonChangeListener {
		/**
		 * Called on the JavaFX event thread with the clicked button's position in content and the
		 * button itself.
		 */
		public void onNewInt(int index, Button buttonAffected);
	}

}
