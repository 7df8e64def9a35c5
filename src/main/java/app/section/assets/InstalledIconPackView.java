/*
 * Shows one installed icon pack as a dark card with its name and author, a round badge holding the
 * icon count, a strip of up to four preview images read from the pack's folder, and Show and
 * Delete buttons. The constructor builds the whole node tree at once from the IconPackInfo. Button
 * clicks go back to the caller through OnActionListener: Show passes the pack to onOpen, and a
 * confirmed delete removes the pack folder from disk and then calls onDelete. The card is given a
 * fixed width of 690 so that cards stacked in a parent VBox line up.
 */
package app.section.assets;

import app.core.alert.MessageUtil;
import app.core.logging.Logger;
import app.core.objects.IconPackInfo;
import app.frames.Messages;
import app.utils.JavaFXUtils;

import java.io.IOException;
import java.util.Arrays;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FileUtils;

public class InstalledIconPackView extends StackPane {

	// control size
	private final int SIZE_W_IMAGE = 200;
	private final int SIZE_W_DESC = 300;
	private final int SIZE_W_TOOLS = 150;
	private final int SIZE_PADDING = 10;
	private final int SIZE_MARGIN = 10;
	
	/**
	 * Set once by the constructor. The button handlers read it later, when they run.
	 */
	private OnActionListener listener = null;
	
