/*
 * Wraps one file in java.util.Properties format and reads or writes single keys in it. No values
 * are cached: every call reloads the whole file from disk, and setProperty then rewrites the whole
 * file. The int and boolean overloads convert to and from strings and hand off to the string
 * versions.
 */
package app.core.objects;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
 * This is a very simple abstraction for property files.<br>
 * In other words, a very simple wrapper
 */
public class PropertyFile {
	File propertyFile = null;
	
	public PropertyFile(File propertyFile) {
		this.propertyFile = propertyFile;
	}
	
	public boolean exists() {
		return propertyFile.exists();
	}
	
	public void setProperty(String key, String value) {
		// With no file given, writes are silently dropped.
		if (propertyFile == null) { return; }
		
		// Make sure the property file exists
		if (!propertyFile.exists()) {
			try {
				// Creates an empty file so that the FileReader below can open it on the very first
				// write.
				propertyFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			FileReader reader = new FileReader(propertyFile);
			Properties props = new Properties();
	    	try {
	    		props.load(reader);
	    	} finally {
	    		reader.close();
	    	}
	    	
	    	props.setProperty(key, value);
	    	
	    	FileWriter writer = new FileWriter(propertyFile);
	    	// Properties.store writes the comment line and a timestamp line above the key/value
	    	// pairs.
	    	try {
	    		props.store(writer, "Property file");
	    	} finally {
	    		writer.close();
	    	}
	    	
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	/**
	 * Returns defaultValue when the file is missing or unreadable, or when it lacks the key.
	 */
	public String getProperty(String key, String defaultValue) {
		String result = defaultValue;
		try {
			FileReader reader = new FileReader(propertyFile);
			Properties props = new Properties();
			try {
				props.load(reader);
			} finally {
				reader.close();
			}
			
			if (props.containsKey(key)) {
				result = props.getProperty(key);
			}
			
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return result;
	}
	
	/**
	 * Sets the specified property, creating it if it doesn't already exist
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, int value) {
		setProperty(key, Integer.toString(value));
	}
	public int getProperty(String key, int defaultValue) {
		String stringValue = getProperty(key, String.valueOf(defaultValue));
		// The default goes in as text and is parsed back, so default 5 becomes "5" and then 5. A
		// stored value that is not an integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(stringValue);
	}
	public boolean getProperty(String key, boolean defaultValue) {
		String stringValue = getProperty(key, String.valueOf(defaultValue));
		// parseBoolean yields true only for "true" in any letter case, so any other stored text
		// reads as false.
		return Boolean.parseBoolean(stringValue);
	}

	/**
	 * Sets the specified property, creating it if it doesn't already exist
	 * @param key
	 * @param value
	 */
	public void setSetting(String key, boolean value) {
		setProperty(key, Boolean.toString(value));
	}
}
