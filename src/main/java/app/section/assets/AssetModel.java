/*
 * One asset of the asset gallery's lists (a page, an icon pack or a plug-in), as read from an
 * entry of the server's "data" array: id, name, author, description, the file to download and its
 * size, the list and promo images, the support link, the operating systems a plug-in supports and
 * the download count. The asset type (1 page, 2 icon pack, 3 plug-in) is not part of the entry;
 * the gallery sets it from the list the entry came from.
 */
package app.section.assets;

import org.json.JSONObject;

public class AssetModel {

	public static final int ASSET_TYPE_PAGE = 1;
	public static final int ASSET_TYPE_ICON_PACK = 2;
	public static final int ASSET_TYPE_PLUGIN = 3;

	private String id = "";
	private String name = "";
	private String author = "";
	private String description = "";
	private String fileUrl = "";
	private long fileSize = 0;
	private String imageUrl = "";
	private String promoImageUrl = "";
	private String supportLink = "";
	/**
	 * Short system names, e.g. "win,mac,lin"; the gallery matches them by substring.
	 */
	private String supportsOS = "";
	private int downloads = 0;
	private int assetType = 0;

	public AssetModel() {
	}

	/**
	 * Missing keys keep the defaults, so every getter returns a value; numbers given as text are
	 * read as numbers.
	 */
	public static AssetModel createFromJson(JSONObject json) {
		AssetModel asset = new AssetModel();
		asset.id = json.optString("id", "");
		asset.name = json.optString("name", "");
		asset.author = json.optString("author", "");
		asset.description = json.optString("description", "");
		asset.fileUrl = json.optString("fileUrl", "");
		asset.fileSize = json.optLong("fileSize", 0);
		asset.imageUrl = json.optString("imageUrl", "");
		asset.promoImageUrl = json.optString("promoImageUrl", "");
		asset.supportLink = json.optString("supportLink", "");
		asset.supportsOS = json.optString("supportsOS", "");
		asset.downloads = json.optInt("downloads", 0);
		return asset;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getPromoImageUrl() {
		return promoImageUrl;
	}

	/**
	 * The file name of the promo image, the last part of its URL without any query; the gallery
	 * asks the server's image page for it and caches it under this name.
	 */
	public String getPromoImageFile() {
		if (promoImageUrl == null) {
			return "";
		}
		String file = promoImageUrl;
		int query = file.indexOf('?');
		if (query > -1) {
			file = file.substring(0, query);
		}
		int slash = file.lastIndexOf('/');
		if (slash > -1) {
			file = file.substring(slash + 1);
		}
		return file;
	}

	public String getSupportLink() {
		return supportLink;
	}

	public String getSupportsOS() {
		return supportsOS;
	}

	public int getDownloads() {
		return downloads;
	}

	public int getAssetType() {
		return assetType;
	}

	public void setAssetType(int assetType) {
		this.assetType = assetType;
	}
}
