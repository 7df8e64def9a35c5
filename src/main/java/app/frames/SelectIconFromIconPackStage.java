/*
 * Shows an undecorated window that lists the icon packs found under the icon packs directory and
 * draws the icons of one pack, or of a search across all packs, as a grid of tiles. Pack names
 * come from each pack folder's info.txt, and the combo box, the search field and the Add and
 * Delete buttons all end in setCurrentIconPack or runSearch, which rebuild
 * iconPackContentContainer. With showCommands set, a single click highlights a tile and the bottom
 * action button returns the highlighted path, while a double click returns at once. The result
 * goes to the StringResultListener when one was given, otherwise to the parent, which must then be
 * a TouchButtonStage.
 */
package app.frames;

import app.core.alert.MessageUtil;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.logging.Logger;
import app.core.objects.IconPackInfo;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.mainscreen.MainStage;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.StringResultListener;
import app.utils.Tools;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;

public class SelectIconFromIconPackStage extends TPStage {

	/**
	 * Outer instance, used inside the anonymous handlers below to reach the stage, its parent and
	 * hide().
	 */
	private SelectIconFromIconPackStage ref = this;

	private Stage parent;
	private double xOffset = 0;
	private double yOffset = 0;

	/**
	 * Tile that is highlighted now, or null; a second single click on it clears the highlight.
	 */
	private StackPane previousSelected;

	/**
	 * Absolute path of the highlighted icon; null before any click and empty after a highlight is
	 * toggled off, and the action button rejects both.
	 */
	private String selectedIcon;

	private BorderPane root;

	private ComboBox<String> iconpacksCombobox;
	/**
	 * Pack names in case-insensitive order, kept equal to the combo box items by loadIconPacks.
	 */
	private ArrayList<String> iconpacks = new ArrayList<String>();

	private ScrollPane scrollPane;

	private VBox fullContainer;

	/**
	 * Pack that is shown now; a cleared search reloads it, Delete removes its folder, and it is
	 * null until the first pack loads.
	 */
	private String currentLoadedPackName;

	private VBox iconPackContentContainer;

	private boolean showCommands = true;

	/**
	 * Empty unless a pack was passed in, so init only preloads when this is not blank.
	 */
	private String preloadIconpackName = "";

	private StringResultListener listener;

	private StackPane stageContainer;

	/**
	 * Overlay shown by showBusyScreenMsg; null until the first time it is shown.
	 */
	private StackPane importOverlayContainer;

	/**
	 * One shared debounce timer: each keystroke restarts it, so only the text typed before a one
	 * second pause is acted on.
	 */
	private PauseTransition pause = new PauseTransition(Duration.seconds(1));

	private AtomicBoolean isCachingFiles = new AtomicBoolean(false);

	private String currentSearch = "";

	private ArrayList<String> cachedFiles = new ArrayList<String>();

	/**
	 * Assigns showCommands and the preload name before init, because init reads both to build the
	 * layout and choose the first pack; the other constructors leave showCommands true.
	 */
	public SelectIconFromIconPackStage(Stage parent, boolean showCommands, IconPackInfo iconpack) {
		this.showCommands = showCommands;
		preloadIconpackName = iconpack.name;
		init(parent);
	}

	public SelectIconFromIconPackStage(Stage parent) {
		init(parent);
	}

	/**
	 * Uses MainStage.ref as the parent, so the chosen path reaches the caller only through the
	 * listener.
	 */
	public SelectIconFromIconPackStage(StringResultListener listener) {
		this.listener = listener;
		init(MainStage.ref);
	}

	public SelectIconFromIconPackStage(Stage parent, StringResultListener listener) {
		this.listener = listener;
		init(parent);
	}

