/*
 * Builds the labelled input rows of a settings panel (combo boxes, text areas, number fields,
 * colour pickers, spinners, switches and buttons) and appends each one to a VBox that the caller
 * passes in. Every helper creates the control, styles it with the theme from AppThemeManager at
 * build time, wires the caller's listener, appends the row and returns the control so the caller
 * can set or read its value later. The colour picker row shares state with ColorUtil's list of
 * copied colours and posts PubSub messages that switch the page's dismissable state off and on
 * again. The number field with drag support keeps its drag origin in the field's userData between
 * the press and drag handlers.
 */
package app.core.tpcontrols;

import app.core.objects.IntStringPair;
import app.core.objects.MultiButtonBox;
import app.core.themes.AppThemeManager;
import app.core.views.Switch;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.pages.msg.PageSettingsDissmisableStateChangeMsg;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.UnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Holds only static helpers and no state of its own. Every method is independent, and each call
 * adds exactly one new row or control to the parent it is given.
 */
public class ControlUtil {

	// --------------------------------------------------------------------------------
	// Public functions
	// --------------------------------------------------------------------------------

	public static ComboBox<IntStringPair> addIntStringComboxBoxForRightSections(VBox parent, ArrayList<IntStringPair> list, IntStringPair defaultItem, int width, ChangeListener<IntStringPair> listener) {
		// The width is fixed by setting the preferred, max and min widths to the same value, so
		// the VBox cannot stretch or shrink the box.
		ComboBox<IntStringPair> cb = new ComboBox<>();
		cb.getStyleClass().add("RightSectionComboBox");
		cb.setPrefWidth(width);
		cb.setMaxWidth(width);
		cb.setMinWidth(width);
		// List cells show the pair's value text. A null item clears
		// both the text and the graphic so that reused cells don't keep stale content.
		cb.setCellFactory(listView -> new ListCell<IntStringPair> () {
			@Override
			protected void updateItem(IntStringPair item, boolean empty) {
				super.updateItem(item, empty);
				if(item == null) {
					setText("");
					setGraphic(null);
					return;
				}
				setText(item.getValue());
			}
		});
		cb.getItems().addAll(list);
		// The listener is added after the items are filled. No item is selected here, so it first
		// fires on a later user or caller selection.
		cb.getSelectionModel().selectedItemProperty().addListener(listener);
		parent.getChildren().add(cb);
		VBox.setMargin(cb, new Insets(0, 0, 0, 10));
		return cb;
	}
	
	
	