	public InstalledIconPackView(IconPackInfo iconpack, OnActionListener listener) {
		this.listener = listener;
		
		// The margin is stored on this node and only takes effect when the parent is a VBox.
		VBox.setMargin(this, new Insets(SIZE_MARGIN,SIZE_MARGIN,SIZE_MARGIN,SIZE_MARGIN));

		var container = new VBox();
		container.setStyle("-fx-background-color: #444444;-fx-padding: "+SIZE_PADDING+"px "+SIZE_PADDING+"px "+SIZE_PADDING+"px "+SIZE_PADDING+"px;");
		
		var titleContainer = new HBox();
		container.getChildren().add(titleContainer);

		var dataContainer = new VBox();
		var title = new Label(iconpack.name);
		title.setStyle("-fx-text-fill: white;-fx-font-size: 18px;");
		VBox.setMargin(title, new Insets(0,0,0,SIZE_PADDING));
		// Swaps the "&amp;" entity in the stored author text for a plain "&" before it is shown.
		var author = new Label("by "+iconpack.author.replace("&amp;", "&"));
		author.setStyle("-fx-text-fill: white;-fx-font-size: 10px;");
		VBox.setMargin(author, new Insets(0,0,0,SIZE_PADDING));
		dataContainer.getChildren().addAll(title,author);
		titleContainer.getChildren().add(dataContainer);
		
		var infoContainer = new HBox();
		container.getChildren().add(infoContainer);
		
		var amountBg = new StackPane();
		infoContainer.getChildren().add(amountBg);
		HBox.setMargin(amountBg, new Insets(10,0,0,10));
		amountBg.setStyle("-fx-pref-width:100px; -fx-pref-height:100px;-fx-background-radius: 50px;-fx-background-color: "+"#333333"+";");
		
		var count = iconpack.getIconCount();
		var lblCount = new Label(""+count);
		lblCount.setStyle("-fx-text-fill: white;-fx-font-size: 32px;");
		// Both labels sit at the center of the same StackPane. The 20px bottom padding lifts the
		// number and the 30px top padding lowers "icons", so they read as two lines instead of
		// overlapping.
		lblCount.setPadding(new Insets(0,0,20,0));
		var lblIcons = new Label("icons");
		lblIcons.setStyle("-fx-text-fill: white;-fx-font-size: 12px;");
		lblIcons.setPadding(new Insets(30,0,0,0));
		amountBg.getChildren().addAll(lblCount, lblIcons);
		
		var iconContainer = new HBox();
		infoContainer.getChildren().add(iconContainer);
		iconContainer.setStyle("-fx-pref-width:400px; "
								+"-fx-pref-height:100px;"
								+"-fx-background-color: "+iconpack.bgcolor+";"
								+"-fx-background-radius: 10px;");
		HBox.setMargin(iconContainer, new Insets(0,0,0,20));
		
		try {
			// load the files
			var iconfiles = iconpack.getFile().getParentFile().listFiles();
			// Sorting by path makes the preview choice repeatable: the first four files by name
			// are always the ones shown.
			Arrays.sort(iconfiles);
			if(iconfiles != null && iconfiles.length > 0) {
				int iconCount = iconfiles.length;
				int index = 0;
				for(var iconFile : iconfiles) {
					// info.txt is skipped before the counter is increased, so it never uses up one
					// of the preview slots.
					if(iconFile.getAbsolutePath().contains("info.txt")) {
						continue;
					}
					
					var iconHolder = new StackPane();

					// The image is decoded at most 64x64 with its aspect ratio kept and is loaded
					// in the background, so the card appears before the images finish. The
					// ImageView then scales it to fit 80x80.
					Image image = new Image(iconFile.toURI().toString(), 64, 64, true, true, true);
					var icon = new ImageView();
					icon.setImage(image);
					icon.setFitWidth(80);
					icon.setFitHeight(80);
					iconHolder.getChildren().add(icon);
					iconContainer.getChildren().add(iconHolder);
					HBox.setMargin(iconHolder, new Insets(10,10,10,10));

					// show at most four preview icons
					if(++index > 3) {
						break;
					}
				}
			}
		}catch(Exception e) {
		}
		
		var actionContainer = new VBox();
		HBox.setMargin(actionContainer, new Insets(0,0,0,20));
		infoContainer.getChildren().add(actionContainer);
		
		var openButton = new Button(Messages.getString("General.show"));
		openButton.setStyle("-fx-pref-height: 30px;"
				+ "-fx-background-color: #4682b4;"
				+ "-fx-background-radius: 10;"
				+ "-fx-cursor: hand;"
				+ "-fx-text-fill: #ffffff;");
		openButton.setOnAction(event -> {
			listener.onOpen(iconpack);
		});
		JavaFXUtils.setNodeExactWidth(openButton, 120);
		actionContainer.getChildren().add(openButton);
		
		var deleteButton = new Button(Messages.getString("ActionsMenu_delete_action"));
		VBox.setMargin(deleteButton, new Insets(10,0,0,0));
		deleteButton.setStyle("-fx-pref-height: 30px;"
				+ "-fx-background-color: #bb2222;"
				+ "-fx-background-radius: 10;"
				+ "-fx-cursor: hand;"
				+ "-fx-text-fill: #ffffff;");
		// The folder is deleted only after the user answers yes. onDelete is called only when the
		// deletion succeeds, so the owner can rebuild its list.
		deleteButton.setOnAction(event -> {
			if(MessageUtil.showYesNoMessage(Messages.getString("SelectIconFromIconPackStage.are_you_sure_to_delete_icon_pack"))) {
				try {
					FileUtils.deleteDirectory(iconpack.getFile().getParentFile());
					if(listener != null) {
						listener.onDelete();
					}
				} catch (IOException e) {
					Logger.get().logError("Icon Pack", "Cannot remove the icon pack from "+iconpack.getFile().getParentFile().getAbsolutePath());
				}
			}
		});
		JavaFXUtils.setNodeExactWidth(deleteButton, 120);
		actionContainer.getChildren().add(deleteButton);
			
		JavaFXUtils.setNodeExactWidth(container, 690);
		getChildren().add(container);
	}

	/**
	 * Opens a download stage for the given asset file url.
	 * @param fileUrl
	 * @param name
	 * @param size
	 * @param id
	 */
	protected void downloadAndInstallAsset(String fileUrl, String name, long size, String id) {
		DownloadAssetStage stage = new DownloadAssetStage(fileUrl, name, size, id);
		stage.show();
	}
	
	/**
	 * Removes the card's contents so the node tree built in the constructor can be released.
	 */
	public void cleanup() {
		getChildren().clear();
	}
	
	public interface OnActionListener {
		
		void onOpen(IconPackInfo info);
		
		void onDelete();
	}
}
