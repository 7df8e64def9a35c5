/*
 * Provides static helpers for icon image files in the icons directory from Api.getIconsDir(): it
 * names new files after the current millisecond clock, copies or resizes them, and pairs each icon
 * with an "ia_"-prefixed altered variant. recreateEditableImage and getEditableImagePathForExport
 * depend on that pairing. reApplyIconAdjustmentsToUpdateImageFile rebuilds the altered variant
 * from the base image. Pixel helpers copy or recolour JavaFX images one pixel at a time. getHash
 * and getImageFileFromHash share the static imageHashes map, so a hash can be resolved only after
 * getHash has computed it in this process.
 */
package app.utils;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.SelectIconFromIconPackStage;
import app.mainscreen.MainStage;
import app.upgrades.model.adjustments.ImageAdjustmentModel;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.awt.MouseInfo;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ImageUtils {
	
	// Store hashes of images currently in use (< hash : src path >)
	public static HashMap<String, String> imageHashes = new HashMap<>();
	
	/**
	 * The check uses contains, not endsWith, and ".jpg" is tested first. So "a.jpg.gif" gives
	 * ".jpg", "b.GIF" gives ".gif", and anything else, including "c.jpeg", falls back to ".png".
	 */
	public static String getExtensionFromFileName(String filename) {
		if (filename.toLowerCase().contains(".jpg"))
			return ".jpg";
		if (filename.toLowerCase().contains(".gif"))
			return ".gif";
		return ".png";
	}
	
    /**
     * The file name is the millisecond clock plus the given extension, for example "<millis>.png".
     * Two calls in the same millisecond would therefore target the same file. An extension outside
     * gif, png, jpg and jpeg writes nothing, yet the name is still returned.
     */
    public static String createUniqueIconFromBase64(String base64Data, String extension) {
   	 
	   	 String result = ""; 
	   	 
	   	 Tools.sleep(10); 
	   	 
	   	 String filename_new = (new Date().getTime()) + extension; 
	   	 File  newImageFile = new File(Api.getIconsDir() + File.separator + filename_new);
	   	 
	   	 try {
				//Byte array from Base64 string
				byte[] imageBytes = Base64.getDecoder().decode(base64Data.getBytes());
				final InputStream in = new ByteArrayInputStream(imageBytes);
					 
	             
				// Create images depending on their type
	            if(extension.equalsIgnoreCase(".gif")) { 
					
	            	try (FileOutputStream fos = new FileOutputStream(newImageFile)) {
	            		IOUtils.copy(in, fos);
	            	}
	            	System.out.println("Create image (gif) from base64 data: " + filename_new); 
	            	
	            } else if(extension.equalsIgnoreCase(".png")) { 
					
	            	// The png branch decodes the Base64 text into raw image bytes and writes them
	            	// directly.
	            	byte[] png = Base64.getDecoder().decode(base64Data.getBytes());
	            	FileUtils.writeByteArrayToFile(newImageFile, png);
	            	png = new byte[0];
	            	
	            	System.out.println("Create image (png) from base64 data: " + filename_new); 
	            	
	            } else if (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg")) {
					 
	            	FileUtils.writeByteArrayToFile(newImageFile, imageBytes);
	                System.out.println("Create image (jpg) from base64 data: " + filename_new); 
	            } 
	            imageBytes = new byte[0];
           
		 } catch (IOException e) {
			 System.err.println("Could not create image...");
		 } 
	   	 
	   	// The name is returned even when the write failed, so callers cannot tell failure from the
	   	// return value alone.
	   	result = filename_new;
	   	 
	   	return result;
	}
    
    /**
     * Copies pixel by pixel into a new image of the same size. Width and height are truncated to
     * int, so fractional dimensions lose their last partial pixel.
     */
    public static Image copyImage(WritableImage img) {
    	int w = (int)img.getWidth();
    	int h = (int)img.getHeight();
    	WritableImage out = new WritableImage(w, h);
    	
    	for (int x = 0; x < w; x++) {
    		for (int y = 0; y < h; y++) {    			
    			out.getPixelWriter().setColor(x, y, img.getPixelReader().getColor(x, y));
    		}
    	}
    	
    	return out;
    }
    
    /**
     * Same pixel loop as copyImage, but it accepts any Image and returns the WritableImage type so
     * callers can keep writing to the result.
     */
    public static WritableImage imageCopyToWritableImage(Image image) {
    	WritableImage out = null;
    	int w = (int)image.getWidth();
    	int h = (int)image.getHeight();
    	out = new WritableImage(w, h);
    	
    	for (int x = 0; x < w; ++x) {
    		for (int y = 0; y < h; ++y) {
    			out.getPixelWriter().setColor(x, y, image.getPixelReader().getColor(x, y));
    		}
    	}
    	
    	return out;
    }
    
    /**
     * Duplicates an icon and its "ia_" altered twin under one fresh millisecond name, so the pair
     * stays linked by the shared suffix. It returns the new base name, or the empty string on
     * failure.
     */
    public static String recreateEditableImage(String iconname) {
    	String alteredImageName = "ia_" + iconname; // ia_ -> icon altered
    	
    	String currentImagePath = Api.getIconsDir() + File.separator + iconname;
    	String currentImagePathAltered = Api.getIconsDir() + File.separator + alteredImageName;
    	
    	boolean resizeIcon = true;
    	
    	// Get extension from icon
    	String extension = ".png"; // Default
    	// Detection is by substring on the full path. A path containing both ".jpg" and ".gif"
    	// ends up as ".gif", because that test runs last.
    	if (currentImagePath.toLowerCase().contains(".jpg"))
    		extension = ".jpg";
    	if (currentImagePath.toLowerCase().contains(".gif")) {
    		extension = ".gif";
    		
    		// We do not want to resize gifs
    		resizeIcon = false;
    	}
    	
    	String newIconBaseName = (new Date().getTime()) + extension;
    	
    	File normalIcon = new File(currentImagePath);
    	File alteredIcon = new File(currentImagePathAltered);
    	
    	boolean success = false;

    	// Recreate normal icon
    	if (normalIcon.exists()) {
    		String destinationPath = Api.getIconsDir() + File.separator + newIconBaseName;
    		
    		try {
    			// Thumbnailator fits the image within 128 by 128 and converts it to ARGB so
    			// transparency survives. GIFs are copied byte for byte to keep their frames.
    			if (resizeIcon)
    				Thumbnails.of(currentImagePath).size(128,128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(destinationPath);
    			else
    				Files.copy(normalIcon, new File(destinationPath));
    			 
				success = true;
			} catch (IOException error) {
				success = false;
				return "";
			}
    	}
    	
    	// Recreate altered icon
    	if (alteredIcon.exists()) {
    		// The altered copy gets "ia_" plus the same new base name, which is what
    		// getEditableImagePathForExport looks for later.
    		String destinationPath = Api.getIconsDir() + File.separator + "ia_" + newIconBaseName;
    		
    		try {
    			if (resizeIcon)
    				Thumbnails.of(currentImagePathAltered).size(128,128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(destinationPath);
    			else
    				Files.copy(alteredIcon, new File(destinationPath));
				success = true;
			} catch (IOException error) {
				new File(Api.getIconsDir() + File.separator + newIconBaseName).delete();
				success = false;
			}
    	}
    	
    	// Handle the outcome
    	if (!success) {
    		return "";
    	}
    	else {
    		return newIconBaseName;
    	}
    	
    }
    
    /**
     * The altered "ia_" file wins over the base image when both exist. If neither exists, the
     * empty string is returned.
     */
    public static String getEditableImagePathForExport(String imageName) {
    	String path = "";
    	
    	// Attempt to get ia_... first
    	// If not found, use normal image
    	String pathAlteredImage = Api.getIconsDir() + File.separator + "ia_" + imageName;
    	if (new File(pathAlteredImage).exists())
    		return pathAlteredImage;
    	
    	String pathNormalImage = Api.getIconsDir() + File.separator + imageName;
    	if (new File(pathNormalImage).exists())
    		return pathNormalImage;
    	
    	return path;
    }

    /**
     * Shows a two-item context menu at the current mouse position. Either choice reports back
     * through listener.onResult; a null listener is tolerated.
     */
    public static void showImagePickerMenu(StringResultListener listener, Stage parentStage) {
		// Create a menu with several different options of where to go from here

		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());
		

		MenuItem menuItemFromFile = new MenuItem();
		menuItemFromFile.setText(Messages.getString("TouchObjectFrame.MenuItem_from_file"));
		menuItemFromFile.setOnAction(event -> {
			
			// Standard file chooser
			String lastPath = Pref.get().getLastPathIcon();
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
				// Only jpg and png files are offered in the chooser, even though other code here
				// handles gif.
				fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(
					Messages.getString("TouchObjectFrame.open_file_image_title"), "*.jpg", "*.png"));
			File lastpath = new File(lastPath);
			if (lastpath.exists()) {
				fileChooser.setInitialDirectory(lastpath);
			}
			// The dialog is owned by MainStage.ref, not by parentStage, and blocks until the user
			// picks a file or cancels.
			File chosenFile = fileChooser.showOpenDialog(MainStage.ref);
			if (chosenFile != null) {
				// The folder is remembered so the next chooser opens there, provided that folder
				// still exists.
				Pref.get().setLastPathIcon(chosenFile.getParent());

				// Select chosen image file path
				if (listener != null) listener.onResult(chosenFile.getAbsolutePath());
			}
			else {
				// On cancel - return empty string
				if (listener != null) listener.onResult("");
			}
		});
		menu.getItems().add(menuItemFromFile);


		MenuItem menuItemIconPack = new MenuItem();
		menuItemIconPack.setText(Messages.getString("TouchObjectFrame.MenuItem_from_icon_pack"));
		menuItemIconPack.setOnAction(event -> {

			// Whatever result the pack stage supplies is passed to the listener unchanged.
			SelectIconFromIconPackStage stage = new SelectIconFromIconPackStage(result -> {
				// On icon selected from pack
				if (listener != null) listener.onResult(result);
			});

			// Modality and owner must be set before the stage is shown; JavaFX rejects these calls
			// afterwards.
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.initOwner(MainStage.ref);

			stage.showScreenAware();
		});
		menu.getItems().add(menuItemIconPack);


		// Show the context menu where the mouse currently is
		menu.show(parentStage, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
	}
    
    /**
     * Rebuilds the altered icon from the base image by applying adjustments to a working copy. The
     * file write and the listener callback happen later on the FX thread, so the method returns
     * before the file exists.
     */
    public static void reApplyIconAdjustmentsToUpdateImageFile(ProcessingListener listener, String baseImagePath, String alteredImagePath, ArrayList<ImageAdjustmentModel> iconAdjustments) {
    	
    	// Load the image from the base image path,
    	//  - apply the adjustments
    	//  - save result to altered image path
    	
    	// Load image
    	Image image = new Image(new File(baseImagePath).toURI().toString());
    	int w = (int)image.getWidth();
    	int h = (int)image.getHeight();

		WritableImage out = new WritableImage(w, h);
		// This working copy is what the adjustments change; the loaded image stays as the
		// untouched source.
		out = imageCopyToWritableImage(image);
    	
    	// Apply all adjustments
    	for (ImageAdjustmentModel adjustment: iconAdjustments) {
    		// Adjustments run in list order. Each one receives the working copy and the original,
    		// so later adjustments see earlier results in out but not in image. An empty list
    		// saves an unchanged copy.
    		adjustment.apply(out, image);
    	}
    	
    	// Save the altered image
    	WritableImage result = out;
    	// Node.snapshot must run on the JavaFX application thread, hence runLater. onFinished is
    	// called after the write attempt even if it failed.
    	Platform.runLater(() -> {
    		
    		// Wrap image in image view
    		ImageView ivPreview = new ImageView();
    		ivPreview.setImage(result);
    		
    		// Snapshot the image view and create a new image
    		SnapshotParameters sp2 = new SnapshotParameters();
			// A transparent fill keeps the alpha channel in the snapshot instead of painting a
			// background behind transparent pixels.
			sp2.setFill(Color.web("transparent"));
			
			Image imagePreview = ivPreview.snapshot(sp2, null);
			
			// Save the altered image to the file
			try {
				// The output is always PNG, whatever extension alteredImagePath has.
				ImageIO.write(SwingFXUtils.fromFXImage(imagePreview, null), "png", new File(alteredImagePath));
			} catch (IOException e) {
				Logger.get().logError("Icon Editor", "Could not save the edits on the image. Please restart Touch Portal fully and try again.");
			}
    		
    		// Notify form that we are done
    		if (listener != null) listener.onFinished();
    	});
    }
    
    /**
     * Returns false without throwing when the image is null, failed to load, cannot be converted,
     * or the write throws. Errors are logged or printed.
     */
    public static boolean imageToFile(Image img, File file, String format) {
        try {
            if (img == null) {
                Logger.get().logError("System", "Writing image to file failed because input Image is null");
                return false;
            }
            if (img.isError()) {
                Logger.get().logError("System", "Writing image to file failed because input Image is in error");
                return false;
            }
            BufferedImage bImage = SwingFXUtils.fromFXImage(img, null);
            if (bImage == null) {
                Logger.get().logError("System", "Writing image to file failed because converted BufImage is null");
                return false;
            }
            ImageIO.write(bImage, format, file);

            return true;
        } catch (IOException e) {
            System.err.println("imageToFile failed (IO): " + e.getMessage());
        } catch (Exception e) {
            System.err.println("imageToFile failed (General): " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Hashes are cached by path. A file changed after its first hash keeps returning the old hash,
     * and the lookup is a linear scan over every cached entry.
     */
    public static String getHash(String filePath) {
		
		// Check if we already have a hash for this image (local path)
		for (String hash: imageHashes.keySet()) {
			String hashedFile = imageHashes.get(hash);
			if (hashedFile.equalsIgnoreCase(filePath))
				return hash;
		}
		
		// Get file
		File file = new File(filePath);
		
		// Get byte array of file
		byte[] bytes;
		try {
			bytes = FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		
		// Get hash for image
		// murmur3_128
		HashFunction fun = Hashing.murmur3_128();
		// Hashes the whole file content with 128-bit murmur3. toString gives 32 lowercase hex
		// characters, which become the map key.
		HashCode hc = fun.newHasher().putBytes(bytes).hash();

		// Add hash for local file path to HashMap
		imageHashes.put(hc.toString(), filePath); //<hash, path>
		
		// A read failure returns the empty string and caches nothing.
		return hc.toString();
	}
	
	/**
	 * Resolves only hashes produced by getHash in this process. Unknown or blank entries give a
	 * File with an empty path.
	 */
	public static File getImageFileFromHash(String hashcode) {
		
		// Get image path from hash
		String hashedFilePath = imageHashes.get(hashcode);
		if (hashedFilePath == null || hashedFilePath.isBlank()) {
			return new File("");
		}
		return new File(hashedFilePath);
	}
	
	/**
	 * Every pixel takes newColor's RGB and keeps only the source pixel's opacity, turning the
	 * image into a single-colour silhouette. For example, a channel of 0.5 becomes (int)127.5 =
	 * 127, and a source alpha of 0.4 stays 0.4.
	 */
	public static WritableImage colorImage(Image newImg, Color newColor) {
		
		int w = (int)newImg.getWidth();
		int h = (int)newImg.getHeight();
		WritableImage img = new WritableImage(w, h);
		
		for (int x = 0; x < w; ++x) {
			for (int y = 0; y < h; ++y) {
				Color c = newImg.getPixelReader().getColor(x, y);
				
				// Change colors, keeping the original opacity
				double trans = c.getOpacity();
				
				// Multiply each color value by 255
				img.getPixelWriter().setColor(x, y, Color.rgb((int)(newColor.getRed() * 255.0), (int)(newColor.getGreen() * 255.0), (int)(newColor.getBlue() * 255.0), trans));
			}
		}
		
		return img;
	}
	
	/**
	 * Downloads the URL and re-encodes it in the format implied by the target file name. Any
	 * exception returns false.
	 */
	public static boolean imageUrlToFile(String url, File f) {
		try {
		    URL u = new URL(url);
		    URLConnection conn = u.openConnection();
		    
		    // Set user agent
		    conn.setRequestProperty("User-Agent", "TouchPortal");
		    
		    BufferedImage img;
		    try (InputStream in = conn.getInputStream()) {
		    	img = ImageIO.read(in);
		    }
		    // The format is taken from the target name without its dot, for example "x.gif" gives
		    // "gif". If ImageIO cannot read the stream, img is null, write throws, and the catch
		    // returns false.
		    ImageIO.write(img, ImageUtils.getExtensionFromFileName(f.getAbsolutePath()).replace(".", ""), f);
		    
		    if (!f.exists())
		    	return false;
		    
		    return true;
		    
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
    
    /**
	 * base64 to BufferedImage
	 * @param base64String
	 */
	public static BufferedImage fromBase64StringToBufferedImage(String base64String) {
		// Decode the base64 string
		byte[] imageBytes = Base64.getDecoder().decode(base64String);

		// ImageIO.read returns null for bytes in a format it has no reader for, so callers receive
		// null both for that case and for read errors.
		try (var bais = new java.io.ByteArrayInputStream(imageBytes)) {
			return ImageIO.read(bais);
		} catch (Exception exception) {
			return null;
		}
	}
}
