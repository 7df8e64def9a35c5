/*
 * Builds one card for a marketplace asset, with a preview image on the left, name, author and
 * description in the middle, and action buttons with the download count on the right. The preview
 * comes from the local cache when it is there; otherwise it streams from the server while a
 * background thread saves a copy to the cache for later cards. getCacheFile decides where that
 * copy lives and rejects names that resolve outside the cache folder. The main button either
 * installs the asset after confirmation or, for asset type 3, opens a details page. cleanup
 * releases the image and children when the card is discarded.
 */
package app.section.assets;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.logging.Logger;
import app.frames.Messages;
import app.utils.ImagePool;
import app.utils.ImageUtils;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

public class AssetItemView extends StackPane {
	
	/**
	 * Pixel sizes shared by layout and inline CSS: image, description and tool column widths, card
	 * padding, outer margin and corner radius.
	 */
	private final int SIZE_W_IMAGE = 200;
	private final int SIZE_W_DESC = 300;
	private final int SIZE_W_TOOLS = 150;
	private final int SIZE_PADDING = 16;
	private final int SIZE_MARGIN = 10;
	private final int SIZE_RADIUS = 10;
	
	private ImageView promoImage = null;

	public AssetItemView(AssetModel asset) {
		HBox container = new HBox();
		// Takes effect when this card is placed inside a VBox, spacing the cards apart.
		VBox.setMargin(this, new Insets(SIZE_MARGIN, SIZE_MARGIN, SIZE_MARGIN, SIZE_MARGIN));
		container.setStyle("-fx-background-color: #444444;-fx-padding: " + SIZE_PADDING + "px "
				+ SIZE_PADDING + "px "+SIZE_PADDING+"px "+SIZE_PADDING+
				"px;-fx-background-radius: " + SIZE_RADIUS + "px;");

		// Prepare image frame
		promoImage = new ImageView();
		promoImage.setFitWidth(SIZE_W_IMAGE);
		promoImage.setCache(false);
		promoImage.setStyle("-fx-background-radius: " + SIZE_RADIUS + "px;");

		boolean isPromoLoaded = false;

		// Screenshot...
		if (asset.getPromoImageUrl() != null && !asset.getPromoImageUrl().isBlank()) {
			// Null when the promo file name resolves outside the cache folder; such an image is
			// still shown from the server but never written to disk.
			File cacheFile = getCacheFile(asset.getPromoImageFile());
			if (cacheFile != null && cacheFile.exists()) { // File already cached
				// Loaded scaled to SIZE_W_IMAGE wide with height following the aspect ratio,
				// smoothed and in the background so the UI thread does not wait for decoding.
				Image image = new Image(cacheFile.toURI().toString(), SIZE_W_IMAGE, 0, true, true, true);
				promoImage.setImage(image);
				isPromoLoaded = true;
			} else {
				// File not yet cached... WebP images are skipped
				if (!asset.getPromoImageFile().contains(".webp")) {
					String path = MainJavaFXApp.touchPortalUrl + "/showImage.php?path=" + asset.getPromoImageFile();
					Image image = new Image(path, SIZE_W_IMAGE, 0, true, true, true);
					// Load errors are only logged; isPromoLoaded is already true by then, so a
					// failed server image does not switch to the fallback.
					image.errorProperty().addListener((InvalidationListener) event -> Logger.get().logWarning("Asset Gallery",
							"Could not load image -> " + image.getUrl()));
					promoImage.setImage(image);
					isPromoLoaded = true;
					
					// Save the image to local cache folder for faster future access
					if (cacheFile != null) {
					// A second request for the same URL runs on its own thread so the card appears
					// without waiting. It creates the cache folder, reads the image, and writes it
					// in the format named by the file extension with dots removed, so .png becomes
					// png.
					Thread tmpThread = new Thread(() -> {
						try {
							new File(Api.getCacheFolder()).mkdirs();
							URL url = new URL(path);
							URLConnection conn = url.openConnection();
							conn.setRequestProperty("User-Agent",
									"ControlDeck");
							try (InputStream in = conn.getInputStream()) {
								BufferedImage img = ImageIO.read(in);
								ImageIO.write(img,ImageUtils.getExtensionFromFileName(asset.getPromoImageFile()).replace(".", ""), cacheFile);
							}
						} catch (Exception e) {
							// Failures are only logged; the card keeps the image already loading
							// from the server.
							Logger.get().logError("Asset Gallery", "Could not save asset image file: "+e.getMessage());
						}
					});
					tmpThread.start();
					}
				}
			}
		}

		// Fallback... if no promo... use the image
		if (!isPromoLoaded && !(asset.getImageUrl() == null || asset.getImageUrl().isBlank())) {
			Image image = new Image(asset.getImageUrl(), SIZE_W_IMAGE, 0, true, true, true);
			promoImage.setImage(image);
		}
		container.getChildren().add(promoImage);

		// Add text details
		VBox dataContainer = new VBox();

		Label title = new Label(asset.getName());
		title.setStyle("-fx-text-fill: #82abff;" + "-fx-font-size: 18px;" + "-fx-font-family: 'Poppins';");
		VBox.setMargin(title, new Insets(0, 0, 0, 10));

		// HTML-escaped ampersands in the author name are shown as a plain &.
		Label author = new Label("by " + asset.getAuthor().replace("&amp;", "&"));
		author.setStyle("-fx-text-fill: white;" + "-fx-font-size: 11px;" + "-fx-font-family: 'Poppins';");
		VBox.setMargin(author, new Insets(0, 0, 0, 10));

		Label description = new Label(asset.getDescription());
		description.setStyle("-fx-text-fill: white;" + "-fx-font-family: 'Poppins';");
		description.setWrapText(true);
		VBox.setMargin(description, new Insets(SIZE_MARGIN, SIZE_MARGIN, SIZE_MARGIN, SIZE_MARGIN));
		JavaFXUtils.setNodeExactWidth(description, SIZE_W_DESC);

		dataContainer.getChildren().addAll(title, author, description);
		container.getChildren().add(dataContainer);
		
		// Add button to download the file
		VBox detailsContainer = new VBox();
		
		String titleAction = Messages.getString("AssetItemView.label_install");
		// Asset type 3 turns the main button into a details link and adds a support button below
		// it; all other types get an install button.
		if (asset.getAssetType() == 3)
			titleAction = Messages.getString("General.more_info");
		Button downloadButton = new Button(titleAction);
		downloadButton.setStyle("-fx-pref-height: 36px;"
				+ "-fx-background-color: #4682b4;"
				+ "-fx-background-radius: 6;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-family: 'Poppins';"+ "-fx-font-size:14px;");
		downloadButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				if (asset.getAssetType() == 3) {
					//Support case. We want to open a web page and show details of the asset
					String url = MainJavaFXApp.touchPortalUrl+"/assetsdb/assets-details.php?id="+asset.getId()+"&name="+URLEncoder.encode(asset.getName(), StandardCharsets.UTF_8)+"&type=plugin";
					Tools.openWebsite(url);
				}
				else {
					// The download starts only after the user confirms; the size and id are passed
					// on to DownloadAssetStage.
					if (MessageUtil.showYesNoMessage(Messages.getString("AssetItemView.sure_to_download_this_asset")))
						downloadAndInstallAsset(asset.getFileUrl(), asset.getName(), asset.getFileSize(), ""+asset.getId());
				}
			}
			
		});
		JavaFXUtils.setNodeExactWidth(downloadButton, SIZE_W_TOOLS);
		detailsContainer.getChildren().add(downloadButton);
		
		if (asset.getAssetType() == 3) {
			Button supportButton = new Button(Messages.getString("General.get_support"));
			supportButton.setStyle("-fx-pref-height: 36px;"
					+ "-fx-background-color: #4682b4;"
					+ "-fx-background-radius: 6;"
					+ "-fx-text-fill: #ffffff;"
					+ "-fx-font-family: 'Poppins';"+ "-fx-font-size:14px;");
			supportButton.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					//Support case.
					if (asset.getSupportLink() != null 
							&& !asset.getSupportLink().isBlank()) {
						// A support link beginning with # is shown as a message with the trimmed
						// link inserted into the text; any other non-blank link is opened as a
						// website, and a missing link shows a generic message.
						if (asset.getSupportLink().trim().startsWith("#")) {//tag on discord
							MessageUtil.showInfoMessage(Messages.getString("Marketplace.msg_support_on_our_discord_server", asset.getSupportLink().trim()));
						} else {
							//URL
							Tools.openWebsite(asset.getSupportLink());
						}
					} else {
						MessageUtil.showInfoMessage(Messages.getString("Marketplace.msg_unknown_support_on_our_discord_server"));
					}
				}
				
			});
			JavaFXUtils.setNodeExactWidth(supportButton, SIZE_W_TOOLS);
			detailsContainer.getChildren().add(supportButton);
			VBox.setMargin(supportButton, new Insets(10, 0, 0, 0));
		}
		
		Label downloads = new Label("Downloads: "+asset.getDownloads());
		downloads.setStyle("-fx-text-fill: white;" + "-fx-font-size: 14px;" + "-fx-font-family: 'Poppins';");
		VBox.setMargin(downloads, new Insets(10, 0, 0, 10));
		detailsContainer.getChildren().add(downloads);
		container.getChildren().add(detailsContainer);
		
		// The card as a whole is fixed at 714 wide, apart from the column widths set above.
		JavaFXUtils.setNodeExactWidth(container, 714);
		getChildren().add(container);

	}

	/**
	 * Resolves both paths to canonical form, which removes . and .. segments. It accepts the file
	 * only if it lies inside the cache folder and is not the folder itself, so ../x.png resolves
	 * to the folder's parent and yields null. An IOException during resolution is logged and also
	 * yields null.
	 */
	private File getCacheFile(String fileName) {
		File cacheFolder = new File(Api.getCacheFolder());
		File cacheFile = new File(Api.getCacheFolder() + File.separator + fileName);
		try {
			File folder = cacheFolder.getCanonicalFile();
			File file = cacheFile.getCanonicalFile();
			if (!file.equals(folder) && file.toPath().startsWith(folder.toPath()))
				return cacheFile;
		} catch (IOException e) {
			Logger.get().logError("Asset Gallery", "Could not resolve asset image cache file: " + e.getMessage());
		}
		return null;
	}

	protected void downloadAndInstallAsset(String fileUrl, String name, long size, String id) {
		DownloadAssetStage stage = new DownloadAssetStage(fileUrl, name, size, id);
		stage.show();
	}

	/**
	 * Clears the image from the view, passing through the pool's low-memory image first, then
	 * removes all child nodes.
	 */
	public void cleanup() {
		promoImage.setImage(ImagePool.get().getLowMemoryImage());
		promoImage.setImage(null);
		this.getChildren().clear();
	}

}
