/*
 * Reads a key=value text file line by line and keeps its url, iconfile and workingdirectory
 * values, classifying the URL by substrings it contains. from() is the entry point, and setURL is
 * where the type gets decided.
 */
package app.core.objects;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FileTypeUrlInfo {
  public static int URL_FILE_TYPE_UNDETERMINED = 0;
  public static int URL_FILE_TYPE_EPIC         = 1;
  public static int URL_FILE_TYPE_STEAM        = 2;
  
  private String originalFile = "";
  private String workingDir   = "";
  private String URL          = "";
  private String iconFile     = "";
  private int type            = URL_FILE_TYPE_UNDETERMINED;

  public String getWorkingDir() {
    return workingDir;
  }
  public void setWorkingDir(String workingDir) {
    this.workingDir = workingDir;
  }
  public String getURL() {
    return URL;
  }
  /**
   * The type changes only on a match, so a URL containing neither marker keeps the current type,
   * which is undetermined by default. The Epic check runs first, so a URL holding both markers
   * counts as Epic.
   */
  public void setURL(String uRL) {
    URL = uRL;
    if (URL.contains("com.epicgames.launcher"))
      setType(URL_FILE_TYPE_EPIC);
    else
      if (URL.contains("steam:"))
      setType(URL_FILE_TYPE_STEAM);
  }
  public String getIconFile() {
    return iconFile;
  }
  public void setIconFile(String iconFile) {
    this.iconFile = iconFile;
  }
  public int getType() {
    return type;
  }
  public void setType(int type) {
    this.type = type;
  }
  public String getOriginalFile() {
    return originalFile;
  }
  public void setOriginalFile(String originalFile) {
    this.originalFile = originalFile;
  }
  
  /**
   * Keys match case-insensitively, but values keep their case and spacing, and a key repeated on a
   * later line overwrites the earlier value. Any read error is swallowed, and the object comes
   * back with whatever was set, which always includes the original path.
   */
  public static FileTypeUrlInfo from(String filepath) {
		FileTypeUrlInfo i = new FileTypeUrlInfo();
		i.setOriginalFile(filepath);
		
		try {
			List<String> lines = FileUtils.readLines( new File(filepath), StandardCharsets.UTF_8);
			for(String line : lines) {
			  if (line.toLowerCase().startsWith("url="))
	        i.setURL( line.substring("url=".length() ) );
        else
        if (line.toLowerCase().startsWith("iconfile="))
          i.setIconFile( line.substring("iconfile=".length() ) );
        else
        if (line.toLowerCase().startsWith("workingdirectory="))        
          i.setWorkingDir( line.substring("workingdirectory=".length() ) );
			}
			return i;
		} catch (Exception e) {
		}
		return i;
	}
}
