/*
 * Keeps an icon as a file in the icons directory, plus an optional edited file holding that icon
 * rendered through an ordered list of adjustment models. New images come in through fromNewImage
 * or fromNewImageHiRes, which store a copy under a timestamp name, and recreateImages renders the
 * adjustments into the edited file. The two names, the adjustments and the cached resolution are
 * shared state that the delete and clear methods reset in different combinations. toJson and
 * fromJson persist the state, and safeRemoveImages asks PageManager before deleting files that
 * another page may still use.
 */
package app.core.objects;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.upgrades.model.adjustments.ImageAdjustmentModel;
import app.utils.ImageUtils;

import com.google.common.io.Files;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.util.Pair;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditableImage {

  /**
   * Name relative to Api.getIconsDir(); an empty name means no image.
   */
  private String filename         = "";
  private String edittedFilename  = "";
  private boolean isMarkedForDeletion = false;
  /**
   * Pixel size of the original file; null after reset or a delete, and (0,0) when the file cannot
   * be read.
   */
  private Pair<Integer, Integer> resolution = null;

  private ArrayList<ImageAdjustmentModel> adjustments   = new ArrayList<>();
  
  
  /**
   * A null object gives an empty image; array entries that are null, or that
   * ImageAdjustmentModel.fromJson returns as null, are dropped. setFilename probes the file on
   * disk, which is how resolution is restored, since it is not stored in the JSON.
   */
  public static EditableImage fromJson(JSONObject json) {
    EditableImage image = new EditableImage();
    if (json == null) return image;
    
    image.setFilename(json.optString("f", ""));
    image.setEdittedFilename(json.optString("fe", ""));
    
    if (json.has("a")) {
      ArrayList<ImageAdjustmentModel> tmpAdjustments = new ArrayList<ImageAdjustmentModel>();
      JSONArray iconAdjustmentsArray = json.getJSONArray("a");
      for (int i = 0; i < iconAdjustmentsArray.length(); i++) {
        JSONObject ia = iconAdjustmentsArray.getJSONObject(i);
        if (ia != null) {
          ImageAdjustmentModel iam = ImageAdjustmentModel.fromJson(ia);
          if (iam != null)
            tmpAdjustments.add(iam);
        }
      }
      
      image.setAdjustments( tmpAdjustments );
    }
    
    return image;
  }

  @SuppressWarnings("unused")
  private String debug() {
    String result = "\n";
    result += "Original filename: " + this.filename;
    result += "\nEdited filename:   " + this.edittedFilename;
    result += "\nEdit count:        " + this.adjustments.size();
    return result;
  }

  public JSONObject toJson() {
    JSONObject result = new JSONObject();
    result.put("f",  this.filename);
    result.put("fe", this.edittedFilename);
    
    JSONArray arr = new JSONArray();
    for(ImageAdjustmentModel model : this.adjustments) {
      arr.put(model.toJson());
    }
    
    result.put("a", arr);
    
    return result;
  }
  
  /**
   * Only in-memory state changes here: no file is deleted and the deletion mark stays as it was.
   */
  public void reset() {
    this.filename = "";
    this.edittedFilename = "";
    this.resolution = null;
    this.adjustments.clear();
  }

  
  /**
   * A name is cleared only when its file existed and was deleted, so a failed delete keeps the
   * name; the adjustments are cleared in every case. A blank name resolves to the icons directory
   * itself, which the isDirectory check leaves alone.
   */
  public void deleteAndClear() {
    File currentFile = new File(Api.getIconsDir(), this.filename);
    if (currentFile != null && currentFile.exists() && !currentFile.isDirectory()) {
      if (currentFile.delete()) {
        this.filename = "";
        this.resolution = null;
      }
    }
    
    currentFile = new File(Api.getIconsDir(), this.edittedFilename);
    if (currentFile != null && currentFile.exists() && !currentFile.isDirectory()) {
      if (currentFile.delete())
      this.edittedFilename = "";
    }
    
    this.adjustments.clear();
  }
  
  private boolean deleteCurrentOriginalImage() {
    File currentFile = new File(Api.getIconsDir(), this.filename);
    if (currentFile != null && currentFile.exists()) {
      this.resolution = null;
      return currentFile.delete();
    }
    
    return false;
  }
  
  /**
   * Clears the name whenever the file existed, whatever delete returns; the adjustments stay, so a
   * later recreateImages can render a new file.
   */
  public void deleteAndClearEditImage() {
    File editImageFile = new File(Api.getIconsDir(), this.edittedFilename);
    if (editImageFile != null && editImageFile.exists() && !editImageFile.isDirectory()) {
      editImageFile.delete();
      this.edittedFilename = "";
    }
  }
  
  public String getFilename() {
    return filename;
  }

  /**
   * Probes the file immediately, so the image should already be in the icons directory; otherwise
   * resolution becomes (0,0).
   */
  public void setFilename(String filename) {
    this.filename = filename;
    if (filename != null && !filename.isBlank())
      this.isMarkedForDeletion = false;
    this.resolution = getResolutionOriginalImage();
  }

  public ArrayList<ImageAdjustmentModel> getAdjustments() {
    return adjustments;
  }
  
  /**
   * Refills the existing list after clearing it, so passing the list returned by getAdjustments
   * would leave it empty.
   */
  public void setAdjustments(ArrayList<ImageAdjustmentModel> adjustments) {
    this.adjustments.clear();
    for(ImageAdjustmentModel model : adjustments) {
      this.adjustments.add(model);
    }
  }

  public String getEdittedFilename() {
    return edittedFilename;
  }

  public void setEdittedFilename(String edittedFilename) {
    this.edittedFilename = edittedFilename;
  }
  
  public String getIconPath() {
  	return Api.getIconsDir() + File.separator + this.filename;
  }
  
  /**
   * On first use inserts a random eight-digit tag, so "123.png" becomes "123-v48213370.png" and
   * "123.gif" becomes "123-v48213370.png", and keeps that name for later calls; names containing
   * none of .png, .jpg and .gif are reused unchanged.
   */
  public String getIconEdittedPath() {
    if (edittedFilename == null || edittedFilename.isBlank()) {
      Random rnd = new Random();
      String randomTag = "-v" + rnd.nextInt(10000000, 99999999);
      edittedFilename = this.filename.replace(".png", randomTag + ".png").replace(".jpg", randomTag + "x.jpg").replace(".gif", randomTag + ".png");
    }
    
    return Api.getIconsDir() + File.separator + this.edittedFilename;
  }
  
  /**
   * Falls back to the original path when the edited file is unnamed or missing, even if the
   * original file is missing too.
   */
  public String getAvailableImagePath() {
    // check if we have an edited image, if so use that
    if (this.edittedFilename != null && !this.edittedFilename.isBlank()) {
      File f = new File(Api.getIconsDir() + File.separator + this.edittedFilename);
      if (!f.exists()) {
        return getIconPath();
      } else {
        return f.getAbsolutePath();
      }
    }
    // if not, the normal one
    return getIconPath();
  }  
  
  public void fromNewImageHiRes(String newImage) {
    String savedAndRenamedFile = saveImageFileInIconsFolder(newImage, 256);
    
    if (savedAndRenamedFile != null && !savedAndRenamedFile.isBlank()) {
      deleteCurrentOriginalImage();
      
      this.filename = savedAndRenamedFile;
      this.resolution = getResolutionOriginalImage();
    }
  }

  /**
   * The old original is deleted only after the save into a 128-pixel box succeeded, so a failure
   * keeps the current image; the edited file and the adjustments are not touched.
   */
  public void fromNewImage(String newImage) {
    String savedAndRenamedFile = saveImageFileInIconsFolder(newImage, 128);
    
    if (savedAndRenamedFile != null && !savedAndRenamedFile.isBlank()) {
      deleteCurrentOriginalImage();
      
      this.filename = savedAndRenamedFile;
      this.resolution = getResolutionOriginalImage();
    }
  }

  /**
   * Returns the new name, or an empty string on an IOException. The name is the current time in
   * milliseconds plus an extension found by a case-insensitive substring match. An exact maxSize
   * square is copied byte for byte. Anything else, including files ImageIO cannot decode, goes to
   * Thumbnailator, which fits it into the box, so 512x256 with a maxSize of 128 becomes 128x64.
   */
  private String saveImageFileInIconsFolder(String filepath, int maxSize) {
    String ext = ".png";
    if (filepath.toLowerCase().contains(".jpg")) 
      ext = ".jpg";
    else 
    if (filepath.toLowerCase().contains(".gif")) 
      ext = ".gif";
    
    // don't resize GIF
    boolean resize = !ext.equals(".gif");
    
    String filename = (new Date().getTime()) + ext;
    File src = new File(filepath);
    File dst = new File(Api.getIconsDir(), filename);
    try {
        if (resize) {
          BufferedImage img = ImageIO.read(src);
          if (img != null && img.getWidth() == maxSize && img.getHeight() == maxSize) {
            // copy no edit necessary
            Files.copy(src, dst);
          } else
            Thumbnails.of(filepath)
              .size(maxSize, maxSize)
              .imageType(BufferedImage.TYPE_INT_ARGB)
              .toFile(dst);
        } else
          Files.copy(src, dst);
    } catch (IOException e) {
      filename = "";
    }
    
    return filename;
  }
  
  /**
   * Each adjustment receives the output buffer and the unchanged original, in list order, and the
   * PNG result goes to getIconEdittedPath, which names the file if needed. Output larger than the
   * cached resolution is shrunk in place: 256x256 with a resolution of (128,128) becomes 128x128.
   * Resolution must therefore be non-null here.
   */
  public void recreateImages() {
    if (this.adjustments == null || this.adjustments.size() <= 0)
      return;

    Image image = new Image( (new File(this.getIconPath())).toURI().toString());
    int w = (int) image.getWidth();
    int h = (int) image.getHeight();
    WritableImage out = new WritableImage(w, h);
    out = ImageUtils.imageCopyToWritableImage(image);

    for(ImageAdjustmentModel adjustment : this.adjustments) {
        // perform a full edit on the image
        adjustment.apply(out, image);
    }
    
    File newImageFile = new File(this.getIconEdittedPath());
    try {
        ImageIO.write(SwingFXUtils.fromFXImage(out, null), "png", newImageFile);
    } catch (IOException e) {
      Logger.get().logError("Icon Editor", "Recreating editted images - Could not save the edits on the image. Please restart Touch Portal fully and try again.");
    }
    
    if (w <= this.resolution.getKey() && h <= this.resolution.getValue()) return;
        
    // scale the edited image down to the original resolution
    try {
      Thumbnails.of(newImageFile)
        .size(this.resolution.getKey(), this.resolution.getValue())
        .imageType(BufferedImage.TYPE_INT_ARGB)
        .toFile(newImageFile);
    } catch (IOException e) {
      Logger.get().log("Icon Editor", "Recreating editted images - Failed at resizing: " + e.getMessage());
    }
  }

  /**
   * Adjustments are compared pairwise in order, then both file names case-insensitively;
   * resolution and the deletion mark are ignored.
   */
  public boolean isEqualTo(EditableImage other) {
    if (this.adjustments.size() != other.getAdjustments().size()) return false;
    
    for(int i = 0; i < this.adjustments.size(); i++) {
        ImageAdjustmentModel one = this.adjustments.get(i);
        ImageAdjustmentModel two = other.getAdjustments().get(i);
        if (!one.isEqualTo(two)) return false;
    }
    
    if (this.filename.equalsIgnoreCase( other.getFilename() ) && 
          this.adjustments.size() == other.getAdjustments().size() && 
          this.edittedFilename.equalsIgnoreCase(other.getEdittedFilename())
          ) 
      return true;
    
    return false;
  }

  /**
   * The copy points at the same files on disk, and only the adjustments are deep-copied, through a
   * JSON round trip. setResolution overrides the value that setFilename just probed.
   */
  public EditableImage copy() {
    EditableImage copy = new EditableImage();
    copy.setFilename(this.getFilename());
    copy.setEdittedFilename(this.getEdittedFilename());
    copy.setResolution(this.getResolution());
    
    if (this.adjustments == null || this.adjustments.size() <= 0) {
      return copy;
    }
    
    ArrayList<ImageAdjustmentModel> newModels = new ArrayList<>();
    for(ImageAdjustmentModel model : this.adjustments) {
      newModels.add(ImageAdjustmentModel.fromJson(model.toJson()));
    }
    copy.setAdjustments(newModels);
    return copy;
  }

  /**
   * Unlike deleteAndClear, this leaves files on disk and keeps the adjustments.
   */
  public void clearAndMarkForDeletion() {
    this.isMarkedForDeletion = true;
    filename = "";
    edittedFilename = "";
    resolution = null;
  }

  /*
    * Only remove the image file(s) from disk when no item in the device is using the file
    * */
  public void safeRemoveImages(String exludePageName) {
    // PageManager is asked with the given page excluded. A name is cleared only when its file
    // existed, and the result of delete is not checked.
    if (!this.filename.trim().isEmpty() && !PageManager.get().isImageInUse(this.filename, exludePageName)) {
      File imageFile = new File(Api.getIconsDir() + File.separator + this.filename);
      if (imageFile.exists()) {
        imageFile.delete();
        this.filename = "";
        resolution = null;
      }
    }
    if (!this.edittedFilename.trim().isEmpty() && !PageManager.get().isImageInUse(this.edittedFilename, exludePageName)) {
      File imageFile = new File(Api.getIconsDir() + File.separator + this.edittedFilename);
      if (imageFile.exists()) {
        imageFile.delete();
        this.edittedFilename = "";
      }
    }
  }
  
  /**
   * Copies the original to a new timestamp name so this image stops sharing the file, which is
   * left in place; a missing file or a failed copy keeps the old name. The .gif check runs last,
   * so it wins over .jpg.
   */
  public void recreateOriginalImage() {
    String currentImagePath = Api.getIconsDir() + File.separator + filename;
    String extension = ".png";
    if (filename.toLowerCase().contains(".jpg")) 
        extension = ".jpg";
      
    if (filename.toLowerCase().contains(".gif")) 
        extension = ".gif";
    
    String newIconBaseName = new Date().getTime() + extension;
    File normalIcon = new File(currentImagePath);
    if (normalIcon.exists()) {
      String destinationPath = Api.getIconsDir() + File.separator + newIconBaseName;
      try {
        Files.copy(normalIcon, new File(destinationPath));
        filename = newIconBaseName;
      } catch (IOException e) {
        // nothing to do
      }
    }
  }

  public ArrayList<File> getExistingFiles() {
    ArrayList<File> result = new ArrayList<>();
    // A blank name resolves to the icons directory itself, which the isDirectory check excludes.
    File file = new File(Api.getIconsDir() + File.separator + this.filename);
    if (file != null && !file.isDirectory() && file.exists())
      result.add( file );
    
    file = new File(Api.getIconsDir() + File.separator + this.edittedFilename);
    if (file != null && !file.isDirectory() && file.exists())
      result.add( file );
      
    return result;
  }
  

  /**
   * Reads only the image header, through the first matching ImageReader; a missing file, a blank
   * name, an unknown format or any exception gives (0,0).
   */
  public Pair<Integer, Integer> getResolutionOriginalImage() {
    try {
      File file = new File(Api.getIconsDir() + File.separator + this.filename);
      if (!file.isFile()) {
          return new Pair<Integer, Integer>(0,0);
      }
      try(ImageInputStream input = ImageIO.createImageInputStream(file)){
          if(input == null)
              return new Pair<Integer, Integer>(0,0);
          Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
          if(!readers.hasNext()) return new Pair<Integer, Integer>(0,0);
          ImageReader reader = readers.next();
          try{
              reader.setInput(input);
              return new Pair<Integer, Integer>(reader.getWidth(0), reader.getHeight(0));
          } finally {
              reader.dispose();
          }
      }
    } catch (Exception e) {
      return new Pair<Integer, Integer>(0,0);
    }
  }

  /**
   * True only for exactly 256x256; resolution must be non-null.
   */
  public boolean isHiRes() {
    if (this.resolution.getKey() == 256 && this.resolution.getValue() == 256)
      return true;
      
    return false;
  }
  
  public Pair<Integer, Integer> getResolution() {
    return resolution;
  }

  public void setResolution(Pair<Integer, Integer> resolution) {
    this.resolution = resolution;
  }
  
}
