/*
 * Collects what an import found: title, path, a result code, which content kinds were present, and
 * the Pro, plugin and graphics-upgrade requirements. Callers fill it through the setters and
 * adders, then query it.
 */
package app.core.objects;

import java.util.ArrayList;

public class ImportPageSummary {

	private String title = "";
	private String path = "";
	private int resultCode = 0;
	private boolean hasMiscImages = false;
	private boolean hasValues = false;
	private boolean hasAudioFiles = false;
	private boolean requiresPro = false;
	private ArrayList<Integer> requiredGraphicUpgrades = new ArrayList<>();
	private ArrayList<String> plugInIds = new ArrayList<>();

	public ImportPageSummary() {
	}

	public boolean isHasAudioFiles() {
		return hasAudioFiles;
	}

	public void setHasAudioFiles(boolean hasAudioFiles) {
		this.hasAudioFiles = hasAudioFiles;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getResultCode() {
		return resultCode;
	}

	/**
	 * Returns this so the result code can be set inline, for example when creating and returning a
	 * summary in one expression.
	 */
	public ImportPageSummary setResultCode(int resultCode) {
		this.resultCode = resultCode;
		return this;
	}

	public boolean isHasValues() {
		return hasValues;
	}

	public void setHasValues(boolean hasValues) {
		this.hasValues = hasValues;
	}

	public boolean isHasMiscImages() {
		return hasMiscImages;
	}

	public void setHasMiscImages(boolean hasMiscImages) {
		this.hasMiscImages = hasMiscImages;
	}

	/**
	 * One-way flag: nothing here clears it once set.
	 */
	public void setRequiresPro() {
		this.requiresPro = true;
	}

	public boolean requiresPro() {
		return requiresPro;
	}

	public boolean requiresPlugins() {
		if (plugInIds.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void addPluginId(String id) {
		// Plugin ids are kept unique, so adding the same id twice leaves one entry; addPluginIds
		// goes through this check for every id.
		if (!plugInIds.contains(id)) {
			plugInIds.add(id);
		}
	}

	public void addPluginIds(ArrayList<String> ids) {
		for (String id : ids) {
			addPluginId(id);
		}
	}


	public void addRequiresGraphicsUpgrade(int guId) {
		// Unlike plugin ids, duplicates are kept here; requiresGraphicsUpgrade only checks
		// presence.
		requiredGraphicUpgrades.add(guId);
	}

	public boolean requiresGraphicsUpgrade(int guId) {
		return requiredGraphicUpgrades.contains(guId);
	}

	public ArrayList<String> getRequiredPlugins() {
		// Returns the live list, so changes made by the caller alter this summary.
		return plugInIds;
	}

}
