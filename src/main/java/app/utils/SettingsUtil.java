/*
 * Stores string settings as key/value pairs in config.properties under Api.getBaseDir(), through
 * one lazily created instance that keeps an in-memory map in front of the file. Reads check the
 * map first and otherwise load the file, then cache the result or the default. Writes update the
 * map and rewrite the whole file through Properties. Typed overloads convert to and from strings
 * on top of the string methods.
 */
package app.utils;

import app.core.api.Api;
import app.core.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class to store and retrieve settings in the properties file.
 */
public class SettingsUtil {
  private static volatile SettingsUtil instance;
  /**
   * Holds every value read or written, including defaults returned for missing keys, so repeated
   * reads of a key skip the file.
   */
  private HashMap<String,String> cache;

  public static final String BETA_CODE = "betacode";
  public static final String BETA_STATE = "beta";

  public static AtomicBoolean isMovingBackupFolder = new AtomicBoolean(false);
  // Singleton

  private SettingsUtil() {
    this.cache = new HashMap<>();

    // Create the file.
    File configFile = new File(Api.getBaseDir() + File.separator + "config.properties");

    if (!configFile.exists()) {
      try {
        // mkdirs creates the base directory first, since createNewFile throws IOException when the
        // parent is missing.
        configFile.getParentFile().mkdirs();
        configFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }


  public static SettingsUtil getInstance() {
    // The outer check skips locking once the instance exists. The inner check, under the class
    // lock, stops two threads that both saw null from building two instances.
    if (instance == null) {
      synchronized (SettingsUtil.class) {
        if (instance == null) {
          instance = new SettingsUtil();
        }
      }
    }
    return instance;
  }

  /**
   * Sets a setting in the properties file.
   *
   * @param porpertieName Name of the property.
   * @param value         Value of the property.
   */
  public void setSetting(String porpertieName, String value) {
    // The map is updated before any file access, so getSetting sees the new value even if the
    // write below fails.
    this.cache.put(porpertieName, value);

    // Create the file.
    File configFile = new File(Api.getBaseDir() + File.separator + "config.properties");

    if (!configFile.exists()) {
      try {
        configFile.createNewFile();
      } catch (IOException e) {
        Logger.get().logError("Settings", "Could not create the settings file: " + e.getLocalizedMessage());
        return;
      }
    }


    try (FileReader reader = new FileReader(configFile)) {

      Properties props = new Properties();

      // The existing file is loaded first so the rewrite keeps all other keys.
      props.load(reader);


      props.setProperty(porpertieName, value);

      try (FileWriter writer = new FileWriter(configFile)) {
        props.store(writer, "host settings");
      }

    } catch (FileNotFoundException ex) {
      Logger.get().logError("Settings", "Could not write to the settings file (1): " + ex.getLocalizedMessage());
    } catch (IOException ex) {
      Logger.get().logError("Settings", "Could not write to the settings file (2): " + ex.getLocalizedMessage());
    }
  }

  /**
   * Gets a setting form the properties file.
   *
   * @param propertieName Name type of the property.
   * @return Returns the value of the property.
   */
  public String getSetting(String propertieName, String defStr) {

    if(this.cache.containsKey(propertieName))
    {
      return this.cache.get(propertieName);
    }

    File configFile = new File(Api.getBaseDir() + File.separator + "config.properties");

    String outStr = defStr;

    try (FileReader reader = new FileReader(configFile)) {
      Properties props = new Properties();
      props.load(reader);

      if (props.containsKey(propertieName)) {
        outStr = props.getProperty(propertieName);
      } else {
        props.stringPropertyNames();
      }

    } catch (FileNotFoundException ex) {
      Logger.get().logError("Settings", "Could not read from the settings file (1): " + ex.getLocalizedMessage());
    } catch (IOException ex) {
      Logger.get().logError("Settings", "Could not read from the settings file (2): " + ex.getLocalizedMessage());
    } catch (Exception e) {
      Logger.get().logError("Settings", "Could not read from the settings file (3): " + e.getLocalizedMessage());
    }

    // A missing key's default is cached, so a later call with a different default gets the first
    // one: getSetting("x","a") then getSetting("x","b") both return "a".
    this.cache.put(propertieName, outStr);


    return outStr;
  }

  public void setSetting(String propertieName, int value) {
    setSetting(propertieName, Integer.toString(value));
  }

  public void setSetting(String propertieName, double value) {
    setSetting(propertieName, Double.toString(value));
  }

  public int getSetting(String propertieName, int defValue) {
    String stringValue = getSetting(propertieName, String.valueOf(defValue));
    // A stored value that is not an integer, such as "1.5", makes parseInt throw
    // NumberFormatException.
    return Integer.parseInt(stringValue);
  }

  public double getSetting(String propertieName, double defValue) {
    String stringValue = getSetting(propertieName, String.valueOf(defValue));
    return Double.parseDouble(stringValue);
  }

  public boolean getSetting(String propertieName, boolean defValue) {
    String stringValue = getSetting(propertieName, String.valueOf(defValue));
    // Any stored text other than "true", ignoring case, yields false.
    return Boolean.parseBoolean(stringValue);
  }

  public void setSetting(String propertieName, boolean value) {
    setSetting(propertieName, Boolean.toString(value));
  }

  public void createSettingsFileIfNoneExisting() {
  }

  /**
   * Deletes the settings file, keeping the beta code and beta state, and clears the cache.
   */
  public void clearSettings() {
    File configFile = new File(Api.getBaseDir() + File.separator + "config.properties");

    if (configFile.exists()) {
      // The beta entries are read before the delete. A beta code of 0 or less and an empty beta
      // state are not written back.
      int betacode = this.getSetting(SettingsUtil.BETA_CODE, 0);
      String betaVal = this.getSetting(SettingsUtil.BETA_STATE, "");
      if(configFile.delete())
      {
        if(betacode > 0)
        {
          // setSetting recreates the deleted file, which then holds only the restored beta keys.
          this.setSetting(SettingsUtil.BETA_CODE, betacode);
        }
        if(!betaVal.isEmpty())
        {
          this.setSetting(SettingsUtil.BETA_STATE, betaVal);
        }
      }
    }
      // This runs even when the file was missing or not deleted, so the next reads always go back
      // to the file.
      this.cache.clear();
  }
}
