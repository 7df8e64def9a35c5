/*
 * Builds an undecorated wizard window for exporting pages. The user moves pages from the full page
 * collection (the left tree, filtered by a search field) into an export list (the right tree),
 * chooses which related data to include, and writes everything into a timestamped .tpz2 archive in
 * the export directory. The export list lives in exportRoot, and every change to it goes through
 * refreshExportPageTree. That method relabels the export button and starts a background recount of
 * connected values, flows and external files, which labels and enables the option switches.
 * Exporting runs the same collection methods on a worker thread, packs the files, data.json and
 * version.json, then returns to the FX thread to close the window.
 */
package app.section.pages.exportimport;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.logging.Logger;
import app.core.objects.CompressionFile;
import app.core.objects.LabelSwitchPair;
import app.core.objects.TemplatePage;
import app.core.pages.PageListItem;
import app.core.pages.PageManager;
import app.core.pages.PagesFile;
import app.core.pages.PagesFolder;
import app.core.views.Switch;
import app.frames.Messages;
import app.frames.TPStage;
import app.section.flows.FlowTemplate;
import app.section.values.model.Value;
import app.utils.ExportTools;
import app.utils.JavaFXUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportPagesWizardStage extends TPStage {
	/**
	 * Tree of the whole page collection; rootNode is replaced by createPageTree on every search.
	 */
	protected TreeItem<PageListItem> rootNode;
	protected TreeView<PageListItem> treeView;
	
	/**
	 * Tree of the pages chosen for export, refilled from exportRoot.
	 */
	protected TreeItem<PageListItem> rootNodeExport;
	protected TreeView<PageListItem> treeViewExport;
	
	/**
	 * Holds the six option rows created by reloadExportPageSettings.
	 */
	private VBox pageExportOptionsContainer = new VBox();
	/**
	 * Created in addActionBottomControls; its label carries the page count of exportRoot, so it
	 * must exist before refreshExportPageTree runs.
	 */
	private Button btnAdd = null;
	/**
	 * Option switches read by processValues, processFlows and startExport; they stay null until
	 * reloadExportPageSettings runs.
	 */
	private LabelSwitchPair valuesOptionControls = null;
	private LabelSwitchPair flowsOptionControls = null;
	private LabelSwitchPair extImagesOptionControls = null;
	private LabelSwitchPair extAudioOptionControls = null;
	private LabelSwitchPair extTextOptionControls = null;
	private LabelSwitchPair extScriptOptionControls = null;
	
	/**
	 * Used both as the search field height and as the loader overlay's top margin, which keeps the
	 * title bar uncovered while exporting.
	 */
	private final int TITLE_HEIGHT = 36; 
	private String colorLight = "#1a1a1a";
	private String colorDark = "#000000";
	/**
	 * Flat folder holding one PagesFile per page added for export; every collection method
	 * iterates its files.
	 */
	private volatile PagesFolder exportRoot = new PagesFolder();
	
	/**
	 * Incremented on the FX thread by every refreshOptions call; only the latest recount applies
	 * its results.
	 */
	private int optionsRefreshCount = 0;
	
	/**
	 * Last page clicked in the collection tree; the Add button copies it into exportRoot. Folders
	 * are never stored here.
	 */
	private PageListItem selectedFromCollection = null;
	/**
	 * Last page clicked in the export tree; it only gates the Remove button, which uses the tree's
	 * selected index instead.
	 */
	private PageListItem selectedFromExport = null;
	/**
	 * Semi-transparent overlay with a spinner, shown while startExport runs.
	 */
	private StackPane loaderContainer = null;
	
	/**
	 * Selectors passed to getExternalFiles; they are only compared in its switch statements.
	 */
	private final static int EXPORT_EXTERNAL_IMAGES = 1;
	private final static int EXPORT_EXTERNAL_AUDIO = 2;
	private final static int EXPORT_EXTERNAL_TEXT = 3;
	private final static int EXPORT_EXTERNAL_SCRIPTS = 4;
	
	
	/**
	 * The call order matters: init creates btnAdd and the option switches, and
	 * refreshExportPageTree dereferences both, so the initial page can only be added after init
	 * returns.
	 */
	public ExportPagesWizardStage(String path) {
		exportRoot.setName("exportRoot");
		init();
		PagesFile file = new PagesFile();
		file.setName(PageManager.get().getPage(path).getTitle());
		file.setPath(path);
		file.setPage(PageManager.get().getPage(path));
		exportRoot.getFiles().add(file);
		refreshExportPageTree();
	}
	
	
	/**
	 * Builds the scene: title bar, the four content columns, the bottom buttons and the hidden
	 * loading overlay.
	 */
	private void init() {
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		stageContainer.setStyle("-fx-background-color: #2a2a2a;");

		BorderPane root = new BorderPane();
		// The bottom controls are built before getViews, so btnAdd exists before anything
		// refreshes the export tree.
		root.setBottom(addActionBottomControls());		
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("General.export"));
		setDraggable(titleBar);
		root.setTop(titleBar);
		
		root.setCenter(getViews());
		
		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, 1000, 600);
		scene.setFill(Color.valueOf("#2a2a2a"));
		setScene(scene);
		
		/** Base Events */
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				// Escape closes the wizard; every key press that reaches the scene handler is
				// consumed.
				if (event.getCode() == KeyCode.ESCAPE) {
					hide();
				}
				event.consume();
			}
		});

		//------------------------------------------------ LOADING OVERLAY ---------------------------------------------------
		loaderContainer = new StackPane();
		// Added after the main layout so it stacks above it and blocks clicks while visible; its
		// size is bound to the container so it follows window resizing.
		loaderContainer. setStyle("-fx-background-color: #00000099;");
		loaderContainer.prefWidthProperty().bind(stageContainer.widthProperty()); 
		loaderContainer.prefHeightProperty().bind(stageContainer.heightProperty()); 
		stageContainer.getChildren().add(loaderContainer);
		StackPane.setMargin(loaderContainer, new Insets(TITLE_HEIGHT,0,0,0));
		
		ProgressIndicator pi = new ProgressIndicator(); 
		loaderContainer.getChildren().add(pi);
		
		Label progressLabel = new Label("Exporting...");
		// The 80 pixel top padding places the text below the centered spinner.
		progressLabel.setPadding(new Insets(80,0,0,0));
		progressLabel.setStyle("-fx-text-fill: white;");
		loaderContainer.getChildren().add(progressLabel);
		
		loaderContainer.setVisible(false);
	}
	
	
	/**
	 * Columns from left to right are the collection tree, the Add/Remove buttons, the export tree
	 * and the options. The button column is bound to the stage height so its StackPane centers the
	 * buttons vertically.
	 */
	private HBox getViews() {
		HBox container = new HBox();
		container.getChildren().add(getPageSelectorContainer());
		VBox commitContainer = getPageCommitContainer();
		commitContainer.prefHeightProperty().bind(heightProperty());
		container.getChildren().add(commitContainer);
		container.getChildren().add(getSelectedPagesSelectorContainer());
		container.getChildren().add(getSelectedPageOptionsContainer());
		return container;
	}
	
	
	/**
	 * The option rows are created here through reloadExportPageSettings, which is the only place
	 * the six switch fields are assigned.
	 */
	private VBox getSelectedPageOptionsContainer() {
		pageExportOptionsContainer.setStyle("-fx-background-color: " + colorLight + ";");
				
		VBox container = new VBox();
		container.setStyle("-fx-background-color: transparent;");
		
		container.getChildren().add(createTitle(Messages.getString("General.options")));
		
		ScrollPane pageExportScrollPane = new ScrollPane();
		pageExportScrollPane.setStyle("-fx-background-color: transparent;");
		pageExportScrollPane.setContent(pageExportOptionsContainer);
		container.getChildren().add(pageExportScrollPane);
		
		reloadExportPageSettings();
		
		HBox.setMargin(container, new Insets(20,20,20,20));
		
		return container;
	}
	
	
	private Node getSelectedPagesSelectorContainer() {
		VBox container = new VBox();
		container.getChildren().add(createTitle(Messages.getString("General.export")));
		
		BorderPane selectorContainer = new BorderPane();
		container.getChildren().add(selectorContainer);				
		selectorContainer.setCenter(getExportPageTree());
		
		HBox.setMargin(container, new Insets(20,20,20,20));
		return container;
	}
	
	
	private VBox getPageCommitContainer() {
		VBox container = new VBox();
		// A blank title keeps the button column aligned with the titled columns beside it.
		container.getChildren().add(createTitle(" "));
		
		StackPane controlContainer = new StackPane();
		
		Button btn = new Button(Messages.getString("General_add") + " →");
		btn.getStyleClass().add("StandardInframeButton");
		// Each click appends a new PagesFile for the current selection without checking
		// exportRoot, so pressing Add twice lists that page twice. Flows, values and files shared
		// by such entries are still merged later by the contains checks in the collection methods.
		btn.setOnAction(event -> {
			if(selectedFromCollection != null) {
				String path = selectedFromCollection.getPath();
				
				PagesFile file = new PagesFile();
				file.setName(selectedFromCollection.getName());
				file.setPath(path);
				file.setPage(PageManager.get().getPage(path));
				
				PagesFolder updated = copyExportRoot();
				updated.getFiles().add(file);
				exportRoot = updated;
				refreshExportPageTree();
			}
		});
		// The bottom margin here and the top margin on Remove place the two buttons above and
		// below the center of the StackPane.
		StackPane.setMargin(btn, new Insets(0,0,40,0));
		controlContainer.getChildren().add(btn);
		
		Button btnRemove = new Button("← " + Messages.getString("General.remove"));
		btnRemove.getStyleClass().add("StandardInframeButton");
		btnRemove.setOnAction(event -> {
			if(selectedFromExport != null) {
				// The export tree's selected row index is used directly as the position in
				// exportRoot's file list. The bounds check skips removal when the index is out of
				// range, for example -1 when no row is selected.
				int index = treeViewExport.getSelectionModel().getSelectedIndex();
				if(index >= 0 && index < exportRoot.getFiles().size()) {
					PagesFolder updated = copyExportRoot();
					updated.getFiles().remove(index);
					exportRoot = updated;
					refreshExportPageTree();
				}
			}
		});
		StackPane.setMargin(btnRemove, new Insets(40,0,0,0));
		controlContainer.getChildren().add(btnRemove);
		
		VBox.setVgrow(controlContainer, Priority.ALWAYS);
		container.getChildren().add(controlContainer);
		
		
		// Both buttons take at least the full width of the column.
		btnRemove.minWidthProperty().bind(container.widthProperty()); 
		btn.minWidthProperty().bind(container.widthProperty());
		
		return container;
	}
	
	
	/**
	 * Left column: the title, then the search field above the collection tree.
	 */
	private Node getPageSelectorContainer() {
		VBox container = new VBox();
		container.getChildren().add(createTitle(Messages.getString("MainStage.title_pages")));
		
		BorderPane selectorContainer = new BorderPane();
		container.getChildren().add(selectorContainer);
		selectorContainer.setTop(getTitleBox());
		selectorContainer.setCenter(getPageTree());
		
		HBox.setMargin(container, new Insets(20,20,20,20));
		return container;
	}
	
	
	
	private Label createTitle(String val) {
		Label lbl = new Label(val);
		lbl.setStyle("-fx-font-size: 24px; -fx-text-fill: #ffffff; ");
		lbl.setPadding(new Insets(10, 0, 30, 0));
		return lbl;
	}
	
	
	/**
	 * Builds the export list view. Its cell factory and click handler mirror those of getPageTree,
	 * but selections go into selectedFromExport.
	 */
	private Node getExportPageTree() {
		VBox container = new VBox();
		
		createExportPageTree();
		if(treeViewExport == null) {
			treeViewExport = new TreeView<PageListItem>(rootNodeExport);
		}
		treeViewExport.setShowRoot(false);
		// The large preferred height lets the tree fill its column.
		treeViewExport.setPrefHeight(5000);

		// Cells show the item name with its folder or page icon
		treeViewExport.setCellFactory(view -> new TreeCell<PageListItem>() {
			@Override
			protected void updateItem(PageListItem item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setGraphic(null);
				} else {
					Node icon = null;
					
					// Folders get a tooltip with their name and a folder icon, and pages get a
					// page icon; a graphic is only set when an icon exists.
					if(item.isFolder()) {
						icon = item.getIcon();
						final Tooltip tooltip = new Tooltip(item.getName());
						setTooltip(tooltip);
						tooltip.setFont(Font.font ("SFProText-Regular.ttf", 12));
					}else {
						icon = item.getPageIcon();
					}
					
					setText(item.getName());
					
					if(icon != null) {
						setGraphic(icon);
					}
				}
			}
		});
		treeViewExport.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// Only single clicks on a row's text, or on a cell with non-blank text, count, so
				// clicks on empty space below the rows leave the selection field unchanged. A page
				// is recorded as the export selection, while a folder instead toggles its
				// expansion.
				if (mouseEvent.getClickCount() == 1) {
					Node node = mouseEvent.getPickResult().getIntersectedNode();
					if (node instanceof Text || (node instanceof TreeCell && ((TreeCell<PageListItem>) node).getText() != null && !((TreeCell<PageListItem>) node).getText().trim().isEmpty())) {
						TreeItem<PageListItem> item = treeViewExport.getSelectionModel().getSelectedItem();
						if (item != null) {
							if(!item.getValue().isFolder()) {
								selectedFromExport = item.getValue();
							}else {
								item.setExpanded(!item.isExpanded());
							}
						} 
					}
				}
			}
		});
		container.getChildren().add(treeViewExport);
		return container;
	}
	
	
	/**
	 * Creates a fresh root filled with the nodes for every file in exportRoot; the empty search
	 * key means nothing is filtered out.
	 */
	private void createExportPageTree() {
		if(rootNodeExport != null) {
			rootNodeExport.getChildren().clear();
		}
		rootNodeExport = new TreeItem<PageListItem>();
		if(treeViewExport == null) {
			treeViewExport = new TreeView<PageListItem>(rootNodeExport);
		}
		treeViewExport.getStyleClass().add("ColorizedTreeView");
		treeViewExport.setStyle("lightColor: " + colorLight + "; darkColor: " + colorDark + ";");		
		if(treeViewExport != null) {
			rootNodeExport.getChildren().addAll(exportRoot.getPageListTreeNodes(""));
			treeViewExport.setRoot(rootNodeExport);
		}
	}
	
	
	/**
	 * Called after every change to exportRoot. It reuses the existing root, relabels btnAdd with
	 * exportRoot's count and calls refreshOptions, so btnAdd and the six switches must already
	 * exist.
	 */
	private void refreshExportPageTree() {
		if(rootNodeExport != null) {
			rootNodeExport.getChildren().clear();
			rootNodeExport.getChildren().addAll(exportRoot.getPageListTreeNodes(""));
		}
		btnAdd.setText(Messages.getString("Export.Pages.btn_label_export_pages", ""+exportRoot.getCount()));
		refreshOptions();
	}
	
	
	/**
	 * Returns a new flat folder holding the same files as exportRoot.
	 */
	private PagesFolder copyExportRoot() {
		PagesFolder copy = new PagesFolder();
		copy.setName("exportRoot");
		copy.getFiles().addAll(exportRoot.getFiles());
		return copy;
	}
	
	
	/**
	 * Builds the collection tree, starting with an empty search key.
	 */
	private Node getPageTree() {
		VBox container = new VBox();
		
		createPageTree("");
		if(treeView == null) {
			treeView = new TreeView<PageListItem>(rootNode);
		}
		treeView.setShowRoot(false);
		treeView.setPrefHeight(5000);

		// Cells show the item name with its folder or page icon
		treeView.setCellFactory(view -> new TreeCell<PageListItem>() {
			@Override
			protected void updateItem(PageListItem item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setGraphic(null);
				} else {
					Node icon = null;

					if(item.isFolder()) {
						icon = item.getIcon();
						final Tooltip tooltip = new Tooltip(item.getName());
						setTooltip(tooltip);
						tooltip.setFont(Font.font ("SFProText-Regular.ttf", 12));
					}else {
						icon = item.getPageIcon();
					}
					
					setText(item.getName());
					
					if(icon != null) {
						setGraphic(icon);
					}
				}
			}
		});
		treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// Same click rules as the export tree, but the chosen page goes to
				// selectedFromCollection for the Add button.
				if (mouseEvent.getClickCount() == 1) {
					Node node = mouseEvent.getPickResult().getIntersectedNode();
					if (node instanceof Text || (node instanceof TreeCell && ((TreeCell<PageListItem>) node).getText() != null && !((TreeCell<PageListItem>) node).getText().trim().isEmpty())) {
						TreeItem<PageListItem> item = treeView.getSelectionModel().getSelectedItem();
						if (item != null) {
							if(!item.getValue().isFolder()) {
								selectedFromCollection = item.getValue();
							}else {
								item.setExpanded(!item.isExpanded());
							}
						} 
					}
				}
			}
		});
		container.getChildren().add(treeView);
		return container;
	}

	
	private Node getTitleBox() {
		TextField searchField = new TextField();
		JavaFXUtils.setNodeExactHeight(searchField,TITLE_HEIGHT);
		// The prompt text includes the total page count from PageManager.
		searchField.setPromptText(Messages.getString("PageSelector.search_placeholder_label", "" + PageManager.get().getPageCount()));	
		searchField.setStyle("-fx-text-fill: #c1c1c1;"
				+ "-fx-background-color: "+colorDark+";"
				+ "-fx-background-image:url('resources/bckup_view.png');"
				+ "  -fx-background-repeat: no-repeat;"
				+ "  -fx-background-position: 10 10;"
				+ "-fx-background-radius: 10;"
				+ "-fx-padding: 0 10 0 30;"
				+ "-fx-prompt-text-fill: derive(-fx-control-inner-background, -30%);" 
				+ "");
		// Every text change rebuilds the collection tree with the lowercased text as the filter.
		searchField.textProperty().addListener((observable, oldValue, newValue) -> {
			createPageTree(newValue.toLowerCase());
		});
		
		
        HBox.setMargin(searchField, new Insets(5,20,0,20));
		return searchField;
	}
	
	
	/**
	 * 
	 * @param searchKey
	 */
	private void createPageTree(String searchKey) {
		// Clears the old root's children, then creates a new root, fills it from the root folder's
		// getPageListTreeNodes with the search key and installs it with setRoot.
		if(rootNode != null) {
			rootNode.getChildren().clear();
		}
		rootNode = new TreeItem<PageListItem>();
		if(treeView == null) {
			treeView = new TreeView<PageListItem>(rootNode);
		}
		treeView.getStyleClass().add("ColorizedTreeView");
		treeView.setStyle("lightColor: " + colorLight + "; darkColor: " + colorDark + ";");		
		if(treeView != null) {
			PagesFolder root = PageManager.get().getRootFolder();
			rootNode.getChildren().addAll(root.getPageListTreeNodes(searchKey));
			treeView.setRoot(rootNode);
		}
	}

	
	/**
	 * Cancel hides the window without exporting, and the export button calls startExport. Equal
	 * large preferred widths with ALWAYS grow make the two buttons share the row.
	 */
	public HBox addActionBottomControls() {
		HBox pane = new HBox();
		pane.setAlignment(Pos.BOTTOM_RIGHT);
		Button btnCancel = new Button(Messages.getString("General_cancel"));
		btnCancel.setPrefWidth(2500);
		btnCancel.setOnAction(event -> {
			hide();
		});
		btnCancel.getStyleClass().add("secundaryButton");
		btnAdd = new Button(Messages.getString("Export.Pages.btn_label_export_pages", "" + exportRoot.getCount()));
		btnAdd.setPrefWidth(2500);
		btnAdd.getStyleClass().add("primaryButton");
		btnAdd.setOnAction(event -> {
			startExport();
		});

		pane.getChildren().add(btnCancel);
		pane.getChildren().add(btnAdd);

		HBox.setHgrow(btnCancel, Priority.ALWAYS);
		HBox.setHgrow(btnAdd, Priority.ALWAYS);

		HBox.setMargin(btnCancel, new Insets(0, 4, 8, 8));
		HBox.setMargin(btnAdd, new Insets(0, 8, 8, 4));

		btnAdd.setStyle("-fx-");

		return pane;
	}
	
	
	/**
	 * The export runs off the FX thread. The overlay is shown first through runLater, and once the
	 * archive is saved, hiding it, closing the window and asking whether to open the folder run
	 * back on the FX thread.
	 */
	private void startExport() {
		Platform.runLater(()->{
			loaderContainer.setVisible(true);
		});
		Thread t = new Thread(() ->{
			JSONObject json = new JSONObject();
			// Flows are collected first, since their list supplies the flow-side values, images
			// and external files for the calls that follow.
			ArrayList<FlowTemplate> flowCollection = processFlows(json);
			processValues(json, flowCollection);
			// Page and flow images are always packed under img; only the four external file groups
			// depend on switches.
			ArrayList<File> images = getImages(flowCollection);
			ArrayList<File> externalImages = getExternalFiles(EXPORT_EXTERNAL_IMAGES, flowCollection);
			ArrayList<File> externalAudio = getExternalFiles(EXPORT_EXTERNAL_AUDIO, flowCollection);
			ArrayList<File> externalTexts = getExternalFiles(EXPORT_EXTERNAL_TEXT, flowCollection);
			ArrayList<File> externalScripts = getExternalFiles(EXPORT_EXTERNAL_SCRIPTS, flowCollection);
			processPages(json);
			
			ZonedDateTime date = ZonedDateTime.now();
        	// The pattern joins year, month, day, hour, minute and second with underscores, so two
        	// exports in the same second get the same file name.
        	DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");  
        	String filename = "PageExport_"+date.format(formatter)+".tpz2";
			
			File destinationFile = new File(Api.getExportDir() + File.separator + filename);
			// Creates the export directory if it does not exist yet.
			destinationFile.getParentFile().mkdirs();
			CompressionFile zipFile = new CompressionFile(destinationFile);
			zipFile.open();
			zipFile.addFiles(images, "img");
			// The switch state is read here whether or not the switch is disabled. A disabled
			// switch keeps its initial on state, so an empty group is still passed to addFiles.
			if(extImagesOptionControls.getSwitch().getState()) {
				zipFile.addFiles(externalImages, "externalImages");
			}
			if(extAudioOptionControls.getSwitch().getState()) {
				zipFile.addFiles(externalAudio, "externalAudio");
			}
			if(extTextOptionControls.getSwitch().getState()) {
				zipFile.addFiles(externalTexts, "externalTexts");
			}
			if(extScriptOptionControls.getSwitch().getState()) {
				zipFile.addFiles(externalScripts, "externalScripts");
			}
			zipFile.addJsonToFile("data.json", json);
			
			// A separate version.json holding version 2 is written next to data.json.
			JSONObject versionJson = new JSONObject();
			versionJson.put("version", 2);
			zipFile.addJsonToFile("version.json", versionJson);
			
			zipFile.saveAndClose();
			Platform.runLater(() -> {
				if(destinationFile != null )
				{
					loaderContainer.setVisible(false);
					hide();
					if(MessageUtil.showYesNoMessage(Messages.getString("MainFrame.Message_export_done_want_to_open_directory"))) {
						try {
							// Opens the export directory in the system file browser; a failure is
							// only logged.
							Desktop.getDesktop().open(new File(Api.getExportDir()));
						} catch (IOException e) { Logger.get().logError("Page Export", "Could not open export directory. Exception: " + e.getMessage());
						}
					}
				}
			});
		});
		t.start();
	}
	
	/**
	 * 
	 * @param json
	 */
	private void processPages(JSONObject json) {
		// Pages are stored as their serialized string form rather than as nested JSON objects;
		// files whose page is null are skipped.
		JSONArray pagesJsonArray = new JSONArray();
		for(PagesFile file : exportRoot.getFiles()) {
			TemplatePage page = file.getPage();
			if(page != null) {
				pagesJsonArray.put(page.toJsonString());
			}
		}
		json.put("pages", pagesJsonArray);
	}
	
	
	/**
	 * 
	 * @param type
	 * @param flowCollection
	 * @return
	 */
	private ArrayList<File> getExternalFiles(int type, ArrayList<FlowTemplate> flowCollection) {
		// Gathers external files of one kind from all pages to export, then lets ExportTools add
		// those of every collected flow into the same list. Page files keep first-seen order and
		// are de-duplicated by File.equals; a type matching no case adds nothing.
		ArrayList<File> result = new ArrayList<File>();
		for(PagesFile file : exportRoot.getFiles()) {
			TemplatePage page = file.getPage();
			ArrayList<File> tmp = null;
			switch(type) {
			case EXPORT_EXTERNAL_IMAGES:
				tmp = page.getConnectedExternalImages();
				break;
			case EXPORT_EXTERNAL_SCRIPTS:
				tmp = page.getConnectedExternalScripts();
				break;
			case EXPORT_EXTERNAL_TEXT:
				tmp = page.getConnectedExternalText();
				break;
			case EXPORT_EXTERNAL_AUDIO:
				tmp = page.getConnectedExternalAudio();
				break;
			}
			if(tmp != null) {
				for(File f : tmp) {
					if(!result.contains(f)) {
						result.add(f);
					}
				}
			}
		}
		
		for(FlowTemplate flow : flowCollection) {
			switch(type) {
			case EXPORT_EXTERNAL_IMAGES:
				ExportTools.addExternalImages(result, flow.getFlow());
				break;
			case EXPORT_EXTERNAL_SCRIPTS:
				ExportTools.addExternalScripts(result, flow.getFlow());
				break;
			case EXPORT_EXTERNAL_TEXT:
				ExportTools.addExternalTexts(result, flow.getFlow());
				break;
			case EXPORT_EXTERNAL_AUDIO:
				ExportTools.addExternalAudio(result, flow.getFlow());
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Union of the image files of all pages and all collected flows, in first-seen order. Example:
	 * page images a.png, b.png and flow images b.png, c.png give a.png, b.png, c.png.
	 */
	private ArrayList<File> getImages(ArrayList<FlowTemplate> flowCollection) {
		ArrayList<File> result = new ArrayList<File>();
		for(PagesFile file : exportRoot.getFiles()) {
			TemplatePage page = file.getPage();
			ArrayList<File> tmp = page.getImageFiles();
			if(tmp != null) {
				for(File f : tmp) {
					if(!result.contains(f)) {
						result.add(f);
					}
				}
			}
		}
		
		for(FlowTemplate flow : flowCollection) {
			ArrayList<File> tmp = flow.getImageFiles();
			if(tmp != null) {
				for(File f : tmp) {
					if(!result.contains(f)) {
						result.add(f);
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * 
	 * @param json
	 * @param flowCollection
	 * @return
	 */
	private ArrayList<Value> processValues(JSONObject json, ArrayList<FlowTemplate> flowCollection) {
		// Collects the values connected to the pages, then the values of each flow via
		// ExportTools.addValues into a per-flow list, merging both without duplicates. The full
		// list is returned even when the values switch is off, so refreshOptions can count it;
		// only the "values" key in json depends on the switch.
		ArrayList<Value> valueCollection = new ArrayList<Value>();
		for(PagesFile file : exportRoot.getFiles()) {
			TemplatePage page = file.getPage();
			for(Value val : page.getConnectedValues()) {
				if(!valueCollection.contains(val)) {
					valueCollection.add(val);
				}
			}
		}
		if(flowCollection != null) {
			for(FlowTemplate flow : flowCollection) {
				ArrayList<Value> flowVals = new ArrayList<Value>();
				ExportTools.addValues(flowVals, flow.getFlow(), false);
				for(Value val : flowVals) {
					if(!valueCollection.contains(val)) {
						valueCollection.add(val);
					}
				}				
			}
		}
		
		if(valuesOptionControls.getSwitch().getState()) {
			JSONArray valuesJsonArray = new JSONArray();
			for(Value value : valueCollection) {
				System.err.println("Value Entry: " + value.getPrettyName() + " | " + value.getId());
				valuesJsonArray.put(value.getJson());
			}
			json.put("values", valuesJsonArray);
		}
		return valueCollection;
	}
	
	
	/**
	 * 
	 * @param json
	 * @return
	 */
	private ArrayList<FlowTemplate> processFlows(JSONObject json) {
		// Collects each page's unique connected flows and merges them across pages. The list is
		// returned regardless of the flows switch, so flow values, images and external files are
		// still gathered when the flows themselves are not exported.
		ArrayList<FlowTemplate> flowCollection = new ArrayList<FlowTemplate>();
		for(PagesFile file : exportRoot.getFiles()) {
			TemplatePage page = file.getPage();
			for(FlowTemplate flow : page.getConnectedFlowsUniqueOnlyList()) {
				if(!flowCollection.contains(flow)) {
					flowCollection.add(flow);
				}
			}
		}
		
		if(flowsOptionControls.getSwitch().getState()) {
			JSONArray flowsJsonArray = new JSONArray();
			for(FlowTemplate flow : flowCollection) {
				System.err.println("Flow Entry: " + flow.getName() + " | " + flow.getId());
				// Each flow is stored as a JSON string inside the array.
				flowsJsonArray.put(flow.toJson().toString());
			}
			json.put("flows", flowsJsonArray);
		}
		return flowCollection;
	}
	

	/**
	 * Creates the six option rows in this order and assigns the fields. Calling it again would
	 * append six more rows and replace the fields.
	 */
	private void reloadExportPageSettings() {
		valuesOptionControls = createOption(pageExportOptionsContainer, Messages.getString("PageSelector.export_values_label"));
		flowsOptionControls = createOption(pageExportOptionsContainer, Messages.getString("PageSelector.export_flows_label"));
		extImagesOptionControls = createOption(pageExportOptionsContainer, Messages.getString("PageSelector.export_external_images_label"));
		extAudioOptionControls = createOption(pageExportOptionsContainer, Messages.getString("PageSelector.export_external_audio_label"));
		extTextOptionControls = createOption(pageExportOptionsContainer, Messages.getString("PageSelector.export_external_texts_label"));
		extScriptOptionControls = createOption(pageExportOptionsContainer, Messages.getString("PageSelector.export_external_scripts_label"));	
	}
	
	
	/**
	 * Only enables or disables the switch and recolors its label; the switch's state is left
	 * unchanged.
	 */
	private void setEnabledControls(boolean isEnabled, LabelSwitchPair pair) {
		pair.getSwitch().setDisable(!isEnabled);
		if(isEnabled) {
			pair.getLabel().setStyle("-fx-text-fill: #ffffff;");
		}else {
			pair.getLabel().setStyle("-fx-text-fill: #888888;");
		}
	}
	
	
	/**
	 * Shows "(...)" after each label while a worker thread recounts, then writes the counts and
	 * enables each switch only when its count is above zero. Example: two pages sharing one flow
	 * give a flow count of 1. The collection calls get a throwaway JSONObject, and the counts are
	 * copied into final locals for the runLater block.
	 */
	private void refreshOptions() {
		final int refreshId = ++optionsRefreshCount;
		valuesOptionControls.getLabel().setText(Messages.getString("PageSelector.export_values_label") + " (...)");
		flowsOptionControls.getLabel().setText(Messages.getString("PageSelector.export_flows_label") + " (...)");
		extImagesOptionControls.getLabel().setText(Messages.getString("PageSelector.export_external_images_label") + " (...)");
		extAudioOptionControls.getLabel().setText(Messages.getString("PageSelector.export_external_audio_label") + " (...)");
		extTextOptionControls.getLabel().setText(Messages.getString("PageSelector.export_external_texts_label") + " (...)");
		extScriptOptionControls.getLabel().setText(Messages.getString("PageSelector.export_external_scripts_label") + " (...)");
		
		Thread t = new Thread(() -> {
			JSONObject json = new JSONObject();
			ArrayList<FlowTemplate> flowCollection = processFlows(json);
			ArrayList<Value> valueCollection = processValues(json, flowCollection);
			ArrayList<File> externalImages = getExternalFiles(EXPORT_EXTERNAL_IMAGES, flowCollection);
			ArrayList<File> externalAudio = getExternalFiles(EXPORT_EXTERNAL_AUDIO, flowCollection);
			ArrayList<File> externalTexts = getExternalFiles(EXPORT_EXTERNAL_TEXT, flowCollection);
			ArrayList<File> externalScripts = getExternalFiles(EXPORT_EXTERNAL_SCRIPTS, flowCollection);
			
			int valCount = valueCollection.size();
			int flowCount = flowCollection.size();
			int imgCount = externalImages.size();
			int audCount = externalAudio.size();
			int txtCount = externalTexts.size();
			int scriptCount = externalScripts.size();
			Platform.runLater(() -> {
				if(refreshId != optionsRefreshCount) {
					return;
				}
				valuesOptionControls.getLabel().setText(Messages.getString("PageSelector.export_values_label") + " (" + valCount + ")");
				flowsOptionControls.getLabel().setText(Messages.getString("PageSelector.export_flows_label") + " (" + flowCount + ")");
				extImagesOptionControls.getLabel().setText(Messages.getString("PageSelector.export_external_images_label") + " (" + imgCount + ")");
				extAudioOptionControls.getLabel().setText(Messages.getString("PageSelector.export_external_audio_label") + " (" + audCount + ")");
				extTextOptionControls.getLabel().setText(Messages.getString("PageSelector.export_external_texts_label") + " (" + txtCount + ")");
				extScriptOptionControls.getLabel().setText(Messages.getString("PageSelector.export_external_scripts_label") + " (" + scriptCount + ")");
				
				setEnabledControls(valCount > 0, valuesOptionControls);
				setEnabledControls(flowCount > 0, flowsOptionControls);
				setEnabledControls(imgCount > 0, extImagesOptionControls);
				setEnabledControls(audCount > 0, extAudioOptionControls);
				setEnabledControls(txtCount > 0, extTextOptionControls);
				setEnabledControls(scriptCount > 0, extScriptOptionControls);
			});
		});
		t.start();
	}
	
	
	/**
	 * 
	 * @param parent
	 * @param lblText
	 * @return
	 */
	private LabelSwitchPair createOption(VBox parent, String lblText) {
		// Each option starts on, disabled and grey until refreshOptions enables it. The switch's
		// change callback does nothing; its state is only read during collection and export.
		BorderPane container = new BorderPane();
		Label refLabel = new Label(lblText);
		refLabel.setStyle("-fx-text-fill: #888888;");
		BorderPane.setMargin(refLabel, new Insets(0,30,0,0));
		container.setLeft(refLabel);
		Switch refSwitch = new Switch(value -> {	
		});
		refSwitch.setState(true);
		refSwitch.setDisable(true);
		container.setRight(refSwitch);
		parent.getChildren().add(container);
		
		VBox.setMargin(container, new Insets(10,10,10,10));
		return new LabelSwitchPair(refLabel, refSwitch);
	}
}