	/**
	 * Builds the whole window; getLeftControls must run before loadIconPacks, because the latter
	 * fills the combo box and setCurrentIconPack draws into the scroll pane and containers it
	 * creates.
	 */
	public void init(Stage parent) {

		setTitle("Touch Portal Icon Picker");
		this.parent = parent;
		setDefaultBounds(750, 500);

		initStyle(StageStyle.UNDECORATED);

		stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		root = new BorderPane();

		// Without showCommands the window only shows a pack: no action bar, no search bar and no
		// click handlers on the tiles.
		if (showCommands) {
			root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {

					// Needs a tile highlighted by a single click; with nothing highlighted an info
					// popup is shown and the window stays open.
					if (selectedIcon != null && !selectedIcon.isEmpty()) {
						if (listener != null) {
							listener.onResult(selectedIcon);
						} else {
							((TouchButtonStage) ref.parent).setIconFile(new File(selectedIcon));

						}
						ref.hide();
					} else {
						String msg = Messages.getString("SelectIconFromIconPackFrame.Message_not_selected_icon_file");

						TpPopup.createInfoMessageAndShow(ref, msg);
					}

				}
			}));
		}

		// Shows the picker title with commands, otherwise the pack-view title that includes the
		// preloaded pack name.
		BorderPane titleBar = addTitleBar(
				(showCommands ? Messages.getString("SelectIconFromIconPackFrame.Title")
						: Messages.getString("ShowIconPack.Title", preloadIconpackName)));
		setDraggable(titleBar);

		root.setTop(titleBar);
		root.setLeft(getLeftControls());

		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, 754, 500);
		scene.setFill(Color.valueOf("#1e1e1e"));

		setScene(scene);

		loadIconPacks();

		// Pack choice: a preloaded name wins if that pack exists, else the first sorted pack; with
		// no preload the last used pack is kept if still present, else the first; with no packs at
		// all nothing is loaded.
		if (!preloadIconpackName.isBlank()) {

			if (isIconPackExisting(preloadIconpackName)) {
				setCurrentIconPack(preloadIconpackName);
			} else {
				// loadDefaults
				if (iconpacks.size() > 0)
					setCurrentIconPack(iconpacks.get(0));
			}

		} else if (iconpacks.size() > 0) {

			// The first pack is passed in as the default for when no last used pack has been
			// stored.
			String lastUsedIconPack = Pref.get().getLastUsedIconPack(iconpacks.get(0));

			if (isIconPackExisting(lastUsedIconPack)) {
				setCurrentIconPack(lastUsedIconPack);
			} else {
				setCurrentIconPack(iconpacks.get(0));
			}
		}
	}

	/**
	 * Builds a fresh translucent overlay with a spinner and the message and stacks it over the
	 * whole window on the JavaFX thread.
	 */
	public void showBusyScreenMsg(String message) {
		Platform.runLater(() -> {
			importOverlayContainer = new StackPane();
			importOverlayContainer.setStyle("-fx-background-color: #00000088;");
			stageContainer.getChildren().add(importOverlayContainer);
			ProgressIndicator indicator = new ProgressIndicator();
			importOverlayContainer.getChildren().add(indicator);
			Label progressLabel = new Label(message);
			// The top padding of 80 pushes the label below the spinner, since both are centred in
			// the StackPane.
			progressLabel.setPadding(new Insets(80, 0, 0, 0));
			progressLabel.setStyle("-fx-text-fill: white;");
			importOverlayContainer.getChildren().add(progressLabel);

		});
	}

	/**
	 * Removes the overlay last shown; it is queued with runLater, so it runs after any show queued
	 * before it.
	 */
	public void hideBusyScreenMsg() {

		Platform.runLater(() -> {
			if (importOverlayContainer != null) {

				importOverlayContainer.getChildren().clear();
				importOverlayContainer.setMouseTransparent(true);
				importOverlayContainer.setVisible(false);
				importOverlayContainer.setManaged(true);
				stageContainer.getChildren().remove(importOverlayContainer);

			}
		});

	}

	/**
	 * Builds the left side: the pack selector and search field (only with showCommands) above a
	 * scroll pane whose content VBox is what setCurrentIconPack and runSearch replace.
	 */
	private VBox getLeftControls() {
		fullContainer = new VBox();

		BorderPane selectAndSearchBar = new BorderPane();
		selectAndSearchBar.setPadding(new Insets(10));

		TextField searchField = new TextField();

		searchField.setPromptText("Search...");
		searchField.getStyleClass().add("panelTextField");
		searchField.setStyle(AppThemeManager.get().getCurrentColorScheme());
		// Debounce typing: the search runs once the user pauses for a second
		searchField.textProperty().addListener((obs, oldText, newText) -> {

			// The finish handler is replaced on every keystroke, so it captures the newest text
			// only.
			pause.setOnFinished(event -> {

				// Trimmed text of three or more characters searches all packs, e.g. "arr" runs a
				// search while "ar" does nothing; a blank field brings back the pack loaded before
				// the search.
				if (newText != null && newText.trim().length() >= 3) {
					// Marks the selector as showing mixed results; the value listener ignores
					// "Mixed", so this does not load a pack.
					iconpacksCombobox.setValue("Mixed");
					runSearch(newText.trim());
				} else if (newText == null || newText.isBlank()) {
					setCurrentIconPack(currentLoadedPackName);
				}
			});

			pause.playFromStart();
		});

		iconpacksCombobox = new ComboBox<String>();
		iconpacksCombobox.getStyleClass().add("StandardComboBox");
		iconpacksCombobox.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue ov, String previousName, String namePack) {
				// Loads a pack only for a real name that differs from the one shown, so setting
				// the value to the current pack or to "Mixed" causes no reload; before the first
				// pack loads currentLoadedPackName is null and nothing happens.
				if (currentLoadedPackName != null && namePack != null && !namePack.equalsIgnoreCase("Mixed")
						&& !currentLoadedPackName.equals(namePack)) {

					setCurrentIconPack(namePack);

				}

			}
		});

		Label iconPackLabel = new Label("Icon Pack:");
		iconPackLabel.getStyleClass().add("StandardLabel");

		HBox iconPackBox = new HBox(8);
		iconPackBox.setPadding(new Insets(10));
		iconPackBox.setAlignment(Pos.CENTER_LEFT);
		iconPackBox.getChildren().addAll(iconPackLabel, iconpacksCombobox);
		selectAndSearchBar.setLeft(iconPackBox);

		HBox searchBox = new HBox(8);
		searchBox.setPadding(new Insets(10));
		searchBox.setAlignment(Pos.CENTER_LEFT);
		searchBox.getChildren().addAll(searchField);
		selectAndSearchBar.setRight(searchBox);

		if (showCommands) {
			fullContainer.getChildren().add(selectAndSearchBar);
		}

		scrollPane = new ScrollPane();

		if (showCommands) {
			// The scroll pane is 34 taller without the search bar, giving 460 instead of 426.
			scrollPane.setPrefHeight(426);
			scrollPane.setMaxHeight(426);
		} else {
			scrollPane.setPrefHeight(460);
			scrollPane.setMaxHeight(460);
		}

		scrollPane.setPrefWidth(750);
		scrollPane.setMaxWidth(750);

		scrollPane.setStyle("-fx-background-color: #000000;");
		scrollPane.setStyle("-fx-background: #000000;");

		iconPackContentContainer = new VBox(10);
		iconPackContentContainer.setStyle("-fx-background-color: #000000;");

		scrollPane.setContent(iconPackContentContainer);

		fullContainer.getChildren().add(scrollPane);

		return fullContainer;
	}

	/**
	 * Replaces the content with one grid of every icon, in any pack, whose file name or pack
	 * folder path contains the query, ignoring case.
	 */
	private void runSearch(String val) {

		iconPackContentContainer.getChildren().clear();
		VBox iconPackContainer = new VBox(10);

		GridPane iconsGrid = new GridPane();
		iconsGrid.setPrefWidth(730);
		iconsGrid.setMaxWidth(730);

		iconsGrid.setPadding(new Insets(10, 10, 10, 10));
		iconsGrid.getRowConstraints().clear();
		iconsGrid.getColumnConstraints().clear();
		iconsGrid.setStyle("-fx-background-color: #2e2e2e;");

		iconsGrid.setVgap(10);
		iconsGrid.setHgap(10);

		int columns = 6;

		for (int i = 0; i < columns; i++) {
			ColumnConstraints columnConstraint = new ColumnConstraints();
			// 100 / 6 is 16 in integer arithmetic, so each of the six columns gets 16 percent of
			// the width.
			columnConstraint.setPercentWidth(100 / columns);
			columnConstraint.setHalignment(HPos.CENTER);
			iconsGrid.getColumnConstraints().add(columnConstraint);
		}

		iconPackContainer.getChildren().add(iconsGrid);

		// Lower-cased once here because both file names and paths are lower-cased in the filter
		// below.
		String query = val.toLowerCase();

		try (Stream<Path> pathStream = Files.walk(new File(Api.getIconPacksDir()).toPath())) {

			// Match the query against file names and pack folder names across all icon packs
			List<File> iconfiles = pathStream.filter(path -> Files.isRegularFile(path)).map(Path::toFile).filter(f -> {
				String fileName = f.getName().toLowerCase();
				String parentPath = f.getParentFile().getAbsolutePath().replace(Api.getIconPacksDir(), "").toLowerCase();

				// info.txt is each pack's description file, not an icon, so it never appears as a
				// tile.
				if (!fileName.equals("info.txt") && (fileName.contains(query) || parentPath.contains(query))) {
					return true;
				}

				return false;
			}).sorted(Comparator.comparing(File::getName)).collect(Collectors.toList());

			if (iconfiles != null && iconfiles.size() > 0) {

				int iconCount = iconfiles.size();

				System.err.println("Total Icons found: " + iconCount);

				int rows = iconCount / 7;

				for (int row = 0; row < rows; row++) {
					RowConstraints rowConstraint = new RowConstraints();
					rowConstraint.setValignment(VPos.CENTER);
					iconsGrid.getRowConstraints().add(rowConstraint);
				}

				int indx = 0;

				for (File iconFile : iconfiles) {

					if (iconFile.getAbsolutePath().contains("info.txt")) {
						continue;
					}

					StackPane container = new StackPane();

					// Loads in the background scaled to fit 48 by 48 with ratio kept, so the grid
					// can be shown before the images finish reading.
					Image image = new Image(iconFile.toURI().toString(), 48, 48, true, true, true);

					ImageView icon = new ImageView();
					icon.setImage(image);
					icon.setFitWidth(48);
					icon.setFitHeight(48);

					container.getChildren().add(icon);

					Tooltip tooltip = new Tooltip(iconFile.getName());
					tooltip.setShowDelay(Duration.ZERO);
					Tooltip.install(container, tooltip);

					if (showCommands) {

						container.setOnMouseClicked(new EventHandler<MouseEvent>() {

							@Override
							public void handle(MouseEvent event) {

								// JavaFX sends a click of count 1 before the count 2 click, so a
								// double click first highlights the tile and then returns its path
								// and closes the window.
								if (event.getClickCount() == 2) {
									if (listener != null) {
										listener.onResult(iconFile.getAbsolutePath());
									} else {
										((TouchButtonStage) ref.parent).setIconFile(new File(iconFile.getAbsolutePath()));
									}
									ref.hide();

								} else {

									// A second single click on the highlighted tile clears the
									// highlight and the selection; a click on another tile moves
									// the highlight to it.
									if (container.equals(previousSelected)) {
										previousSelected.setStyle("");
										previousSelected = null;
										selectedIcon = "";
									} else {
										container.setStyle("-fx-background-color: #708090;");
										selectedIcon = iconFile.getAbsolutePath();

										if (previousSelected != null) {
											previousSelected.setStyle("");
										}
										previousSelected = container;
									}

								}

							}
						});

					}

					// This is indx modulo columns: with six columns tile 13 goes to column 1 of
					// row 2.
					int x = indx - ((indx / columns) * columns);
					int y = (indx / columns);

					iconsGrid.add(container, x, y, 1, 1);
					indx++;
				}
			} else {
				Label couldNotLoadPacklabel = new Label("Could not load the icon pack...");

				iconPackContainer.getChildren().add(couldNotLoadPacklabel);
			}

		} catch (Exception ex) {
			Label errorLoadPacklabel = new Label("Loadin icon pack error...");
			iconPackContainer.getChildren().add(errorLoadPacklabel);
		}

		iconPackContentContainer.getChildren().add(iconPackContainer);
	}

	/**
	 * Finds a pack folder by the name written in its info.txt, not by the folder name; the match
	 * is exact and case-sensitive, the first hit wins, and null is returned when nothing matches
	 * or the name is null.
	 */
	protected File getFilenameFromPackName(String namePack) {
		if (namePack == null) {
			return null;
		}

		File rootIconPackFolder = new File(Api.getIconPacksDir());

		for (File iconPackFolder : rootIconPackFolder.listFiles()) {

			if (iconPackFolder.isDirectory()) {
				IconPackInfo iconPackInfo = IconPackInfo.getIconPackInfoFromFile(new File(iconPackFolder.getAbsolutePath() + "/info.txt"));
				if (iconPackInfo != null && iconPackInfo.name != null && namePack.contentEquals(iconPackInfo.name)) {
					return iconPackFolder;
				}

			}
		}
		return null;
	}

	/**
	 * Builds the view of one pack: the title, author and link from info.txt, then a six-column
	 * grid of its icons tinted with the pack's bgcolor.
	 */
	private VBox loadIconPack(String iconName) {

		File iconPackFolder = getFilenameFromPackName(iconName);

		VBox iconPackContainer = new VBox(10);
		// A missing pack gives an empty container and a log entry, so the content area just goes
		// blank.
		if (iconPackFolder == null) {
			Logger.get().logError("Edit Control", "Could not load selected Icon Pack as it does not seem to exist.");
			return iconPackContainer;
		}

		IconPackInfo iconPackInfo = IconPackInfo.getIconPackInfoFromFile(new File(iconPackFolder.getAbsolutePath() + "/info.txt"));

		// Keeps the selector in step when a pack is loaded by code; the value listener skips this
		// when the name equals the current pack.
		iconpacksCombobox.setValue(iconPackInfo.name);

		iconPackContainer.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;"
				+ "	-fx-background-insets: 0, 1, 2;" + "-fx-background-color: transparent;" + "-fx-border-width: 0px;"
				+ "	-fx-focus-color: transparent;" + "	-fx-faint-focus-color: transparent; ");

		iconPackContentContainer.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;"
				+ "	-fx-background-insets: 0, 1, 2;" + "-fx-background-color: transparent;" + "-fx-border-width: 0px;"
				+ "	-fx-focus-color: transparent;" + "	-fx-faint-focus-color: transparent; ");

		// Both -fx-background-color and -fx-background are set to the pack colour so the scroll
		// pane viewport matches the grid behind the icons.
		scrollPane.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;"
				+ "	-fx-background-insets: 0, 1, 2;" + "-fx-background-color: " + iconPackInfo.bgcolor + ";"
				+ "-fx-background: " + iconPackInfo.bgcolor + ";" + "-fx-border-width: 0px;"
				+ "	-fx-focus-color: transparent;" + "	-fx-faint-focus-color: transparent; ");

		// The outer containers take the pack colour too, so the area around the scroll pane
		// matches.
		fullContainer.setStyle("-fx-background-color: " + iconPackInfo.bgcolor + ";");

		root.setStyle("-fx-background-color: " + iconPackInfo.bgcolor + ";");

		iconPackContainer.setMinHeight(400);

		VBox titleBox = new VBox(1);

		Label iconPackTitle = new Label(iconPackInfo.name.toUpperCase());
		iconPackTitle.getStyleClass().add("IconPackTitleLabel");

		titleBox.getChildren().add(iconPackTitle);

		Label iconPackAuthor = new Label(iconPackInfo.author);
		iconPackAuthor.getStyleClass().add("IconPackAuthorLabel");

		titleBox.getChildren().add(iconPackAuthor);

		Hyperlink link = new Hyperlink();
		link.getStyleClass().add("IconPackLinkLabel");
		link.setText(iconPackInfo.link);

		link.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent e) {
				// Opens the pack's link in the system browser through AWT Desktop.
				Desktop desktop = Desktop.getDesktop();
				try {
					URI oURL = new URI(iconPackInfo.link);
					desktop.browse(oURL);
				} catch (IOException | URISyntaxException e1) {
				}

			}
		});
		titleBox.getChildren().add(link);

		titleBox.setPadding(new Insets(0, 10, 0, 10));

		GridPane iconsGrid = new GridPane();
		iconsGrid.setPrefWidth(730);
		iconsGrid.setMaxWidth(730);

		iconsGrid.setPadding(new Insets(10, 10, 10, 10));
		iconsGrid.getRowConstraints().clear();
		iconsGrid.getColumnConstraints().clear();
		iconsGrid.setStyle("-fx-background-color: " + iconPackInfo.bgcolor + ";");

		iconsGrid.setVgap(10);
		iconsGrid.setHgap(10);

		int columns = 6;

		for (int i = 0; i < columns; i++) {
			ColumnConstraints columnConstraint = new ColumnConstraints();
			columnConstraint.setPercentWidth(100 / columns);
			columnConstraint.setHalignment(HPos.CENTER);
			iconsGrid.getColumnConstraints().add(columnConstraint);
		}

		iconPackContainer.getChildren().add(titleBox);
		iconPackContainer.getChildren().add(iconsGrid);

		try {

			File[] iconfiles = iconPackFolder.listFiles();
			// File's natural order compares whole paths, which the platform may treat as
			// case-sensitive or not.
			Arrays.sort(iconfiles);

			if (iconfiles != null && iconfiles.length > 0) {

				int iconCount = iconfiles.length;

				int rows = iconCount / 7;

				for (int row = 0; row < rows; row++) {
					RowConstraints rowConstraint = new RowConstraints();
					rowConstraint.setValignment(VPos.CENTER);
					iconsGrid.getRowConstraints().add(rowConstraint);
				}

				int indx = 0;

				// Each icon is a StackPane tile carrying the tooltip, the highlight style and the
				// click handler; the ImageView inside only shows the image.
				for (File iconFile : iconfiles) {
					if (iconFile.getAbsolutePath().contains("info.txt")) {
						continue;
					}

					StackPane container = new StackPane();
					Image image = new Image(iconFile.toURI().toString(), 48, 48, true, true, true);
					ImageView icon = new ImageView();
					icon.setImage(image);
					icon.setFitWidth(48);
					icon.setFitHeight(48);

					container.getChildren().add(icon);

					Tooltip tooltip = new Tooltip(iconFile.getName());
					tooltip.setShowDelay(Duration.ZERO);
					Tooltip.install(container, tooltip);

					if (showCommands) {

						container.setOnMouseClicked(new EventHandler<MouseEvent>() {

							@Override
							public void handle(MouseEvent event) {
								if (event.getClickCount() == 2) {
									if (listener != null) {
										listener.onResult(iconFile.getAbsolutePath());
									} else {
										((TouchButtonStage) ref.parent).setIconFile(new File(iconFile.getAbsolutePath()));
									}
									ref.hide();
								} else {
									if (container.equals(previousSelected)) {
										previousSelected.setStyle("");
										previousSelected = null;
										selectedIcon = "";
									} else {
										selectedIcon = iconFile.getAbsolutePath();
										container.setStyle("-fx-background-color: #708090;");

										if (previousSelected != null) {
											previousSelected.setStyle("");
										}
										previousSelected = container;
									}

								}

							}
						});

					}

					// Same placement as in runSearch: tile index modulo six gives the column and
					// index divided by six gives the row.
					int x = indx - ((indx / columns) * columns);
					int y = (indx / columns);

					iconsGrid.add(container, x, y, 1, 1);
					indx++;
				}
			} else {
				Label couldNotLoadPacklabel = new Label("Could not load the icon pack...");

				iconPackContainer.getChildren().add(couldNotLoadPacklabel);
			}

		} catch (Exception ex) {
			Label errorLoadPacklabel = new Label("Loadin icon pack error...");
			iconPackContainer.getChildren().add(errorLoadPacklabel);

		}

		return iconPackContainer;

	}

	/**
	 * Builds the draggable title bar; Delete Pack and Add Pack appear only with showCommands, and
	 * the close button only hides the window.
	 */
	public BorderPane addTitleBar(String title) {

		BorderPane pane = new BorderPane();

		pane.getStyleClass().add("generalTitleBar");
		pane.setStyle(AppThemeManager.get().getCurrentColorScheme());

		// Title :
		Label titleLbl = new Label(title.toUpperCase());
		titleLbl.getStyleClass().add("generalTitleBarText");

		ImageView icDel = new ImageView(new Image(ref.getClass().getResourceAsStream("/resources/icon_close.png")));
		icDel.setFitWidth(24);
		icDel.setFitHeight(24);
		Button btnDelete = new Button("Delete Pack");
		btnDelete.setGraphic(icDel);
		btnDelete.setGraphicTextGap(10);

		btnDelete.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				// Refuses to delete when fewer than two packs exist, so the window always has a
				// pack to fall back on.
				if (iconpacks.size() < 2) {
					TpPopup.createInfoMessageAndShow(ref,
							Messages.getString("SelectIconFromIconPackStage.cannot_remove_last_iconpack"));
					return;
				}

				// Resolves the folder before asking, from the pack shown now.
				File iconPackFolder = getFilenameFromPackName(currentLoadedPackName);

				if (MessageUtil.showYesNoMessage(Messages.getString("SelectIconFromIconPackStage.are_you_sure_to_delete_icon_pack"))) {

					try {
						// Removes the folder and its icons, then rereads the list and shows the
						// first pack in sorted order.
						FileUtils.deleteDirectory(iconPackFolder);
						loadIconPacks();
						setCurrentIconPack(iconpacks.get(0));
					} catch (IOException e) {
						Logger.get().logError("Icon Pack", "Cannot remove the icon pack from " + iconPackFolder.getAbsolutePath());
					}
				}

			}
		});

		btnDelete.getStyleClass().add("defaultTitleButton");

		ImageView icAdd = new ImageView(new Image(ref.getClass().getResourceAsStream("/resources/ic_import.png")));
		icAdd.setFitWidth(24);
		icAdd.setFitHeight(24);
		Button btnImport = new Button("Add Pack");
		btnImport.setGraphic(icAdd);
		btnImport.setGraphicTextGap(10);

		btnImport.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				// The import helper returns the new pack folder, or null when nothing was
				// imported, in which case the view is left as it was.
				showBusyScreenMsg("Importing icon pack...");

				File outputfolder = Tools.triggerImportIconPack(ref);

				if (outputfolder != null) {

					loadIconPacks();

					// The new pack is selected by the name in its own info.txt, the same key the
					// list and lookups use.
					IconPackInfo info = IconPackInfo.getIconPackInfoFromFile(new File(outputfolder.getAbsolutePath() + "/info.txt"));
					String name = info.name;

					iconpacksCombobox.setValue(name);
					setCurrentIconPack(name);

				}

				hideBusyScreenMsg();

			}
		});

		btnImport.getStyleClass().add("defaultTitleButton");

		Button exitButton = new Button();

		exitButton.getStyleClass().add("exitButton");

		// macOS puts the close button on the left before the title; other systems put the title on
		// the left and the close button after the pack buttons on the right.
		if (OSUtils.isMacOs()) {
			exitButton.getStyleClass().add("exitButtonMac");
		} else {
			exitButton.getStyleClass().add("exitButtonWin");
		}

		exitButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				ref.hide();
			}
		});

		if (OSUtils.isMacOs()) {
			HBox controls;
			controls = new HBox();

			if (showCommands) {
				controls.getChildren().add(btnDelete);
				controls.getChildren().add(btnImport);
			}
			pane.setRight(controls);

			HBox leftContainer = new HBox();
			leftContainer.getChildren().add(exitButton);
			leftContainer.getChildren().add(titleLbl);

			pane.setLeft(leftContainer);

		} else {
			HBox controls;
			controls = new HBox();

			if (showCommands) {
				controls.getChildren().add(btnDelete);
				controls.getChildren().add(btnImport);
			}
			controls.getChildren().add(exitButton);

			pane.setRight(controls);
			pane.setLeft(titleLbl);

		}

		return pane;
	}

	/**
	 * Rebuilds the pack list from the info.txt of every folder directly under the icon packs
	 * directory, sorted ignoring case, and copies it into the combo box.
	 */
	private void loadIconPacks() {

		iconpacks.clear();
		iconpacksCombobox.getItems().clear();

		ArrayList<String> iconPacksList = new ArrayList<String>();

		File rootIconPackFolder = new File(Api.getIconPacksDir());

		// Only folders count; loose files in the pack root are skipped.
		for (File iconPackFolder : rootIconPackFolder.listFiles()) {

			if (iconPackFolder.isDirectory()) {
				IconPackInfo iconPackInfo = IconPackInfo.getIconPackInfoFromFile(new File(iconPackFolder.getAbsolutePath() + "/info.txt"));

				iconPacksList.add(iconPackInfo.name);
			}
		}

		String[] iconPackArray = new String[iconPacksList.size()];
		iconPackArray = iconPacksList.toArray(iconPackArray);

		Arrays.sort(iconPackArray, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}

		});

		// Caps the drop-down height at 25 rows: with 30 packs 25 rows show and the list scrolls,
		// with 4 packs exactly 4 show.
		if (iconPackArray.length > 25) {
			iconpacksCombobox.setVisibleRowCount(25);
		} else {
			iconpacksCombobox.setVisibleRowCount(iconPackArray.length);
		}

		if (iconPackArray != null) {

			for (String iconPackName : iconPackArray) {
				iconpacks.add(iconPackName);
			}
		}
		iconpacksCombobox.getItems().addAll(iconpacks);
	}

	/**
	 * Checks the list built by the latest loadIconPacks, with exact case-sensitive matching.
	 */
	private boolean isIconPackExisting(String name) {
		return iconpacks.contains(name);
	}

	/**
	 * Replaces the content with the named pack, records it as the one shown and stores it as the
	 * last used pack for the next time the window opens.
	 */
	private void setCurrentIconPack(String name) {
		currentLoadedPackName = name;
		iconPackContentContainer.getChildren().clear();
		iconPackContentContainer.getChildren().add(loadIconPack(name));
		Pref.get().setLastUsedIconPack(currentLoadedPackName);
	}

}
