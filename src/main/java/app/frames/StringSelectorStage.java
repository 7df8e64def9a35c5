/*
 * Shows an undecorated drop-down style popup that lists strings (scenes, sources, choice values)
 * under a search field and reports the one the user clicks to an OnStringSelectedListener, then
 * closes. Typing in the search field narrows the list to the entries that contain the text,
 * ignoring case. Enter picks the first entry shown. Losing window focus hides the stage, so a click
 * elsewhere dismisses it like a drop-down. Callers place the stage and set its owner before show.
 */
package app.frames;

import app.utils.JavaFXUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class StringSelectorStage extends Stage {

	/**
	 * Called with the chosen string before the stage closes.
	 */
	public interface OnStringSelectedListener {
		public void onSelected(String value);
	}

	/**
	 * Height of the search bar; the list gets the stage height minus this value.
	 */
	private final int TITLE_HEIGHT = 36;
	private int width = 300;
	private int height = 300;
	private String colorLight = "#444444";
	private String colorDark = "#2a2a2a";
	private OnStringSelectedListener listener;

	/**
	 * A copy of the strings given, so later changes to the caller's list do not alter the popup.
	 */
	private ArrayList<String> values = new ArrayList<>();
	private ListView<String> listView;
	private boolean isSelectionReported = false;

	public StringSelectorStage(int width, int height, String lightColorHex, String darkColorHex, List<String> values, OnStringSelectedListener listener) {
		this.width = width;
		this.height = height;
		this.listener = listener;
		if (lightColorHex != null) {
			this.colorLight = lightColorHex;
		}
		if (darkColorHex != null) {
			this.colorDark = darkColorHex;
		}
		if (values != null) {
			this.values.addAll(values);
		}

		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();

		JavaFXUtils.applyBaseStyling(stageContainer, this);

		BorderPane root = new BorderPane();
		root.setTop(getTitleBox());
		root.setCenter(getList());

		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, width, height);
		scene.setFill(Color.valueOf("#2a2a2a"));
		scene.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				close();
			}
		});
		setScene(scene);

		// An old value of true means the focus was just lost, which hides the popup.
		focusedProperty().addListener((ov, wasFocused, isFocused) -> {
			if (wasFocused) {
				tryClose();
			}
		});
	}

	/**
	 * Hiding is deferred so it runs after the focus-change notification has finished.
	 */
	protected void tryClose() {
		Platform.runLater(() -> {
			this.hide();
		});
	}

	private Node getList() {
		VBox container = new VBox();
		JavaFXUtils.setControlSize(container, width, height - TITLE_HEIGHT);

		listView = new ListView<>();
		listView.getStyleClass().add("ColorizedTreeView");
		listView.setStyle("lightColor: " + colorLight + "; darkColor: " + colorDark + "; -fx-background-color: " + colorDark + ";");
		// A preferred height far above the container's size lets the list take all the height
		// the VBox can give.
		listView.setPrefHeight(5000);
		listView.setCellFactory(view -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setGraphic(null);
				} else {
					setText(item);
				}
			}
		});
		listView.setOnMouseClicked(event -> {
			String item = listView.getSelectionModel().getSelectedItem();
			if (item != null) {
				select(item);
			}
		});
		listView.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				String item = listView.getSelectionModel().getSelectedItem();
				if (item != null) {
					select(item);
				}
			}
		});

		fillList("");

		container.getChildren().add(listView);
		return container;
	}

	private Node getTitleBox() {
		HBox container = new HBox();
		JavaFXUtils.setNodeExactHeight(container, TITLE_HEIGHT);
		container.setStyle("-fx-background-color: " + colorLight + ";" +
				"-fx-border-color: " + colorDark + ";" +
				"-fx-border-width: 0px 0px 1px 0px;" +
				"-fx-border-style: hidden hidden solid hidden;");

		TextField searchField = new TextField();
		JavaFXUtils.setControlSize(searchField, width - 40, 26);
		searchField.setPromptText(Messages.getString("TouchButtonStage.search_prompt"));
		searchField.setStyle("-fx-text-fill: #ffffff;" +
				"-fx-background-color: " + colorDark + ";" +
				"-fx-background-radius: 10;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-prompt-text-fill: derive(-fx-control-inner-background, -30%);");

		searchField.textProperty().addListener((observable, oldValue, newValue) -> {
			fillList(newValue);
		});
		// Enter in the search field picks the first entry that is shown.
		searchField.setOnAction(event -> {
			if (!listView.getItems().isEmpty()) {
				select(listView.getItems().get(0));
			}
		});

		HBox.setMargin(searchField, new Insets(5, 20, 0, 20));
		container.getChildren().add(searchField);

		return container;
	}

	/**
	 * Shows every value that contains the search text, ignoring case; an empty text shows all.
	 */
	private void fillList(String searchKey) {
		String key = searchKey == null ? "" : searchKey.trim().toLowerCase();
		listView.getItems().clear();
		for (String value : values) {
			if (value == null) {
				continue;
			}
			if (key.isEmpty() || value.toLowerCase().contains(key)) {
				listView.getItems().add(value);
			}
		}
	}

	/**
	 * Reports the value once and closes the stage.
	 */
	private void select(String value) {
		if (!isSelectionReported) {
			isSelectionReported = true;
			if (listener != null) {
				listener.onSelected(value);
			}
		}
		close();
	}
}
