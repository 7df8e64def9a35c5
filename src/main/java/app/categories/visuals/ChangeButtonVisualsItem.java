/*
 * Holds one editable setting value (in data and, for two-part kinds, data2) with a type code, and
 * builds a labelled JavaFX row whose controls write user edits straight back into those fields.
 * getLayout picks one builder from the type, and callers read the edited values through getData
 * and getData2 afterwards. The type, the option lists and the bounds must be set before getLayout,
 * because each builder reads them once while building the row. The icon row shares the preview
 * field with redrawIcon and with the file and icon-pack actions, which copy the chosen image into
 * the icons directory through addImage and store the new file name in data.
 */
package app.categories.visuals;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.objects.IntStringPair;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.core.views.Switch;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.core.views.ValueSpinner;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.SelectIconFromIconPackStage;
import app.frames.TouchButtonStage;
import app.upgrades.UpgradePopup;
import app.upgrades.model.IconEditorGraphicsUpgradeModel;
import app.upgrades.model.adjustments.ImageAdjustmentModel;
import app.upgrades.stages.IconEditStage;
import app.utils.ColorUtil;
import app.utils.ImageUtils;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.Tools;

import com.google.common.io.Files;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

import net.coobird.thumbnailator.Thumbnails;

/**
 * Each builder casts data and data2 to a fixed Java type: Integer for colors and list keys,
 * Boolean for the switch, String for text, icons and string lists, and Double for the integer
 * picker, so the values given must match the chosen type.
 */
public class ChangeButtonVisualsItem {

	/**
	 * Top and bottom padding, in pixels, applied to every row this class builds.
	 */
	private static final int MARGIN_LINE = 4;
	/**
	 * Inlined into each label's CSS as a minimum width, so the controls in stacked rows start at
	 * the same horizontal position.
	 */
	private static final int MIN_WIDTH_LABELS = 200;
	
	/**
	 * Type codes that getLayout switches on; any value not listed here falls through to the text
	 * layout.
	 */
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_ICON_FILE = 2;
	public static final int TYPE_SWITCH = 3;
	public static final int TYPE_LIST = 4;
	public static final int TYPE_COLOR = 5;
	public static final int TYPE_TWO_COLORS = 6;
	public static final int TYPE_INTEGER_PICKER = 7;
	public static final int TYPE_TWO_STRINGS = 8;
	
	/**
	 * Not read by any layout code; it is only stored and returned through getId and setId.
	 */
	private int id = -1;
	/**
	 * Primary value; the control callbacks overwrite it as soon as the user changes something,
	 * with no separate commit step.
	 */
	private Object data = null;
	/**
	 * Second value: the end color, the second string or, for icons, the name of an edited image in
	 * the icons directory; null or blank means the image named in data is shown.
	 */
	private Object data2 = null;
	private int type = TYPE_TEXT;
	/**
	 * The icon edit callback clears and refills this same list, so a list passed into the
	 * constructor is changed in place and the caller sees the new adjustments.
	 */
	private ArrayList<ImageAdjustmentModel> iconAdjustments = null;
	/**
	 * Created by getIconFileLayout and later updated by redrawIcon, so redrawIcon needs an icon
	 * layout to have been built first.
	 */
	private ImageView preview = null;
	
	/**
	 * Options for TYPE_LIST, used only while stringList is null; data then holds the key of the
	 * selected pair.
	 */
	private ArrayList<IntStringPair> list = null;
	/**
	 * When non-null, takes priority over list, and data holds the selected string itself.
	 */
	private ArrayList<String> stringList = null;
	
	/**
	 * Range and step for the integer picker, 0 to 100 in steps of 1 unless setBounds changes them.
	 */
	private int boundsStart = 0;
	private int boundsEnd = 100;
	private int boundsStep = 1;
	
	public ChangeButtonVisualsItem(int id, Object value) {
		this.id = id;
		this.data = value;
	}
	
	/**
	 * Icon form: value is a file name inside the icons directory, valueAlt the name of an edited
	 * copy, and iconAdjustments the edits behind that copy.
	 */
	public ChangeButtonVisualsItem(int id, Object value, Object valueAlt, ArrayList<ImageAdjustmentModel> iconAdjustments) {
		this.id = id;
		this.data = value;
		this.data2 = valueAlt;
		this.iconAdjustments = iconAdjustments;
	}
	