	public static ComboBox<String> addStringComboxBoxForRightSections(VBox parent, ArrayList<String> list, String defaultItem, int width, ChangeListener<String> listener) {
		ComboBox<String> cb = new ComboBox<>();
		cb.getStyleClass().add("StandardComboBox");
		cb.setPrefWidth(width);
		cb.setMaxWidth(width);
		cb.setMinWidth(width);
		cb.getItems().addAll(list);
		cb.getSelectionModel().selectedItemProperty().addListener(listener);
		// Scrolling steps through the items one at a time and clamps at both ends. For example,
		// with five items and index 4 selected, scrolling up computes 5 and clamps to 4. With
		// nothing selected (index -1), scrolling down computes -2 and clamps to 0. Consuming the
		// event keeps the scroll from also reaching the enclosing panel.
		cb.setOnScroll(event -> {

			if(event.getDeltaY() > 0) {
				int next = cb.getSelectionModel().getSelectedIndex()+1;
				cb.getSelectionModel().select(Math.min(next, cb.getItems().size()-1));
				event.consume();
			} else if (event.getDeltaY() < 0) {
				int next = cb.getSelectionModel().getSelectedIndex()-1;
				cb.getSelectionModel().select(Math.max(0, next));
				event.consume();
			}
						
		});
		parent.getChildren().add(cb);
		VBox.setMargin(cb, new Insets(0, 0, 0, 10));
		return cb;
	}
	
	
	/**
	 * Only the max width is fixed, so the area can be narrower than width. The listener fires on
	 * every text change, including each keystroke.
	 */
	public static TextArea addTextAreaForRightSections(VBox parent, int width, int rowCount, ChangeListener<String> listener) {		
		TextArea ta = new TextArea();
		ta.getStyleClass().add("StandardTextfield");
		ta.setMaxWidth(width);
		ta.textProperty().addListener(listener);
		ta.setPrefRowCount(rowCount);
		parent.getChildren().add(ta);
		VBox.setMargin(ta, new Insets(0, 0, 0, 10));
		return ta;
	}
	
	
	public static TextArea addLabeledTextAreaForRightSections(VBox parent, String lbl, int lblWidth, int textAreaWidth, int textAreaLineCount, ChangeListener<String> listener) {
		HBox textSizeBox = new HBox();
		
		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		// The label takes what is left of lblWidth after the text area and a 10 px gap. For
		// example, lblWidth 220 with textAreaWidth 104 gives a label 106 px wide.
		JavaFXUtils.setNodeExactWidth(lblTextSize, lblWidth-textAreaWidth-10);
		textSizeBox.getChildren().add(lblTextSize);
		HBox.setMargin(lblTextSize, new Insets(11.0, 0.0, 0.0, 10.0));

		TextArea ta = new TextArea();
		ta.getStyleClass().add("PanelTextarea");
		ta.setStyle(AppThemeManager.get().getCurrentColorScheme());
		ta.setMaxWidth(textAreaWidth-10);
		ta.textProperty().addListener(listener);
		ta.setPrefRowCount(textAreaLineCount);
		
		// Consuming the request in a filter stops the text area's built-in context menu from
		// appearing.
		ta.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {event.consume();});

		parent.getChildren().add(ta);
		textSizeBox.getChildren().add(ta);

