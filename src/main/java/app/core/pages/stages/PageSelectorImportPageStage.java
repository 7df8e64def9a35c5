/*
 * Scans a page-import zip archive and lets the user pick which parts to import before the import
 * itself runs through ApiUtils.importPageV2. The constructor shows a loading indicator and
 * schedules processImportFile. That method walks every zip entry and records counts and flags in
 * the found fields. Then, on the FX thread, it either imports at once when nothing optional was
 * found, or calls showSummary to build one switch per category. The import button stays disabled
 * until showSummary runs. continueImportProcess reads the switches, shows a second loader, runs
 * the import and reports the summary to the listener before closing.
 */
package app.core.pages.stages;

import app.core.api.ApiUtils;
import app.core.logging.Logger;
import app.core.objects.ImportPageSummary;
import app.core.views.Switch;
import app.frames.Messages;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageSelectorImportPageStage extends Stage {

	/**
	 * Margin in pixels for summary rows, labels and action buttons; the button layout in
	 * getActions subtracts it twice from the offset.
	 */
	private final int DEFAULT_MARGIN = 20;
	private int width = 300;
	private int height = 300;
	/**
	 * The same archive is scanned here and then passed whole to ApiUtils.importPageV2 for the
	 * actual import.
	 */
	private File importFile;
	
	/**
	 * May be null, and every callback site checks it; closing on focus loss calls neither
	 * callback.
	 */
	private OnImportRequestResult listener;
	
	/**
	 * Its top slot is swapped between the scanning loader, the summary and the importing loader,
	 * while the bottom always holds the action buttons.
	 */
	private BorderPane root;
	
	// Actions
	private Switch valuesSwitch, flowsSwitch;
	/**
	 * All five switches, including valuesSwitch and flowsSwitch above, stay null when showSummary
	 * is skipped; continueImportProcess treats a null switch as not selected.
	 */
	private Switch externalImagesSwitch, externalAudioSwitch, externalTextSwitch;
	
	/**
	 * Created disabled in getActions and enabled only at the end of showSummary, so it can't be
	 * pressed while the scan runs.
	 */
	private Button btnCreate;
	
	private volatile boolean cancelled = false;
	
	// Scanned infos
	private String foundPageName = "";
	/**
	 * Filled by processImportFile and read by showSummary and by the branch that decides whether
	 * to show it; foundPageName stays empty if no entry name contains .tml.
	 */
	private int foundValues = 0;
	private int foundFlows = 0;
	private boolean foundExternalImages = false;
	private boolean foundExternalAudio = false;
	private boolean foundExternalTextfiles = false;
	
	public PageSelectorImportPageStage(int width, int height, File importFile, OnImportRequestResult listener) {
		this.width = width;
		this.height = height;
		
		this.listener = listener;
		this.importFile = importFile;
		
		initStyle(StageStyle.UNDECORATED);
		
		// Main container
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		
		// Root
		root = new BorderPane();
		
		// The scanning loader is shown first; processImportFile later replaces it with the summary
		// or, via continueImportProcess, with the importing loader.
		root.setTop(getLoadIndicator(Messages.getString("PageSelector.import_processing"))); //$NON-NLS-1$
		root.setBottom(getActions());
		
		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, width, height);
		scene.setFill(Color.valueOf("#1e1e1e")); //$NON-NLS-1$
		setScene(scene);
		
		// The listener's first Boolean is the old focus value, so close runs when focus goes from
		// true to false; this auto-close is not registered on macOS.
		if (!OSUtils.isMacOs()) {			
			focusedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
					if (wasFocused) {
						close();
					}
				}
			});
		}
		
		// The scan is scheduled through Tools.runDelayed instead of being run here, so the
		// constructor returns with the loader in place before the archive is read.
		Tools.runDelayed(100, () -> { processImportFile(); });
	}
	
	/**
	 * Builds a spinner centred across the stage width with the message below it; used for both the
	 * scanning and the importing phase.
	 */
	private Node getLoadIndicator(String message) {
		VBox container = new VBox();
		
		
		StackPane centeredBox = new StackPane();
		centeredBox.setPrefWidth(width);

		ProgressIndicator loader = new ProgressIndicator();
		centeredBox.getChildren().add(loader);
		
		
		container.getChildren().add(centeredBox);
		VBox.setMargin(centeredBox, new Insets(40, 0, 0, 0));
		

		Label lbl = new Label(message);
		lbl.setStyle("-fx-text-fill: #ffffff"); //$NON-NLS-1$
		lbl.setAlignment(Pos.CENTER);
		lbl.setPrefWidth(width);
		container.getChildren().add(lbl);
		VBox.setMargin(lbl, new Insets(10, 0, 0, 0));
		
		return container;
	}
	
	/**
	 * Reads every entry name, but reads the contents only of entries whose name contains
	 * states.json or flows.json; these are parsed as JSON and counted by the length of their
	 * states or flows array. Matching uses contains and a fixed else-if order, so each entry
	 * counts toward at most one category.
	 */
	private void processImportFile() {
		// Shared by both JSON reads; each entry is copied in 1024-byte chunks until read stops
		// returning data at that entry's end.
		byte[] buffer = new byte[1024];

		try(FileInputStream fis = new FileInputStream(importFile);
			ZipInputStream zis = new ZipInputStream(fis)){
			ZipEntry ze = zis.getNextEntry();

			while(ze!=null) {
				String fileName = ze.getName();
				
				// On macOS, backslashes in entry names become the platform separator before any
				// matching, and the page-name branch relies on this when it splits on
				// File.separator.
				if (OSUtils.isMacOs()) {
					fileName = fileName.replace("\\", File.separator);
				}
				
				
				

				// -- states.json
				if (fileName.contains("states.json")) { //$NON-NLS-1$
					
					ByteArrayOutputStream out = new ByteArrayOutputStream();
				    int len;
				    while ((len = zis.read(buffer)) > 0) {
				        out.write(buffer, 0, len);
				    }
				    
					String content = out.toString("UTF-8"); //$NON-NLS-1$
					if (content != null) {
						JSONObject newStates = new JSONObject(content);
						JSONArray states = newStates.getJSONArray("states"); //$NON-NLS-1$
						// Only the array length is kept; a missing states key makes org.json
						// throw, and the generic Exception handler below logs it.
						foundValues = states.length();
						
					} 
					
					
					
				// -- flows.json
				} else if (fileName.contains("flows.json")) { //$NON-NLS-1$
					
					ByteArrayOutputStream out2 = new ByteArrayOutputStream();
				    int len;
				    while ((len = zis.read(buffer)) > 0) {
				        out2.write(buffer, 0, len);
				    }
				    
					String content = out2.toString("UTF-8"); //$NON-NLS-1$
					if (content != null) {
						JSONObject newFlows = new JSONObject(content);
						JSONArray flows = newFlows.getJSONArray("flows"); //$NON-NLS-1$
						foundFlows = flows.length();
						
					}
				
				// -- external_images
				} else if (ze.getName().contains("misc\\") && ( //$NON-NLS-1$
						fileName.toLowerCase().contains(".png") || fileName.toLowerCase().contains(".jpg") || fileName.toLowerCase().contains(".gif") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						)){
					
					foundExternalImages = true;
					
				// -- external_audio
				} else if (ze.getName().contains("misc\\") && ( //$NON-NLS-1$
						fileName.toLowerCase().contains(".mp3") || fileName.toLowerCase().contains(".wav") //$NON-NLS-1$ //$NON-NLS-2$
						)){
					
					foundExternalAudio = true;
					
				// -- external_textfiles
				} else if (ze.getName().contains("misc\\") && ( //$NON-NLS-1$
						fileName.toLowerCase().contains(".txt") || fileName.toLowerCase().contains(".rtf") //$NON-NLS-1$ //$NON-NLS-2$
						)){
					
					foundExternalTextfiles = true;
					
				// -- page-name
				} else if (fileName.toLowerCase().contains(".tml")) { //$NON-NLS-1$
					if (fileName.lastIndexOf(File.separator) > -1) {
						foundPageName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
					} else {
						foundPageName = fileName;
					}
					foundPageName = foundPageName.replace(".tml", ""); //$NON-NLS-1$ //$NON-NLS-2$
					
				}
					
				zis.closeEntry();
				ze = zis.getNextEntry();
				// Each entry adds a 10 ms pause, so an archive with 200 entries spends at least
				// two seconds here.
				Thread.sleep(10);
				
			}

			zis.closeEntry();
			zis.close();
			fis.close();

		}catch(IOException ex) {
			Logger.get().logError("Pages", "Failed to import the page (1): " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (InterruptedException e) {
			
		} catch (Exception e) {
			Logger.get().logError("Pages", "Failed to import the page (2): " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			
		} finally {
			buffer = new byte[0];
		}
		
		// Show options
		Platform.runLater(() -> { 
			if (cancelled) {
				return;
			}
			// When nothing optional was found, the summary is skipped and the import starts at
			// once with every switch still null, so every option is passed as false. A scan
			// stopped by an error still reaches this branch with whatever counts it had reached.
			if (foundValues == 0 && foundFlows == 0 && 
					!foundExternalAudio && !foundExternalImages && !foundExternalTextfiles) {
				continueImportProcess();
				
			} else {
				showSummary();
			}
		});
	}

	/**
	 * Replaces the loader with an explanation, the page name and one switch per category. Each
	 * switch is disabled when its category is absent and turned on when present, so everything
	 * found is imported by default.
	 */
	private void showSummary() {
		VBox container = new VBox();
		addLabel(container, Messages.getString("Import.how_to_use_import_explanation"));
		
		addSummaryTextEntry(container, Messages.getString("General.page"), foundPageName);
		
		// Values
		valuesSwitch = addSummaryEntry(container, Messages.getString("MainStage.title_global_states"), foundValues + "");
		if (foundValues == 0) {
			valuesSwitch.setDisable(true);
		} else {
			valuesSwitch.setState(true);
		}
		
		// Flows
		flowsSwitch = addSummaryEntry(container, Messages.getString("MainStage.title_flow_templates"), foundFlows + "");
		if (foundFlows == 0) {
			flowsSwitch.setDisable(true);
		} else {
			flowsSwitch.setState(true);
		}
		
		// External images
		externalImagesSwitch = addSummaryEntry(container, Messages.getString("Import.external_images"), "");
		if (!foundExternalImages) {
			externalImagesSwitch.setDisable(true);
		} else {
			externalImagesSwitch.setState(true);
		}
		
		// External audio
		externalAudioSwitch = addSummaryEntry(container, Messages.getString("Import.external_audio"), "");
		if (!foundExternalAudio) {
			externalAudioSwitch.setDisable(true);
		} else {
			externalAudioSwitch.setState(true);
		}
		
		// Externals texts
		externalTextSwitch = addSummaryEntry(container, Messages.getString("Import.external_text_files"), "");
		if (!foundExternalTextfiles) {
			externalTextSwitch.setDisable(true);
		} else {
			externalTextSwitch.setState(true);
		}
		
		
		root.setTop(container);
		btnCreate.setDisable(false);
	}
	
	
	/**
	 * Adds a row of switch, description and right-aligned value, and returns the switch so its
	 * state can be read at import time; the switch callback does nothing, because the state is
	 * only read then.
	 */
	private Switch addSummaryEntry(VBox parent, String description, String value) {
		HBox container = new HBox();
		VBox.setMargin(container, new Insets(DEFAULT_MARGIN, 0, 0, DEFAULT_MARGIN));
		
		
		// Switch button
		Switch sw = new Switch((newValue) -> {});
		container.getChildren().add(sw);
		JavaFXUtils.setNodeExactWidth(sw, 35);
		
		
		Label desc = new Label(description);
		desc.setStyle("-fx-text-fill: #ffffff"); //$NON-NLS-1$
		container.getChildren().add(desc);
		HBox.setMargin(desc, new Insets(3, 0, 0, DEFAULT_MARGIN));
		
		// Example: with width 300 the description gets 300 - 105 - 20 - 20 - 20 = 135 pixels
		// beside the 35-pixel switch and the 70-pixel value.
		JavaFXUtils.setNodeExactWidth(desc, width - 105 - 20 - 20 - 20);
		
		Label val = new Label(value);
		val.setAlignment(Pos.CENTER_RIGHT);
		val.setStyle("-fx-text-fill: #ffffff"); //$NON-NLS-1$
		container.getChildren().add(val);
		JavaFXUtils.setNodeExactWidth(val, 70);
		HBox.setMargin(val, new Insets(3, 10, 0, 0));
		
		
		parent.getChildren().add(container);
		
		return sw;
	}
	
	/**
	 * Same row layout without a switch, used for read-only values such as the page name.
	 */
	private void addSummaryTextEntry(VBox parent, String description, String value) {
		BorderPane container = new BorderPane();
		VBox.setMargin(container, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
		
		
		Label desc = new Label(description);
		desc.setStyle("-fx-text-fill: #ffffff"); //$NON-NLS-1$
		container.setLeft(desc);
		BorderPane.setMargin(desc, new Insets(3, 0, 0, 0));
		
		
		Label val = new Label(value);
		val.setAlignment(Pos.CENTER_RIGHT);
		val.setStyle("-fx-text-fill: #ffffff"); //$NON-NLS-1$
		container.setRight(val);
		BorderPane.setMargin(val, new Insets(3, 0, 0, 0));
		
		
		parent.getChildren().add(container);
	}
	
	
	private HBox getActions() {
		// Example: width 300 gives 105-pixel buttons and an offset of 90 - 40 = 50, so 50 + 105 +
		// 20 + 105 + 20 fills the 300 pixels exactly.
		final int BUTTON_WIDTH = (int)(width * 0.35);
		final int OFFSET = (int)(width * 0.3) - DEFAULT_MARGIN - DEFAULT_MARGIN;
		HBox container = new HBox();
		JavaFXUtils.setNodeExactWidth(container, width);
		
		// Cancel button
		Button btnCancel = new Button(Messages.getString("General_cancel")); //$NON-NLS-1$
		btnCancel.setStyle("-fx-background-color: #333333;-fx-text-fill: #ffffff;"); //$NON-NLS-1$
		btnCancel.setOnAction(event -> {
			cancelled = true;
			
			if (listener != null) {
				listener.onCancel();
			}
			
			close();
		});
		container.getChildren().add(btnCancel);
		JavaFXUtils.setNodeExactWidth(btnCancel, BUTTON_WIDTH);
		HBox.setMargin(btnCancel, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, OFFSET));
		
		// Import button
		btnCreate = new Button(Messages.getString("MainFrame.MenuItem_import_page")); //$NON-NLS-1$
		btnCreate.setStyle("-fx-background-color: #708090;-fx-text-fill: #ffffff;"); //$NON-NLS-1$
		// The printouts read every switch directly; every switch exists by then, because only
		// showSummary enables this button.
		btnCreate.setOnAction(event -> {
			System.out.println("***Saving***"); //$NON-NLS-1$
			System.out.println("Export Values: " +  (valuesSwitch.getState() ? "Yes" : "No")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			System.out.println("Export Flows: " +  (flowsSwitch.getState() ? "Yes" : "No")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			System.out.println("Export External images: " +  (externalImagesSwitch.getState() ? "Yes" : "No")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			System.out.println("Export External audio: " +  (externalAudioSwitch.getState() ? "Yes" : "No")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			System.out.println("Export External texts: " +  (externalTextSwitch.getState() ? "Yes" : "No")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			
			continueImportProcess();
		});
		btnCreate.setDisable(true);
		container.getChildren().add(btnCreate);
		JavaFXUtils.setNodeExactWidth(btnCreate, BUTTON_WIDTH);
		HBox.setMargin(btnCreate, new Insets(DEFAULT_MARGIN, DEFAULT_MARGIN, 10, 0));
		
		
		return container;
	}
	
	/**
	 * Captures all switch states before the top area is replaced. It then schedules the import
	 * and, on the FX thread, hands the summary to the listener and closes the stage.
	 */
	private void continueImportProcess() {
		boolean exportValues = valuesSwitch == null ? false : valuesSwitch.getState();
		boolean exportFlows = flowsSwitch == null ? false : flowsSwitch.getState();
		boolean exportExternalImages = externalImagesSwitch == null ? false : externalImagesSwitch.getState();
		boolean exportExternalAudio = externalAudioSwitch == null ? false : externalAudioSwitch.getState();
		boolean exportExternalText = externalTextSwitch == null ? false : externalTextSwitch.getState();
		
		root.setTop(getLoadIndicator(Messages.getString("PageSelector.importing_selected_data")));
		root.getBottom().setDisable(true);
		
		Tools.runDelayed(100, () -> {
			// Import
			ImportPageSummary summary = ApiUtils.importPageV2(importFile, 
					exportValues, exportFlows, exportExternalImages, exportExternalAudio, exportExternalText);
			
			Platform.runLater(() -> {
				if (listener != null) {
					listener.OnImportSucces(summary);
				}
				
				// Finished
				close();
			});
		});
		
	
	}
	
	/**
	 * Wrapping label spanning the stage width minus both margins, used for the explanation above
	 * the summary.
	 */
	private Label addLabel(VBox parent, String lblText) {
		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-text-fill: #ffffff;"); //$NON-NLS-1$
		lbl.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(lbl, width - DEFAULT_MARGIN - DEFAULT_MARGIN);
		VBox.setMargin(lbl, new Insets(DEFAULT_MARGIN - 5, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));
		parent.getChildren().add(lbl);
		return lbl;
	}
	
	
	/**
	 * OnImportSucces fires after the import finishes and onCancel fires from the cancel button;
	 * closing on focus loss fires neither.
	 */
	public interface OnImportRequestResult {
		void OnImportSucces(ImportPageSummary summary);
		void onCancel();
	}
}