	/**
	 * The ints are autoboxed to Integer, which the color layouts unbox again with an (int) cast.
	 */
	public ChangeButtonVisualsItem(int id, int value1, int value2) {
		this.id = id;
		this.data = value1;
		this.data2 = value2;
	}
	
	public ChangeButtonVisualsItem(int id, String value1, String value2) {
		this.id = id;
		this.data = value1;
		this.data2 = value2;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
	
	public void setData2(Object data) {
		this.data2 = data;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Each call builds a fresh row bound to this item; building twice gives two sets of controls
	 * writing the same fields, and for icons the newest preview replaces the field.
	 */
	public HBox getLayout(String lblText, String colorLight, String colorDark, TouchButtonStage ref) {
		switch (type) {
		case TYPE_ICON_FILE: return getIconFileLayout(lblText, colorLight, colorDark, ref);
		case TYPE_SWITCH: return getSwitchLayout(lblText, colorLight, colorDark);
		case TYPE_LIST: return getListLayout(lblText, colorLight, colorDark);
		case TYPE_COLOR: return getColorLayout(lblText, colorLight, colorDark, ref);
		case TYPE_TWO_COLORS: return getTwoColorsLayout(lblText, colorLight, colorDark, ref);
		case TYPE_INTEGER_PICKER: return getIntegerPickerLayout(lblText, colorLight, colorDark);
		case TYPE_TWO_STRINGS: return getTwoTextLayout(lblText, colorLight, colorDark);
		default: return getTextLayout(lblText, colorLight, colorDark);
		}
	}

	/**
	 * Prefers the window the node is currently shown in when that window is a TouchButtonStage; if
	 * the node has no scene yet, or the window is another kind, the given ref is returned
	 * unchanged.
	 */
	private TouchButtonStage ensureReference(TouchButtonStage ref, Node node) {
		if (node.getScene() != null) {
			Window w = node.getScene().getWindow();
			if (w instanceof TouchButtonStage) {
				ref = (TouchButtonStage) w;
			}
		}
		return ref;
	}
	
	/**
	 * data holds the start color and data2 the end color. Each picker is seeded through
	 * java.awt.Color(int, true), which keeps the alpha bits along with red, green and blue.
	 */
	private HBox getTwoColorsLayout(String lblText, String colorLight, String colorDark, TouchButtonStage ref) {
		HBox box = new HBox();
		box.setPadding(new Insets(MARGIN_LINE, 0, MARGIN_LINE, 0));

		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-background-color: transparent;-fx-padding: 4 0 0 0; -fx-text-fill: #ffffff; -fx-min-width: " + MIN_WIDTH_LABELS + "px; -fx-font-weight: bold;" + "-fx-font-size: 13px;");
		box.getChildren().add(lbl);

		ColorPicker colorPickerStart = new ColorPicker();
		java.awt.Color oldColorStart = new java.awt.Color((int) data, true);
		Color javaFxColorStart = ColorUtil.convertAwtColorToJavaFXColor(oldColorStart);
		colorPickerStart.setValue(javaFxColorStart);

		// Stores getRGB as an Integer with the alpha byte on top; for example, opaque pure red is
		// 0xFFFF0000, which is -65536 as an int.
		colorPickerStart.setOnAction(event -> {
			java.awt.Color awtColor = ColorUtil.convertFromJavaFXColor(colorPickerStart.getValue());
			data = awtColor.getRGB();
		});
		colorPickerStart.setStyle("-fx-background-color: " + colorDark + ";-fx-background-radius: 6 6 6 6;"
				+ "-fx-border-width: 0;-fx-pref-height: 26px; -fx-font-size: 13px;");
		// Press and release are consumed so they stop at this picker; the click handler below
		// still receives the click.
		colorPickerStart.setOnMousePressed(event -> event.consume());
		colorPickerStart.setOnMouseReleased(event -> event.consume());
		// A right click builds a new menu each time, with Copy first and one paste entry for each
		// color in ColorUtil's copied-color history.
		colorPickerStart.setOnMouseClicked(event -> {
			if (event.getButton() == MouseButton.SECONDARY) {
				ContextMenu menu = new ContextMenu();
				menu.getStyleClass().add("GenericContextMenu");
				menu.setStyle(AppThemeManager.get().getCurrentColorScheme());
				MenuItem menuCopy = new MenuItem();
				menuCopy.setText("Copy");
				menuCopy.setOnAction(menuItemEvent -> {
					ColorUtil.storeColor(colorPickerStart.getValue());
				});
				menu.getItems().add(menuCopy);
				
				// The separator is added only when the history has at least one color, so an empty
				// history shows Copy alone.
				int copiedColorSize = ColorUtil.getLast10CopiedColors().size();
				if (copiedColorSize > 0) {
					menu.getItems().add(new SeparatorMenuItem());
				}
				
				// Each paste entry is inserted at index 1, just after Copy, which reverses the
				// history order; for history A, B the menu ends as Copy, B, A, separator.
				for (javafx.scene.paint.Color c: ColorUtil.getLast10CopiedColors()) {
					String hex = ColorUtil.colorWithAlphaToRgbaHex(c);
					MenuItem menuColor = new MenuItem();
					menuColor.setText(Messages.getString("General.paste") + " " + hex);
					HBox colorIcon = new HBox();
					JavaFXUtils.setControlSize(colorIcon, 16, 16);
					colorIcon.setStyle("-fx-background-color: " + hex);
					menuColor.setGraphic(colorIcon);
					// Pasting sets the picker and writes the same getRGB value into data that a
					// picker action would write.
					menuColor.setOnAction(menuItemEvent -> {
						colorPickerStart.setValue(c);
						java.awt.Color awtColor = ColorUtil.convertFromJavaFXColor(c);
						this.data = awtColor.getRGB();
					});
					menu.getItems().add(1, menuColor);
				}
				
				// The menu's owner is resolved at click time, so the row's current window is used
				// even when ref was null or different when the row was built.
				menu.show(ensureReference(ref, box), MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
				event.consume();
			}
		});
		box.getChildren().add(colorPickerStart);
		
		// Second picker, bound to data2 in the same way as the first is bound to data, placed 20
		// px to the right.
		ColorPicker colorPicker = new ColorPicker();
		java.awt.Color oldColor = new java.awt.Color((int) data2, true);
		Color javaFxColor = ColorUtil.convertAwtColorToJavaFXColor(oldColor);
		colorPicker.setValue(javaFxColor);

		colorPicker.setOnAction(event -> {
			java.awt.Color awtColor = ColorUtil.convertFromJavaFXColor(colorPicker.getValue());
			data2 = awtColor.getRGB();
		});
		colorPicker.setStyle("-fx-background-color: " + colorDark + ";-fx-background-radius: 6 6 6 6;"
				+ "-fx-border-width: 0;-fx-pref-height: 26px; -fx-font-size: 13px;");
		colorPicker.setOnMousePressed(event -> event.consume());
		colorPicker.setOnMouseReleased(event -> event.consume());
		colorPicker.setOnMouseClicked(event -> {
			if (event.getButton() == MouseButton.SECONDARY) {
				ContextMenu menu = new ContextMenu();
				menu.getStyleClass().add("GenericContextMenu");
				menu.setStyle(AppThemeManager.get().getCurrentColorScheme());
				MenuItem menuCopy = new MenuItem();
				menuCopy.setText("Copy");
				menuCopy.setOnAction(menuItemEvent -> {
					ColorUtil.storeColor(colorPicker.getValue());
				});
				menu.getItems().add(menuCopy);
				
				int copiedColorSize = ColorUtil.getLast10CopiedColors().size();
				if (copiedColorSize > 0) {
					menu.getItems().add(new SeparatorMenuItem());
				}
				
				for (javafx.scene.paint.Color c: ColorUtil.getLast10CopiedColors()) {
					String hex = ColorUtil.colorWithAlphaToRgbaHex(c);
					MenuItem menuColor = new MenuItem();
					menuColor.setText(Messages.getString("General.paste") + " " + hex);
					HBox colorIcon = new HBox();
					JavaFXUtils.setControlSize(colorIcon, 16, 16);
					colorIcon.setStyle("-fx-background-color: " + hex);
					menuColor.setGraphic(colorIcon);
					menuColor.setOnAction(menuItemEvent -> {
						colorPicker.setValue(c);
						java.awt.Color awtColor = ColorUtil.convertFromJavaFXColor(c);
						this.data2 = awtColor.getRGB();
					});
					menu.getItems().add(1, menuColor);
				}
				
				menu.show(ensureReference(ref, box), MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
				event.consume();
			}
		});
		box.getChildren().add(colorPicker);
		
		HBox.setMargin(colorPicker, new Insets(0, 0, 0, 20));
		return box;
	}
	
	/**
	 * Single-color row bound to data, with the same copy and paste menu as the two-color row.
	 */
	private HBox getColorLayout(String lblText, String colorLight, String colorDark, TouchButtonStage ref) {
		HBox box = new HBox();
		box.setPadding(new Insets(MARGIN_LINE, 0, MARGIN_LINE, 0));

		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-background-color: transparent;-fx-padding: 4 0 0 0; -fx-text-fill: #ffffff; -fx-min-width: " + MIN_WIDTH_LABELS + "px; -fx-font-weight: bold;" + "-fx-font-size: 13px;");
		box.getChildren().add(lbl);

		ColorPicker colorPicker = new ColorPicker();
		java.awt.Color oldColor = new java.awt.Color((int) data, true);
		Color javaFxColor = ColorUtil.convertAwtColorToJavaFXColor(oldColor);
		colorPicker.setValue(javaFxColor);

		colorPicker.setOnAction(event -> {
			java.awt.Color awtColor = ColorUtil.convertFromJavaFXColor(colorPicker.getValue());
			data = awtColor.getRGB();
		});
		colorPicker.setStyle("-fx-background-color: " + colorDark + ";-fx-background-radius: 6 6 6 6;"
				+ "-fx-border-width: 0;-fx-pref-height: 26px; -fx-font-size: 13px;");
		colorPicker.setOnMousePressed(event -> event.consume());
		colorPicker.setOnMouseReleased(event -> event.consume());
		colorPicker.setOnMouseClicked(event -> {
			if (event.getButton() == MouseButton.SECONDARY) {
				ContextMenu menu = new ContextMenu();
				menu.getStyleClass().add("GenericContextMenu");
				menu.setStyle(AppThemeManager.get().getCurrentColorScheme());
				MenuItem menuCopy = new MenuItem();
				menuCopy.setText("Copy");
				menuCopy.setOnAction(menuItemEvent -> {
					ColorUtil.storeColor(colorPicker.getValue());
				});
				menu.getItems().add(menuCopy);
				
				int copiedColorSize = ColorUtil.getLast10CopiedColors().size();
				if (copiedColorSize > 0) {
					menu.getItems().add(new SeparatorMenuItem());
				}
				
				for (javafx.scene.paint.Color c: ColorUtil.getLast10CopiedColors()) {
					String hex = ColorUtil.colorWithAlphaToRgbaHex(c);
					MenuItem menuColor = new MenuItem();
					menuColor.setText(Messages.getString("General.paste") + " " + hex);
					HBox colorIcon = new HBox();
					JavaFXUtils.setControlSize(colorIcon, 16, 16);
					colorIcon.setStyle("-fx-background-color: " + hex);
					menuColor.setGraphic(colorIcon);
					menuColor.setOnAction(menuItemEvent -> {
						colorPicker.setValue(c);
						java.awt.Color awtColor = ColorUtil.convertFromJavaFXColor(c);
						this.data = awtColor.getRGB();
					});
					menu.getItems().add(1, menuColor);
				}
				
				// This menu is shown on the ref given to getLayout, without resolving the window
				// from the scene.
				menu.show(ref, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
				event.consume();
			}
		});
		box.getChildren().add(colorPicker);

		return box;
	}
	
	/**
	 * Builds a combo box of IntStringPair keyed by data when stringList is null, or a plain string
	 * combo box otherwise.
	 */
	private HBox getListLayout(String lblText, String colorLight, String colorDark) {
		HBox box = new HBox();
		box.setPadding(new Insets(MARGIN_LINE, 0, MARGIN_LINE, 0));

		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-background-color: transparent;-fx-padding: 4 0 0 0; -fx-text-fill: #ffffff; -fx-min-width: " + MIN_WIDTH_LABELS + "px; -fx-font-weight: bold;" + "-fx-font-size: 13px;");
		box.getChildren().add(lbl);
		
		if (stringList == null) {
			ComboBox<IntStringPair> listComboBox = new ComboBox<>();
			listComboBox.setStyle("-fx-background-color: " + colorDark + ";-fx-background-radius: 6 6 6 6;-fx-border-width: 0px;"
					+ "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
			listComboBox.setCellFactory(new Callback<ListView<IntStringPair>, ListCell<IntStringPair>>() {
				@Override
				public ListCell<IntStringPair> call(ListView<IntStringPair> param) {
					final ListCell<IntStringPair> cell = new ListCell<IntStringPair>() {
				        @Override
				        public void updateItem(final IntStringPair item, boolean empty) {
				            super.updateItem(item, empty);
				            // Empty or null cells clear both text and style so that reused cells
				            // do not keep an old label or background.
				            if (empty || item == null) {
				                setText(null);
				                setStyle(null);
				            } else {
				            	setText(item.getValue());
					            setStyle("-fx-background-color: " + colorDark + ";-fx-text-fill: #ffffff;");
				            }
				        }
					};
				return cell;
				}
			});
			// Stores only the integer key of the chosen pair, not the pair.
			listComboBox.setOnAction(event -> {
				this.data = listComboBox.getValue().getKey();
			});
			// The initial selection is looked up by key through Tools.getIntString, so list must
			// be set and data must be an Integer before this runs; the value is set before the
			// items are added.
			listComboBox.setValue(Tools.getIntString((int) data, list));
			listComboBox.getItems().addAll(list);
			box.getChildren().add(listComboBox);
			HBox.setMargin(listComboBox, new Insets(0, 0, 0, 0));
		} else {
			ComboBox<String> listComboBox = new ComboBox<>();
			listComboBox.setStyle("-fx-background-color: " + colorDark + ";-fx-background-radius: 6 6 6 6;-fx-border-width: 0px;"
					+ "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
			listComboBox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
				@Override
				public ListCell<String> call(ListView<String> param) {
					final ListCell<String> cell = new ListCell<String>() {
				        @Override
				        public void updateItem(final String item, boolean empty) {
				            super.updateItem(item, empty);
				            if (empty || item == null) {
				                setText(null);
				                setStyle(null);
				            } else {
				            	setText(item);
					            setStyle("-fx-background-color: " + colorDark + ";-fx-text-fill: #ffffff;");
				            }
				        }
					};
				return cell;
				}
			});
			// Stores the selected string itself as data.
			listComboBox.setOnAction(event -> {
				this.data = listComboBox.getValue();
			});
			listComboBox.setValue((String) data);
			listComboBox.getItems().addAll(stringList);
			box.getChildren().add(listComboBox);
			HBox.setMargin(listComboBox, new Insets(0, 0, 0, 0));
		}
		return box;
	}
	
	/**
	 * Boolean row: the switch writes every toggle into data.
	 */
	private HBox getSwitchLayout(String lblText, String colorLight, String colorDark) {
		HBox box = new HBox();
		box.setPadding(new Insets(MARGIN_LINE, 0, MARGIN_LINE, 0));

		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-background-color: transparent;	-fx-pref-height: 36px; -fx-padding: 0 0 0 0; -fx-text-fill: #ffffff; -fx-min-width: " + MIN_WIDTH_LABELS + "px; -fx-font-weight: bold;" + "-fx-font-size: 13px;");
		box.getChildren().add(lbl);

		Switch sw = new Switch(new Switch.SwitchListener() {
			@Override
			public void onValueChanged(boolean newValue) {
				data = newValue;
			}
		});
		// data must be a Boolean here; unboxing null would throw a NullPointerException.
		sw.setState((boolean) data);
		box.getChildren().add(sw);
		HBox.setMargin(sw, new Insets(6, 0, 0, 0));

		return box;
	}
	
	/**
	 * Icon row: a 64 px preview, a button to replace the image and a button to open the icon
	 * editor.
	 */
	private HBox getIconFileLayout(String lblText, String colorLight, String colorDark, TouchButtonStage ref) {
		String filename = (String) data;
		File imgFile = null;
		
		// An edited image named in data2 takes priority over the original named in data.
		if (data2 != null && data2 instanceof String && !((String) data2).isBlank()) {
			String n = (String) data2;
			// A data2 holding a path is cut down to its file name, so the lookup always stays
			// inside the icons directory; for example "sub/edited.png" becomes "edited.png".
			if (n.contains("\\") || n.contains("/")) {
				File tmpF = new File(n);
				n = tmpF.getName();
			}
			imgFile = new File(Api.getIconsDir() + File.separator + n);
		} else {
			// Otherwise the preview uses ImageUtils.getEditableImagePathForExport for data, but
			// only when data's own file exists in the icons directory; if not, the preview stays
			// empty.
			String pathNormalImage = Api.getIconsDir() + File.separator + (String)data;
			if (new File(pathNormalImage).exists()) {
				imgFile = new File(ImageUtils.getEditableImagePathForExport((String)data));
			}
		}

		HBox box = new HBox();
		box.setPadding(new Insets(MARGIN_LINE, 0, MARGIN_LINE, 0));

		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-background-color: transparent;	-fx-pref-height: 64px; -fx-padding: 0 0 0 0; -fx-text-fill: #ffffff; -fx-min-width: " + MIN_WIDTH_LABELS + "px; -fx-font-weight: bold;" + "-fx-font-size: 13px;");
		box.getChildren().add(lbl);

		preview = new ImageView();
		if (imgFile != null) {
			// Loaded scaled to fit within 64 by 64 pixels, with the aspect ratio kept and smooth
			// filtering.
			Image image = new Image(imgFile.toURI().toString(), 64, 64, true, true);
			preview.setImage(image);
			image = null;
		}
		preview.setPreserveRatio(true);
		box.getChildren().add(preview);
		
		Button openFile = new Button(Messages.getString("Button.Change_Image"));
		openFile.getStyleClass().add("InlineActionButton");
		openFile.setStyle("colorDark: " + colorDark + ";");
		openFile.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The host window is looked up at click time, trying TouchButtonStage first and
				// then FlowEditorStage; if neither is found, no menu appears.
				TouchButtonStage ref = Tools.getTouchButtonStageFromNode(openFile);
				if (ref != null) {
					ContextMenu menu = createOpenMenu(ref);
					menu.show(ref, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
				} else {
					FlowEditorStage ref2 = Tools.getFlowEditorStageFromNode(openFile);
					if (ref2 != null) {
						ContextMenu menu = createOpenMenu(ref2);
						menu.show(ref2, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
					}
				}
			}
		});
		HBox.setMargin(openFile, new Insets(20, 0, 0, 20));
		box.getChildren().add(openFile);
		
		Button editIcon = new Button(Messages.getString("TouchObjectFrame.MenuItem_edit_icon") + "...");
		editIcon.getStyleClass().add("InlineActionButton");
		editIcon.setStyle("colorDark: " + colorDark + ";");
		editIcon.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Reads data at click time, not the value from when the row was built, so an image
				// chosen in the meantime is the one edited.
				String filename = (String) data;
				// Only names containing ".png" or ".jpg" open the editor; anything else, such as a
				// GIF, is ignored without a message.
				if (filename.contains(".png") || filename.contains(".jpg")) {
					Stage ref = Tools.getParentStageFromNode(editIcon);
					// The editor opens only when the upgrade popup returns RESULT_CONTINUE.
					int hasUpgradeResult = UpgradePopup.showWarning(2, IconEditorGraphicsUpgradeModel.getUpgradeWarningInfo(), true, true);
					if (hasUpgradeResult == UpgradePopup.RESULT_CONTINUE) {
						File f = new File(Api.getIconsDir() + File.separator + filename);
						if (!f.exists()) {
							// The error is posted with Platform.runLater, so it appears after the
							// current event handler has finished.
							Platform.runLater(() -> {
								MessageUtil.showErrorMessage("You cannot edit this image. The referenced image does not exist.");
							});
						} else {
							// The editor always starts from the original file in data. Its
							// callback replaces the adjustments, stores only the edited file's
							// name in data2 (data stays the original) and refreshes the preview.
							IconEditStage stage = new IconEditStage(Api.getIconsDir() + File.separator + filename, ref, null, null, (filepath, adjustments) -> {
								iconAdjustments.clear();
								iconAdjustments.addAll(adjustments);
								data2 = new File(filepath).getAbsoluteFile().getName();
								redrawIcon();
							});
							// The current adjustments are handed to the editor before it is shown,
							// so earlier edits can be reopened.
							stage.setIconAdjustments(iconAdjustments);
							stage.initOwner(ref);
							stage.show();
						}
					}
				}
			}
		});
		HBox.setMargin(editIcon, new Insets(20, 0, 0, 20));
		box.getChildren().add(editIcon);

		return box;
	}

	/**
	 * Free-text row; the text area writes every change into data and resizes itself to fit its
	 * content.
	 */
	private HBox getTextLayout(String lblText, String colorLight, String colorDark) {
		HBox box = new HBox();
		box.setPadding(new Insets(MARGIN_LINE, 0, MARGIN_LINE, 0));
		
		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-background-color: transparent;-fx-padding: 4 0 0 0; -fx-text-fill: #ffffff; -fx-min-width: " + MIN_WIDTH_LABELS + "px; -fx-font-weight: bold;" + "-fx-font-size: 13px;");
		box.getChildren().add(lbl);
		
		TextAreaWithTag dataTextfield = new TextAreaWithTag();
		dataTextfield.setColor(colorDark, colorLight);
		dataTextfield.getTextAreaPart().textProperty().addListener((observable, oldValue, newValue) -> {
			// Any change to the text, including one only in letter case, is stored and refits.
			if (!oldValue.equals(newValue)) {
				this.data = newValue;
				dataTextfield.fit();
			}
		});
		// A null data is shown as an empty string.
		dataTextfield.setText(data == null ? "" : (String)data);
		// Deferred to a later run on the FX thread, after the row has been added, because these
		// calls work on the laid-out control.
		Platform.runLater(() -> {
			dataTextfield.disableVerticalScrollBar();
			dataTextfield.fit();
		});
		box.getChildren().add(dataTextfield);

		return box;
	}
	
	/**
	 * Two single-line fields side by side, bound to data and data2.
	 */
	private HBox getTwoTextLayout(String lblText, String colorLight, String colorDark) {
		HBox box = new HBox();
		box.setPadding(new Insets(MARGIN_LINE, 0, MARGIN_LINE, 0));
		
		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-background-color: transparent;-fx-padding: 4 0 0 0; -fx-text-fill: #ffffff; -fx-min-width: " + MIN_WIDTH_LABELS + "px; -fx-font-weight: bold;" + "-fx-font-size: 13px;");
		box.getChildren().add(lbl);
		
		TextFieldWithVisualTagsSingleRow valueTextField = new TextFieldWithVisualTagsSingleRow(new TextFieldWithVisualTagsSingleRow.OnChangeListener() {
			@Override
			public void onValueChanged(String value) {
				data = value;
			}
		});
		valueTextField.setColor(colorDark, colorLight);
		// A null value is shown as an empty string; the same applies to data2 below.
		valueTextField.setValue(data == null ? "" : (String)data);
		box.getChildren().add(valueTextField);
		
		TextFieldWithVisualTagsSingleRow valueTextField2 = new TextFieldWithVisualTagsSingleRow(new TextFieldWithVisualTagsSingleRow.OnChangeListener() {
			@Override
			public void onValueChanged(String value) {
				data2 = value;
			}
		});
		valueTextField2.setColor(colorDark, colorLight);
		valueTextField2.setValue(data2 == null ? "" : (String)data2);
		box.getChildren().add(valueTextField2);
		HBox.setMargin(valueTextField2, new Insets(0, 0, 0, 20));
		
		return box;
	}
	
	/**
	 * The spinner takes its range from boundsStart, boundsEnd and boundsStep, so setBounds must be
	 * called before getLayout.
	 */
	private HBox getIntegerPickerLayout(String lblText, String colorLight, String colorDark) {
		HBox box = new HBox();
		box.setPadding(new Insets(MARGIN_LINE, 0, MARGIN_LINE, 0));

		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-background-color: transparent;-fx-padding: 4 0 0 0; -fx-text-fill: #ffffff; -fx-min-width: " + MIN_WIDTH_LABELS + "px; -fx-font-weight: bold;" + "-fx-font-size: 13px;");
		box.getChildren().add(lbl);

		ValueSpinner vs = new ValueSpinner(boundsStart, boundsEnd, boundsStep, 0);
		vs.setColor(colorDark, colorLight);
		// Stores the listener's first argument, n, as data.
		vs.setListener((n, o) -> {
			this.data = n;
		});
		// A null data starts the spinner at 0; any other value must be a Double for this cast to
		// work.
		vs.setValue(data == null ? 0: (double)data);
		box.getChildren().add(vs);

		return box;
	}
	
	/**
	 * Offers two image sources, a local file and an icon pack, both acting on the same ref stage.
	 */
	private ContextMenu createOpenMenu(Stage ref) {
		ContextMenu popup = new ContextMenu();
		
		MenuItem itemFromFile = new MenuItem();
		itemFromFile.setText(Messages.getString("TouchObjectFrame.MenuItem_from_file"));
		itemFromFile.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				actionAddIconFile(ref);
			}
		});
		popup.getItems().add(itemFromFile);
		
		MenuItem itemExportPage = new MenuItem();
		itemExportPage.setText(Messages.getString("TouchObjectFrame.MenuItem_from_icon_pack"));
		itemExportPage.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				actionOpenIconPackFile(event, ref);
			}
		});
		popup.getItems().add(itemExportPage);
		
		return popup;
	}

	/**
	 * The chooser opens in the last icon folder if it still exists and is filtered to jpg, png and
	 * gif files. A chosen file is copied in through addImage, and data2 is cleared so the preview
	 * shows the new image instead of an older edited one.
	 */
	protected void actionAddIconFile(Stage ref) {
		String lastPath = Pref.get().getLastPathIcon();
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(Messages.getString("TouchObjectFrame.open_file_image_title"), 
						"*.jpg", "*.png", "*.gif"));
		File lastpath = new File(lastPath);
		if (lastpath.exists()) {
			fileChooser.setInitialDirectory(lastpath);
		}
		File chosenFile = fileChooser.showOpenDialog(ref);

		if (chosenFile != null) {
			// Remembers the chosen file's folder for the next time the dialog opens.
			Pref.get().setLastPathIcon(chosenFile.getParent());
			String added = addImage(chosenFile.getAbsolutePath());
			if (added != null) {
				data = added;
				data2 = "";
				redrawIcon();
			}
		}
	}
	
	/**
	 * Uses the same rules as getIconFileLayout to choose between data2 and data, but uses data2 as
	 * it is. If no file is found, the preview keeps its old image.
	 */
	private void redrawIcon() {
		File imgFile = null;
		
		if (data2 != null && data2 instanceof String && !((String) data2).isBlank()) {
			imgFile = new File(Api.getIconsDir() + File.separator + ((String) data2));
		} else {
			String pathNormalImage = Api.getIconsDir() + File.separator + (String) data;
			if (new File(pathNormalImage).exists()) {
				imgFile = new File(ImageUtils.getEditableImagePathForExport((String) data));
			}
		}

		if (imgFile != null) {
			Image image = new Image(imgFile.toURI().toString(), 64, 64, true, true);
			preview.setImage(image);
			image = null;
		}
	}
	
	/**
	 * Modal picker; its callback receives a path, imports it through addImage and clears data2, in
	 * the same way as the file action.
	 */
	protected void actionOpenIconPackFile(ActionEvent e, Stage ref) {
		SelectIconFromIconPackStage stage = new SelectIconFromIconPackStage(ref, result -> {
			String added = addImage(result);
			if (added != null) {
				data = added;
				data2 = "";
				redrawIcon();
			}
		});
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.initOwner(ref);
		stage.show();
	}
	
	/**
	 * Copies the image into the icons directory under a new name and returns only that file name,
	 * which callers store as data, or null if the copy fails.
	 */
	private String addImage(String path) {
		String fromFile = path;
		boolean resizeIcon = true;
		String extension = ".png";
		
		// The extension is taken from a substring test on the lowercased path. The GIF test comes
		// second, so a path containing both ".jpg" and ".gif" is handled as a GIF.
		if (fromFile.toLowerCase().contains(".jpg")) {
			extension = ".jpg";
		}
		
		if (fromFile.toLowerCase().contains(".gif")) {
			extension = ".gif";
			resizeIcon = false;
		}
		
		// The name is the current time in milliseconds followed by the extension.
		String filename = (new Date().getTime()) + extension;
		String destinationPath = Api.getIconsDir() + File.separator + filename; 
		
		try {
			// JPG and PNG files are scaled with Thumbnailator to fit within 128 by 128 pixels as
			// ARGB, keeping the aspect ratio; GIFs are copied byte for byte, unscaled.
			if (resizeIcon) {
				Thumbnails.of(fromFile).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(destinationPath);
			} else {
				Files.copy(new File(fromFile), new File(destinationPath));
			}
		} catch(IOException error) {
			destinationPath = "";
			filename = null;
			MessageUtil.showErrorMessage("The image could not be added.");
		}
		
		return filename;
	}

	public void setList(ArrayList<IntStringPair> options) {
		this.list = options;
	}

	/**
	 * The value is autoboxed to Integer, which is the form the color layouts cast data2 back from.
	 */
	public void setData2(int value) {
		this.data2 = value;
	}
	
	public Object getData2() {
		return data2;
	}
	
	/**
	 * When no list was given, a fresh empty list is returned each time, so changes to it are not
	 * kept on this item.
	 */
	public ArrayList<ImageAdjustmentModel> getIconAdjustments() {
		if (iconAdjustments == null) {
			return new ArrayList<>();
		}
		return iconAdjustments;
	}

	/**
	 * Setting this switches TYPE_LIST to string mode, where data holds the chosen string.
	 */
	public void setStringList(ArrayList<String> options) {
		this.stringList = options;
	}

	/**
	 * Read only when the integer picker is built; calling this afterwards does not change a
	 * spinner that already exists.
	 */
	public void setBounds(int start, int end, int step) {
		this.boundsStart = start;
		this.boundsEnd = end;
		this.boundsStep = step;
	}
}