		parent.getChildren().add(textSizeBox);
		return ta;
		
	}
	
	
	/**
	 * The label sits on the left and the combo on the right of a BorderPane with an exact width,
	 * so the combo stays aligned with the right edge of the row.
	 */
	public static ComboBox<String> addLabeledStringComboBoxForRightSections(VBox parent, String lbl, ArrayList<String> options, String defaultOptions, int width, boolean useMagicControlWidth, ChangeListener<String> listener, EventHandler<MouseEvent> hoverListener, EventHandler<WindowEvent> cancelListener) {
		BorderPane container = new BorderPane();	
		JavaFXUtils.setNodeExactWidth(container, width);
				
		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");		
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4.0, 10.0, 0.0, 10.0));
		
		ComboBox<String> cb = new ComboBox<>();
		cb.getStyleClass().add("panelDropDown");
		cb.setStyle(AppThemeManager.get().getCurrentColorScheme());
		cb.setCellFactory(listView -> {
			ListCell<String> cell = new ListCell<String>() {	
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if(item == null || empty) {
						setText("");
						setGraphic(null);
						return;
					}
					setText(item);
				}
			};
			// The hover handler goes on every cell the list creates, so it fires each time the
			// pointer enters an option row in the open popup.
			if(hoverListener != null) cell.setOnMouseEntered(hoverListener);
			return cell;
		});		
		if(cancelListener != null) {
			// This fires on every transition from showing to hidden, whether the popup closed
			// after a selection or without one. It passes a WINDOW_HIDDEN event whose source is
			// the combo's window.
			cb.showingProperty().addListener((obs, wasShowing, isNowShowing) -> {
			    if (wasShowing && !isNowShowing) {
			        cancelListener.handle(new WindowEvent(cb.getScene().getWindow(), WindowEvent.WINDOW_HIDDEN));
			    }
			});
		}
		
		
		cb.getItems().addAll(options);
		cb.getSelectionModel().selectedItemProperty().addListener(listener);
				
		// 104 px is the same fixed control width used by the colour picker and the wide number
		// fields below, so the controls line up in a column.
		if(useMagicControlWidth) JavaFXUtils.setNodeExactWidth(cb, 104);
		container.setRight(cb);
		
		parent.getChildren().add(container);
		
		return cb;
	}
	
	
	
	public static ComboBox<IntStringPair> addLabeledIntStringComboBoxForRightSections(VBox parent, int width, boolean useMagicControlWidth, String lbl, ArrayList<IntStringPair> options, IntStringPair defaultOptions, ChangeListener<IntStringPair> listener) {
		// Passes a fresh BorderPane. The other overload lets the caller supply its own container,
		// for example to keep a reference to the whole row.
		return addLabeledIntStringComboBoxForRightSections(parent, width, useMagicControlWidth, lbl, options, defaultOptions, listener, new BorderPane());
	}
	
	
	public static ComboBox<IntStringPair> addLabeledIntStringComboBoxForRightSections(VBox parent, int width, boolean useMagicControlWidth, String lbl, ArrayList<IntStringPair> options, IntStringPair defaultOptions, ChangeListener<IntStringPair> listener, BorderPane container) {
		JavaFXUtils.setNodeExactWidth(container, width);			
		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");		
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4.0, 10.0, 0.0, 10.0));
		

		ComboBox<IntStringPair> cb = new ComboBox<>();
		cb.getStyleClass().add("panelDropDown");
		cb.setStyle(AppThemeManager.get().getCurrentColorScheme());
		cb.setCellFactory(listView -> new ListCell<IntStringPair> () {
			@Override
			protected void updateItem(IntStringPair item, boolean empty) {
				super.updateItem(item, empty);
				if(item == null) {
					setText("");
					setGraphic(null);
					return;
				}
				setText(item.getValue());
			}
		});
		cb.getItems().addAll(options);
		cb.getSelectionModel().selectedItemProperty().addListener(listener);
				
		if(useMagicControlWidth) JavaFXUtils.setNodeExactWidth(cb, 104);
		container.setRight(cb);
		
		parent.getChildren().add(container);
		
		return cb;
	}
	
	
	
	public static MultiButtonBox addImageButtonCollection(VBox parent, int orientationType, String lbl, int width, int buttonAreaWidth, ArrayList<String> iconNames, int defaultIndex, MultiButtonBox.MultiButtonChangeListener listener) {
		BorderPane container = new BorderPane();	
		JavaFXUtils.setNodeExactWidth(container, width);
		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");		
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4.0, 10.0, 0.0, 10.0));	
		// The image variant passes 0 as the first MultiButtonBox argument, where the text variant
		// passes 1. The width given sizes the whole row, and buttonAreaWidth goes to the button
		// box.
		MultiButtonBox buttonContainer = new MultiButtonBox(0, orientationType, iconNames, buttonAreaWidth, listener);
		container.setRight(buttonContainer);
		parent.getChildren().add(container);
		return buttonContainer;
	}
	
	
	public static MultiButtonBox addTextButtonCollection(VBox parent, int orientationType, String lbl, int fullWidth, int buttonAreaWidth, ArrayList<String> iconNames, int defaultIndex, MultiButtonBox.MultiButtonChangeListener listener) {
		BorderPane container = new BorderPane();	
		JavaFXUtils.setNodeExactWidth(container, fullWidth);
		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");		
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4.0, 10.0, 0.0, 10.0));
		MultiButtonBox buttonContainer = new MultiButtonBox(1, orientationType, iconNames, buttonAreaWidth, listener);
		container.setRight(buttonContainer);
		parent.getChildren().add(container);
		return buttonContainer;
	}
	
	
	
	
	/**
	 * The subtitle's preferred, min and max widths are all the same, so it takes exactly width
	 * pixels no matter how long the text is.
	 */
	public static void addSubTitleForRightSections(VBox parent, String text, int width) {
		Label lblTextSize = new Label(text);
		lblTextSize.setPrefWidth(width);
		lblTextSize.setMaxWidth(width);
		lblTextSize.setMinWidth(width);
		lblTextSize.getStyleClass().add("panelSubTitle");
		lblTextSize.setStyle(AppThemeManager.get().getCurrentColorScheme());
		parent.getChildren().add(lblTextSize);
	}
	
	
	public static ColorPicker addColorPickerForRightSections(VBox parent, EventHandler<ActionEvent> listener) {
		ColorPicker cp = new ColorPicker();
		// The handler runs when the picker's value changes through its own popup.
		cp.setOnAction(listener);
		parent.getChildren().add(cp);
		VBox.setMargin(cp, new Insets(0, 0, 0, 10));
		return cp;
	}
	
	
	public static ColorPicker addLabeledColorPickerForRightSections(VBox parent, int width, String lbl, EventHandler<ActionEvent> listener, Stage parentStage) {
		// Delegates with a new HBox and passes parentStage through. When it is null, the context
		// menu below is anchored to MainStage.ref.
		return addLabeledColorPickerForRightSections(parent, width, lbl, listener, parentStage, new HBox());
	}
	
	
	public static ColorPicker addLabeledColorPickerForRightSections(VBox parent, int width, String lbl, EventHandler<ActionEvent> listener, Stage parentStage, HBox container ) {
		final Stage anchorStage = parentStage;		
		final HBox textSizeBox = container;	
		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		// The label gets the row width minus the picker's 104 px preferred width, the label's 10
		// px left margin and its 4 px right margin. For example, width 220 gives a label 102 px
		// wide.
		JavaFXUtils.setNodeExactWidth(lblTextSize, width-104-10-4 );
		textSizeBox.getChildren().add(lblTextSize);
		HBox.setMargin(lblTextSize, new Insets(6., 4., 0., 10.));		
		ColorPicker cp = new ColorPicker();	
		cp.setStyle("-fx-background-color: " + AppThemeManager.get().getCurrentTheme().getPanelControlColor() + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;-fx-pref-width: 104px;");
		cp.setOnAction(listener);		
		cp.setOnMousePressed(event -> {
			// need to prevent default behavior of the mouse event
			event.consume();
		});
		cp.setOnMouseReleased(event -> {
			// Need to prevent default behavior of the mouse event
			event.consume();
		});
		// The "not dismissable" message is posted on every click, including primary clicks. The
		// picker's own popup is lifted by the caller's onHidden; hiding the context menu, with or
		// without a chosen item, posts the matching "dismissable" message.
		cp.setOnMouseClicked(event -> {
			// Disable dismisale of settings since we are showing a context menu
			PubSub.get().post(new PageSettingsDissmisableStateChangeMsg(false));					
			if (event.getButton() == MouseButton.SECONDARY) {																			
				ContextMenu menu = new ContextMenu();
				menu.getStyleClass().add("GenericContextMenu");	
				menu.setStyle(AppThemeManager.get().getCurrentColorScheme());			
				menu.setOnHidden(hiddenEvent -> PubSub.get().post(new PageSettingsDissmisableStateChangeMsg(true)));
								
				MenuItem menuCopy = new MenuItem();
				menuCopy.setText("Copy");						
				menuCopy.setOnAction(menuItemEvent -> {
					// Enable dismisale of settings since normal context menu item click action blocks it
					PubSub.get().post(new PageSettingsDissmisableStateChangeMsg(true));							
					// Adds the current value to ColorUtil's copied colours, so it appears as a
					// paste entry the next time any picker's menu opens.
					ColorUtil.storeColor(cp.getValue());
				});				
				menu.getItems().add(menuCopy);
								
				int copiedColorSize = ColorUtil.getLast10CopiedColors().size();
				// The separator and the paste entries are added only when at least one colour has
				// been copied. Otherwise the menu holds just Copy.
				if(copiedColorSize > 0) {
					menu.getItems().add(new SeparatorMenuItem());
					
					// Add all the color items
					for(Color c : ColorUtil.getLast10CopiedColors()) {
						// The same RGBA hex string serves as the visible label and as the CSS
						// background of the 16x16 swatch.
						String hex = ColorUtil.colorWithAlphaToRgbaHex(c); 
						MenuItem menuColor = new MenuItem();	
						menuColor.setText(Messages.getString("General.paste") + " " + hex);
						
						HBox colorIcon = new HBox();
						JavaFXUtils.setControlSize(colorIcon, 16.0, 16.0);
						colorIcon.setStyle("-fx-background-color: " + hex);
						menuColor.setGraphic(colorIcon);
						
						menuColor.setOnAction(menuItemEvent -> {
							// Enable dismisale of settings since normal context menu item click action blocks it
							PubSub.get().post(new PageSettingsDissmisableStateChangeMsg(true));
							cp.setValue(c);
							// The listener is called with a null event, so any handler passed here
							// must not rely on the event argument.
							listener.handle(null);
						});
						
						// Add after the copy menu item
						menu.getItems().add(2, menuColor);						
					}					
				}			
				
				// MouseInfo gives the pointer's screen coordinates, which ContextMenu.show
				// expects, so the menu opens under the cursor whichever window it is anchored to.
				if(anchorStage == null) {
					menu.show(MainStage.ref, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
				} else {
					menu.show(anchorStage, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
				}										
				
				event.consume();
			} 
		});
		
		VBox.setMargin(cp, new Insets(0, 0, 0, 0));
		textSizeBox.getChildren().add(cp);
		
		parent.getChildren().add(textSizeBox);	
		
		return cp;
	}
	
	
	public static ValueSpinner addLabeledNumberPickerForRightSections(VBox parent, String lbl, int width, int start, int end, int step, int defaultValue, int scale, ValueSpinner.ValueSpinnerListener listener) {
		HBox textSizeBox = new HBox();
		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		// The label takes the row width minus 95 px. For example, width 220 gives a 125 px label,
		// with the spinner after it.
		JavaFXUtils.setNodeExactWidth(lblTextSize, width-95);
		textSizeBox.getChildren().add(lblTextSize);
		HBox.setMargin(lblTextSize, new Insets(6., 4., 0., 10.));
		
		ValueSpinner vs = null;
		// A scale of 1 uses the four-argument constructor, and any other scale is passed to the
		// five-argument one.
		if(scale == 1) {
			vs = new ValueSpinner(start, end, step, defaultValue);
		} else {
			vs = new ValueSpinner(start, end, step, defaultValue, scale);
		}
		vs.setListener(listener);
		// The spinner's colours are read from the current theme once, when it is built.
		vs.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(), AppThemeManager.get().getCurrentTheme().getAccentColor());
		textSizeBox.getChildren().add(vs);
		
		parent.getChildren().add(textSizeBox);
		
		return vs;
	}
	
	
	public static Switch addLabeledSwitchForRightSections(VBox parent, int width, String lbl, Switch.SwitchListener listener) {
		HBox textSizeBox = new HBox();		
		// The row height is fixed at 26 px. The label takes the width minus 60 px (220 gives 160),
		// and the switch is nudged down 2 px after it.
		JavaFXUtils.setNodeExactHeight(textSizeBox, 26);
		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblTextSize, width-60);
		textSizeBox.getChildren().add(lblTextSize);		
		HBox.setMargin(lblTextSize, new Insets(4.0, 10.0, 0.0, 10.0));
		Switch sw = new Switch(listener);
		HBox.setMargin(sw, new Insets(2.0, 0.0, 0.0, 0.0));
		textSizeBox.getChildren().add(sw);
		parent.getChildren().add(textSizeBox);
		return sw;
	}
	
	
	public static Button addLabeledButtonForRightSections(VBox parent, String lbl, EventHandler<ActionEvent> listener) {
		BorderPane container = new BorderPane();	
		// The row width is fixed at 220 regardless of the panel, and the "..." button sits at its
		// right edge.
		JavaFXUtils.setNodeExactWidth(container, 220);
				
		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");		
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4.0, 10.0, 0.0, 10.0));
		
		Button btn = new Button("...");
		btn.getStyleClass().add("StandardButtonDarker");
		btn.setOnAction(listener);
		container.setRight(btn);
		
		parent.getChildren().add(container);
		
		return btn;
	}
	
	
	public static TextField addTextValue(VBox parent, String lbl, String val, int fullWidth) {		
		BorderPane container = new BorderPane();	
		JavaFXUtils.setNodeExactWidth(container, fullWidth);
				
		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");		
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4.0, 10.0, 0.0, 10.0));
		
		TextField valueText = new TextField(val);		
		valueText.getStyleClass().add("panelTextField");
		valueText.setStyle(AppThemeManager.get().getCurrentColorScheme());
		// The field is read-only: it only shows val, and callers change it through the returned
		// TextField.
		valueText.setEditable(false);	
		container.setRight(valueText);
		BorderPane.setMargin(valueText, new Insets(2.0, 0.0, 0.0, 0.0));
		JavaFXUtils.setNodeExactWidth(valueText, 104);
		
		parent.getChildren().add(container);					
		
		return valueText;
		
	}
	
	
	public static TextField addLabeledNumberTextForRightSections(VBox parent, int width, boolean useMagicControlWidth, boolean isRightAligned, String lbl, String currentValue, ChangeListener<String> listener) {
		BorderPane container = new BorderPane();	
		JavaFXUtils.setNodeExactWidth(container, width);
				
		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");		
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4.0, 10.0, 0.0, 10.0));
		
		TextField valueText = new TextField(currentValue);
		valueText.getStyleClass().add("panelTextFieldNoAlignment");
		valueText.setStyle(AppThemeManager.get().getCurrentColorScheme());
		// The listener sees every accepted text change. Rejected edits never reach it because the
		// formatter drops them first.
		valueText.textProperty().addListener(listener);
		
		
		// Make sure we only allow numeric values
		UnaryOperator<TextFormatter.Change> filter = change -> {
	        String newText = change.getControlNewText();
	        			       
			// Only the characters '-', '.' and digits are checked, not their order, so "-1.5", ""
			// and "1.2.3" are accepted and "1e3" is rejected. Returning null cancels the whole
			// edit.
			if (newText.matches("[-.0-9]*")) {
			    return change; 
			} else {
			    return null; 
			}
		};		
		valueText.setTextFormatter(new TextFormatter(filter));		
		
		if(isRightAligned) valueText.setAlignment(Pos.CENTER_RIGHT);
		container.setRight(valueText);
		BorderPane.setMargin(valueText, new Insets(2.0, 0.0, 0.0, 0.0));
		
		// With useMagicControlWidth the field is 62 px wide; otherwise it is 104 px, like the
		// other right-hand controls.
		if(useMagicControlWidth) {
			JavaFXUtils.setNodeExactWidth(valueText, 62);
		} else {
			JavaFXUtils.setNodeExactWidth(valueText, 104);
		}
		
		parent.getChildren().add(container);
		
		return valueText;
		
	}
	
	
	
	
	public static TextField addLabeledNumberTextWithMouseSupportForRightSections(VBox parent, int width, boolean useMagicControlWidth, boolean isRightAligned, String lbl, String currentValue, ChangeListener<String> listener) {
		// Delegates with a new BorderPane. The other overload takes the caller's container and
		// sizes and fills it in the same way.
		return addLabeledNumberTextWithMouseSupportForRightSections(parent, width, useMagicControlWidth, isRightAligned, lbl, currentValue, listener, new BorderPane());
	}
	
	
	public static TextField addLabeledNumberTextWithMouseSupportForRightSections(VBox parent, int width, boolean useMagicControlWidth, boolean isRightAligned, String lbl, String currentValue, ChangeListener<String> listener, BorderPane container) {
		JavaFXUtils.setNodeExactWidth(container, width);			
		Label lblTextSize = new Label(lbl);
		lblTextSize.getStyleClass().add("StandardLabel");		
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4.0, 10.0, 0.0, 10.0));
		
		TextField valueText = new TextField(currentValue);
		valueText.getStyleClass().add("panelTextFieldNoAlignment");
		valueText.setStyle(AppThemeManager.get().getCurrentColorScheme());
		valueText.textProperty().addListener(listener);
		
		// Make sure we only allow numeric values
		UnaryOperator<TextFormatter.Change> filter = change -> {
	        String newText = change.getControlNewText();
	        			       
			if (newText.matches("[-.0-9]*")) {
			    return change; 
			} else {
			    return null; 
			}
		};		
		valueText.setTextFormatter(new TextFormatter(filter));
					
		// Make the text field respond to dragging
		valueText.setOnMousePressed((MouseEvent event) -> {			
			try {
				// Record the starting position and the initial value
				double current = Double.parseDouble(valueText.getText());
				valueText.setUserData(new double[] {event.getSceneX(), current});			
			} catch(NumberFormatException ex) {
				// ignore non-numbers
				valueText.setUserData(null);
			}			
		});		
		
		valueText.setOnMouseDragged((MouseEvent event) -> {
			Object data = valueText.getUserData();
			// This checks for the two-element array saved on press. Any other userData, including
			// null, makes the drag a no-op.
			if (! (data instanceof double[] arr && arr.length == 2)) {
				return;
			}			
			double startX = arr[0];
			double originalValue = arr[1];
			
			// The offset is measured from the press point rather than from the previous drag
			// event, so the value is always the press value plus 0.1 per pixel. Dragging back to
			// the start restores the original value.
			double delta = event.getSceneX() - startX;
			
			String text = valueText.getText();
			// The number of decimals comes from the current text. For example, "12.50" has its dot
			// at index 2 and a length of 5, which gives a precision of 2. Because the new text is
			// written with the same number of decimals, the precision stays the same for the rest
			// of the drag.
			int precision = 0;
			int dotIndex = text.indexOf('.');
			if (dotIndex >= 0) {
			    precision = text.length() - dotIndex - 1;  // number of decimals
			}
			
			// Adjust sensitivity (0.1)
			double newValue = originalValue + delta * 0.1;				
			
			// Show up to that many decimals
			String format = "%." + precision + "f";	 
			// For example, starting at "12.50" and dragging 30 px right gives 12.5 + 3.0, shown as
			// "15.50". With no dot, "%.0f" rounds, so 10 dragged 4 px gives "10". Locale.US keeps
			// the separator a '.', which the character filter accepts, and each setText notifies
			// the change listener.
			valueText.setText(String.format(Locale.US, format, newValue));				
		});
		
		valueText.setOnMouseEntered((MouseEvent event) -> {
			// The horizontal-resize cursor appears only while the pointer is over the field,
			// signalling that it can be dragged.
			valueText.setCursor(Cursor.H_RESIZE);
		});
		
		valueText.setOnMouseExited((MouseEvent event) -> {
			valueText.setCursor(Cursor.DEFAULT);
		});
		
		
		if(isRightAligned) valueText.setAlignment(Pos.CENTER_RIGHT);
		container.setRight(valueText);
		BorderPane.setMargin(valueText, new Insets(2.0, 0.0, 0.0, 0.0));		
		if(useMagicControlWidth) {
			JavaFXUtils.setNodeExactWidth(valueText, 62);
		} else {
			JavaFXUtils.setNodeExactWidth(valueText, 104);
		}		
		parent.getChildren().add(container);		
		return valueText;		
	}

}
