/*
 * Scans the icons folder and the value store for entries that no page, template or global event
 * refers to, then offers to delete them in an undecorated window. The constructor builds a title
 * bar, a spinner with a progress label and a cancel button, then schedules analyseData after 100
 * ms. analyseData runs analyseImages and then analyseValues, which fill the orphan lists and post
 * progress text through Platform.runLater. It then swaps the spinner for the summary built by
 * showSummary. The summary's delete buttons empty those same lists and rebuild the summary. The
 * shared isCanceled flag, set by the bottom button, stops either scan loop on its next iteration.
 */
package app.frames;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.section.events.GlobalEventManager;
import app.section.flows.TemplateManager;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class CleanDataStage extends Stage {

	/**
	 * Side margin for the result rows and the explanation label; result rows get this plus 10 as
	 * their top margin.
	 */
	private final int DEFAULT_MARGIN = 20;
	
	/**
	 * Scene size, also reused to size the spinner box, progress label, action bar and explanation
	 * label, so changing it rescales all of them.
	 */
	private int width = 600;
	private int height = 300;
	
	/**
	 * Scene coordinates of the mouse press on the title bar, kept so a drag moves the window
	 * without the grab point jumping.
	 */
	private double xOffset = 0; 
	private double yOffset = 0;

	private BorderPane root;
	
	private Label progressLabel;
	private Label orphanedImagesDescLabel;
	private Label orphanedValuesDescLabel;
	
	private Button btnCancel;
	
	/**
	 * File names, relative to the icons directory, that no page or template references.
	 */
	private ArrayList<String> orphanedImages = new ArrayList<String>();
	/**
	 * orphanedValues and orphanedValueIds are always appended and cleared together: the Value
	 * objects feed the count label and the ids feed removal.
	 */
	private ArrayList<Value> orphanedValues = new ArrayList<Value>();
	private ArrayList<String> orphanedValueIds = new ArrayList<String>();
	private ArrayList<String> orphanedPages = new ArrayList<String>();

	/**
	 * Set by the bottom button before closing; the scan loops check it and return early, leaving
	 * the lists only partly filled.
	 */
	private AtomicBoolean isCanceled = new AtomicBoolean(false);
	
	public CleanDataStage(Stage parent) {
		
		// Without OS decorations the window can only be moved through the handlers setDraggable
		// installs on the title bar.
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		
		BorderPane titleBar = JavaFXUtils.addTitleBarWithoutControls(Messages.getString("CleanData.analysing_data"));
		setDraggable(titleBar);
		
		/*
		 * Add Main Window
		 */
		root = new BorderPane();
		root.setTop(titleBar);
		// getLoadIndicator also assigns progressLabel, which updateProgress writes to, so it must
		// run before the scan is scheduled.
		root.setCenter(getLoadIndicator(Messages.getString("CleanData.analysing_data")));
		// getActions assigns btnCancel, which showSummary later relabels, so the bottom bar must
		// exist before any summary is shown.
		root.setBottom(getActions());
		stageContainer.getChildren().add(root);

		/*
		 * Add Scene
		 */
		Scene scene = new Scene(stageContainer, width, height);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);
		
		/*
		 * Scan for Orphaned Data
		 */
		Tools.runDelayed(100, () -> {
			analyseData();			
		});
		
		/*
		 * Init Start Location
		 */
		Tools.setStartLocationRelativeToParent(this, parent, width, height);

	}
	
	/**
	 * Apply Draggable Logic in order to move undecorated Stage.
	 * 
	 * @param root
	 */
	public void setDraggable(BorderPane root){
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override 
            public void handle(MouseEvent event) {
                // Stores where inside the window the press landed.
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
		
       root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override 
            public void handle(MouseEvent event) {
            	// The window's top-left is the cursor's screen position minus the stored offset;
            	// pressing at scene x 50 and dragging to screen x 450 puts the window at x 400.
            	setX(event.getScreenX() - xOffset);
            	setY(event.getScreenY() - yOffset);
            }
        });
    }
	
	
	
	/**
	 * Shows Load Indicator at center position
	 * 
	 * @return
	 */
	private Node getLoadIndicator(String message) {
		
		// Builds a spinner centred across the full width, with the progress label below it; as a
		// side effect it stores that label in progressLabel.
		VBox container = new VBox();
		
		StackPane centeredBox = new StackPane();
		centeredBox.setPrefWidth(width);
		
		ProgressIndicator loader = new ProgressIndicator();
		centeredBox.getChildren().add(loader);
		
		container.getChildren().add(centeredBox);
		VBox.setMargin(centeredBox, new Insets(40, 0, 0 ,0));
		
		progressLabel = new Label(message);
		progressLabel.setStyle("-fx-text-fill: #ffffff");
		progressLabel.setAlignment(Pos.CENTER_LEFT);
		// The label width of width minus 40 matches the 40 px left margin set below, so the label
		// ends at the window's right edge.
		progressLabel.setPrefWidth(width - 40);
		container.getChildren().add(progressLabel);
		VBox.setMargin(progressLabel, new Insets(10, 0, 0 ,40));
		
		return container;
	}
	
	/**
	 * Start Data Analysis and than show summary
	 */
	private void analyseData() {
				
		// Images are scanned before values; a cancel makes either scan return early, but the
		// summary is still posted afterwards.
		analyseImages();
		analyseValues();
		
		// The summary replaces nodes in the scene, so it is built on the JavaFX application
		// thread.
		Platform.runLater(() -> showSummary());		
	}
	
	/**
	 * Show the Summary Screen with data, values and actions
	 */
	private void showSummary() {
		
		// Each call builds the whole center content from the current list sizes; the delete
		// actions call it again so counts and button states show what remains.
		VBox container = new VBox();
		
		addLabel(container, Messages.getString("CleanData.how_to_use_explanation"));
		
		/*
		 *  Orphaned Images
		 */
		orphanedImagesDescLabel = addResult(
			container, 
			Messages.getString("CleanData.category_orphaned_icons"), 
			Messages.getString("CleanData.label_orphaned_icons_count", "" + orphanedImages.size()), 
			() -> {
				
				// Declining the confirmation returns before any file or value is touched.
				if (!MessageUtil.showYesNoMessage(Messages.getString("General_msg_question_title"))) { 
					return;
				}			
					
				// Walks with an explicit iterator so a name can be removed during the loop; only
				// names whose file was actually deleted are removed.
				Iterator<String> it = orphanedImages.iterator();
				while (it.hasNext()) {
					
					String filename = it.next();
					
					// Names are stored without a path, so the full path is rebuilt as the icons
					// directory, a separator and the name.
					File fullPath = new File(Api.getIconsDir() + File.separator + filename);
					if (fullPath.exists()) {
						// A failed delete is logged and its name stays in the list, so it is
						// counted again in the rebuilt summary.
						if (!fullPath.delete()) {
							Logger.get().logError("System", "Could not delete file " + filename);
						} else {
							it.remove();
						}
					}
					
					// Queues a count-label refresh after every file, giving a running count of
					// what is left.
					Platform.runLater(() -> orphanedImagesDescLabel.setText(Messages.getString("CleanData.label_orphaned_icons_count", "" + orphanedImages.size())));	
				}	
				
				// Rebuilding leaves the delete button enabled only if some names, such as failed
				// deletes, are still listed.
				showSummary();
				return;
			},
			orphanedImages.size() > 0
			);
		
		/*
		 *  Orphaned Values
		 */
		orphanedValuesDescLabel = addResult(
			container, 
			Messages.getString("CleanData.category_orphaned_values"), 
			Messages.getString("CleanData.label_orphaned_values_count", "" + orphanedValues.size()), 
			() -> {

				if (!MessageUtil.showYesNoMessage(Messages.getString("General_msg_question_title"))) { 
					return;
				}
				
				// Removes each orphaned value from ValueManager by its id.
				for (String id : orphanedValueIds) {
					ValueManager.get().removeStateById(id);
				}
				
				// Both lists are cleared unconditionally after the removal loop, so the summary
				// afterwards reports zero values.
				orphanedValueIds.clear();
				orphanedValues.clear();
				
				Platform.runLater(() -> orphanedValuesDescLabel.setText(Messages.getString("CleanData.label_orphaned_values_count", "" + orphanedValues.size())));
				
				showSummary();
				return;
			},
			orphanedValues.size() > 0
			);
		
		// Swaps the spinner for the summary; from here progressLabel is no longer shown.
		root.setCenter(container);
		// Only the caption changes; the handler still sets isCanceled and closes the window.
		btnCancel.setText(Messages.getString("General.close"));
	}
	
	
	
	
	
	/**
	 * Add Result
	 * 
	 * @param container
	 * @param title
	 * @param desc
	 * @param runnable
	 * @param hasFoundElements
	 */
	private Label addResult(VBox container, String title, String desc, Runnable runnable, boolean hasFoundElements) {
		
		// Builds one result row, a delete button on the left and title plus description on the
		// right, appends it to container, and returns the description label so the caller can
		// update its count text.
		HBox resultContainer = new HBox();
		
		VBox.setMargin(resultContainer, new Insets(DEFAULT_MARGIN + 10, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
		Button btn = new Button(Messages.getString("CleanData.button_delete_all"));
		btn.getStyleClass().add("SettingsButtonRed");
		HBox.setMargin(btn, new Insets(2, 0, 0, 0));
		
		// The caption changes before the runnable runs; the runnable normally calls showSummary,
		// which replaces this row and its button.
		btn.setOnAction((event) -> {
			btn.setText(Messages.getString("CleanData.button_state_deleting"));
			runnable.run();
		});
		
		resultContainer.getChildren().add(btn);
		
		if (!hasFoundElements) {
			btn.setDisable(true);
		}
		
		VBox infoContainer = new VBox();
		HBox.setMargin(infoContainer, new Insets(0, 0,0, DEFAULT_MARGIN));
		Label lblTitle = new Label(title);
		lblTitle.setStyle("-fx-text-fill: #ffffff; -fx-font-size: 16px;");
		infoContainer.getChildren().add(lblTitle);
		
		Label lblDesc = new Label(desc);
		lblDesc.setStyle("-fx-text-fill: #ffffff;");
		infoContainer.getChildren().add(lblDesc);
		
		resultContainer.getChildren().add(infoContainer);
		
		container.getChildren().add(resultContainer);
		
		return lblDesc;
	}
	
	/**
	 * Bottom box with the Cancel / Close button
	 * 
	 * @return
	 */
	private HBox getActions() {
		
		// The close button takes 35 percent of the window width, 210 px at the default 600.
		final int BUTTON_WIDTH = (int) (width * 0.35);
		
		HBox container = new HBox();
		
		/*
		 * Set Exact Width
		 */
		JavaFXUtils.setNodeExactWidth(container, width);
		
		// A spacer that takes all spare width pushes the button to the right edge.
		Region rgn = new Region();
		container.getChildren().add(rgn);
		HBox.setHgrow(rgn, Priority.ALWAYS);
		
		/*
		 * Cancel Button
		 */
		btnCancel = new Button(Messages.getString("General_cancel"));
		btnCancel.setStyle("-fx-background-color: #333333;-fx-text-fill: #ffffff;");		
		btnCancel.setOnAction((event) -> {
			// The flag is set before closing so a scan still running sees it on its next iteration
			// and stops.
			isCanceled.set(true);
			close();
		});
		
		container.getChildren().add(btnCancel);
		HBox.setMargin(btnCancel, new Insets(0, 20, 10, 20));
		
		JavaFXUtils.setNodeExactWidth(btnCancel, BUTTON_WIDTH);
		
		return container;
	}
	
	/**
	 * Add Label to Parent Node and returns it
	 * 
	 * @param lblText
	 * @return
	 */
	private Label addLabel(VBox parent, String lblText) {
		
		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-text-fill: #ffffff;");
		lbl.setWrapText(true);
		
		// Fits the wrapped text inside the window: 600 - 20 - 20 = 560 px at the default width.
		JavaFXUtils.setNodeExactWidth(lbl, width - 20 - DEFAULT_MARGIN);
		VBox.setMargin(lbl, new Insets(15, 20, 0, 20));
		
		parent.getChildren().add(lbl);
		return lbl;
	}
	
	/**
	 * Analyse all images in the icons folder
	 */
	private void analyseImages() {

		Logger.get().log("Data Cleaning", "*** ANALYZING Orphaned Images Results");
		
		// The pages folder is handed to PageManager so its raw files can be searched for the file
		// name as text.
		File pagesFolder = new File(Api.getPagesDir());
		
		File iconsFolder = new File(Api.getIconsDir());
		
		// total counts every entry, directories and non-image files included, so with 10 entries
		// of which 4 are images the progress can read 7/10 while only images are reported.
		int total = iconsFolder.listFiles().length;
		int count = 0;
		
		for (final File file : iconsFolder.listFiles()) {
			
			count++;
			
			if (!file.isDirectory()) {
				
				// Cancellation is checked only for non-directory entries.
				if (isCanceled.get()) {
					return;
				}
				
				String filename = file.getName();
				
				// The extension test is case-insensitive, so "Logo.PNG" counts as an image while
				// "logo.bmp" is ignored.
				if (filename.toLowerCase().endsWith(".png") || 
					filename.toLowerCase().endsWith(".gif") ||
					filename.toLowerCase().endsWith(".jpg") ||
					filename.toLowerCase().endsWith(".jpeg")) {
					
					updateProgress(count, total, filename);
					
					// An image counts as orphaned only if all four checks find no use: page
					// references, template references, and raw-text matches in the pages folder
					// and in template data.
					if (!PageManager.get().isImageInUse(filename, " ?-TP3#frTdiufh94*&^d1")
						&& !TemplateManager.get().isImageInUse(filename)
						&& !PageManager.get().hasReferenceInRawData(pagesFolder, filename)
						&& !TemplateManager.get().hasReferenceInRawData(filename)) {
						
						orphanedImages.add(filename);
						Logger.get().log("Data Cleaning", "Orphaned image: " + filename);
					}
				}
			}
		}		
	}
	
	/**
	 * Analyse all Values
	 */
	private void analyseValues() {

		Logger.get().log("Data Cleaning", "*** ANALYZING Orphaned Values Results");
		
		File pagesFolder = new File(Api.getPagesDir());
		
		// The progress total comes from getStateCount, while the loop walks getValuesFlatlist.
		int total = ValueManager.get().getStateCount();
		int count = 0;
		
		for (final Value value : ValueManager.get().getValuesFlatlist()) {
			
			count++;
			
			// Cancellation is checked before each value, so a cancel stops the scan after the
			// current value.
			if (isCanceled.get()) {
				return;
			}
			
			updateProgress(count, total, value.getPrettyName());
			
			// Any single reference keeps the value: a direct use by a page, template or global
			// event, or its code appearing in their raw data.
			if (PageManager.get().isValueInUse(value)
					|| TemplateManager.get().isValueInUse(value)
					|| GlobalEventManager.get().isValueInUse(value)
					|| PageManager.get().hasReferenceInRawData(pagesFolder, value.getCode())
					|| TemplateManager.get().hasReferenceInRawData(value.getCode())
					|| GlobalEventManager.get().hasReferenceInRawData(value.getCode())
			) {	
				// Value is still referenced
			} else {				
				// The value and its id are added in the same step, keeping both lists the same
				// length.
				orphanedValues.add(value);
				orphanedValueIds.add(value.getId());
				Logger.get().log("Data Cleaning", "Orphaned Value: " + value.getPrettyName());
			}
		}		
	}
	
	/**
	 * Posts the progress text to the JavaFX thread; the third argument is shown as the current
	 * item and is a value's pretty name during the value scan.
	 */
	private void updateProgress(int current, int total, String imagename) {
		Platform.runLater(() -> {
			String result = Messages.getString("CleanData.processing_update_message", "" + current, "" + total, imagename); 
			progressLabel.setText(result);
		});
	}
}
