/*
 * Builds a zip archive in one destination file: open creates the streams, addFile, addFiles and
 * addJsonToFile write entries, and saveAndClose finishes the archive. Every add is refused with a
 * message on standard error until open has succeeded. A failed open only logs and leaves the
 * object refusing adds. Failures while adding one file are logged and do not stop later files.
 */
package app.core.objects;

import app.core.api.Api;
import app.core.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class CompressionFile
{
  private boolean isOpenForWriting = false;
  private File destinationFile = null;
  /**
   * Wrapped by zipOutputStream, whose close in saveAndClose also closes this stream.
   */
  private FileOutputStream fout;
  private ZipOutputStream zipOutputStream;
  
  public CompressionFile(File destinationFile)
  {
    this.destinationFile = destinationFile;
    isOpenForWriting = false;
  }
  
  public void open()
  {
    try
    {
      fout = new FileOutputStream(destinationFile);
      zipOutputStream = new ZipOutputStream(fout);
      isOpenForWriting = true;
    }
    catch(Exception e)
    {
      Logger.get().logError("Page Export", "");
    }
  }
  
  public void addFile(File fileOrigin, String foldername)
  {
    if(!isOpenForWriting)
    {
      System.err.println("Compression file is not opened yet.");
      return;
    }      
    
    try
    {
      // A null or missing file is skipped without any log entry.
      if((fileOrigin != null) && fileOrigin.exists())
      {
        FileInputStream fis = new FileInputStream(fileOrigin);
        try
        {
          // A blank foldername puts the entry at the archive root. Otherwise the name is folder,
          // platform separator and file name, so images and a.png give images/a.png where the
          // separator is a slash. A null foldername throws NullPointerException, which the catches
          // below do not handle.
          ZipEntry zipEntry = new ZipEntry(foldername.isBlank() ? fileOrigin.getName() : foldername + File.separator + fileOrigin.getName());
          zipOutputStream.putNextEntry(zipEntry);
          byte[] bytes = new byte[1024];
          int length;
          // Copies in 1024-byte chunks until read returns -1 at end of file.
          while((length = fis.read(bytes)) >= 0)
          {
              zipOutputStream.write(bytes, 0, length);
          }
          zipOutputStream.closeEntry();
          
          bytes = new byte[0];
        }
        finally
        {
          fis.close();
        }
        Thread.sleep(10);
      }
    }
    catch(IOException e)
    {   
      if(e instanceof FileNotFoundException)
      {
        // the file does not exist or cannot be accessed
        Logger.get().logError("Page Export", "Adding file to page export failed because the file does not exist or cannot access the file..." + fileOrigin.getAbsolutePath());
      }
      else if(e instanceof ZipException)
      {
        // a duplicate entry is only logged, not treated as an error
        if(e.getMessage().contains("duplicate"))
        {
          Logger.get().log("Page Export", "Duplicate reference of file, will not be added a second time..." + fileOrigin.getAbsolutePath());
        }
        else
        {
          Logger.get().logError("Page Export", "Packing error for " + fileOrigin.getAbsolutePath() + " - " + e.getMessage());
        }        
      }
      else
      {
        Logger.get().logError("Page Export", "Adding file to page export failed: " + e.getMessage());
      }
    }
    catch(InterruptedException e)
    {
      // thread was interrupted during sleep
    }
  }

  public void addJsonToFile(String name, JSONObject json)
  {
    if(!isOpenForWriting)
    {
      System.err.println("Compression file is not opened yet.");
      return;
    }
    
    try
    {
      // The JSON is written as UTF-8 to a file of that name in the cache folder and then added at
      // the archive root; this method leaves that file in place.
      File tmpFile = new File(Api.getCacheFolder() + File.separator + name); 
      FileUtils.writeStringToFile(tmpFile, json.toString(), "UTF-8");      
      addFile(tmpFile, "");
    }
    catch(IOException e1)
    {
      e1.printStackTrace();
      Logger.get().logError("System", "Failed adding json to compression file. Exception: " + e1.getMessage());
    }
  }
  
  public void addFiles(ArrayList<File> files, String foldername)
  {
    if(!isOpenForWriting)
    {
      System.err.println("Compression file is not opened yet.");
      return;
    }
    
    for(File f : files)
    {
      addFile(f, foldername);
    }    
  }
  
  public void saveAndClose()
  {
    try
    {
      // Closing the zip stream writes the archive's closing directory. If open never succeeded the
      // field is null, and the resulting exception is only logged.
      zipOutputStream.close();
    }
    catch(Exception e)
    {
      Logger.get().logError("Page Export", "Could not close the export file: " + e.getMessage());
    }
  }
}
