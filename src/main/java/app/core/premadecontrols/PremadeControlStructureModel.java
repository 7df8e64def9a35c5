/*
 * A node in the premade controls tree is either a folder with ordered children or a button leaf
 * that holds a JSON template and placeholder replacements. Each node gets a random id that is
 * checked against the manager's buttons tree and can later be found by a depth-first search. The
 * tree is turned into JavaFX menus or into TreeItem lists for browsing. Choosing a button in a
 * menu opens a wizard, then fills in the user's values and theme and posts a request to place the
 * button at a grid location.
 */
package app.core.premadecontrols;

import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.TouchObject;
import app.core.premadecontrols.msg.AddButtonTemplateAtLocationRequestMsg;
import app.core.premadecontrols.stages.AddPremadeButtonWizardStage;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.ImagePool;
import app.utils.PubSub;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

import org.json.JSONObject;

public class PremadeControlStructureModel {

	private String name;
	private boolean isFolder = false;
	private PremadeControlBase premadeControl = null;

	private int version = 1;
	private String iconfile = "";

	private JSONObject template = null;
	private ArrayList<PremadeControlItemReplacement> replacements = new ArrayList<>();

	private ArrayList<PremadeControlStructureModel> children = new ArrayList<PremadeControlStructureModel>();
	private String msgDone = "";

	/**
	 * Random id in the range [0, 10000000), replaced in the constructor.
	 */
	private int id = 1;

	/**
	 * Draws ids until PremadeControlManager reports no match in its buttons tree. Calling get()
	 * here also creates and loads the manager the first time any node is built.
	 */
	public PremadeControlStructureModel() {
		Random rnd = new Random();
		this.id = rnd.nextInt(10000000);
		while (PremadeControlManager.get().doesIdExist(this.id)) {
			this.id = rnd.nextInt(10000000);
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	public PremadeControlBase getPremadeControl() {
		return premadeControl;
	}

	public void setPremadeControl(PremadeControlBase premadeControl) {
		this.premadeControl = premadeControl;
	}

	public void addChild(PremadeControlStructureModel model) {
		this.children.add(model);
	}

	/**
	 * Inserts at the given index and shifts later children; load() uses index 0 to put the empty
	 * button first.
	 */
	public void addChild(PremadeControlStructureModel model, int index) {
		this.children.add(index, model);
	}

	public int getChildCount() {
		return this.children.size();
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Folders become Menus built recursively from their non-null children. Buttons become
	 * MenuItems whose action opens AddPremadeButtonWizardStage for this node and location, and the
	 * callback builds the button once the wizard supplies a theme.
	 */
	public MenuItem getMenu(GridLocation loc) {
		if (isFolder) {
			Menu menu = new Menu(this.name);
			for (PremadeControlStructureModel child : this.children) {
				if (child != null) {
					menu.getItems().add(child.getMenu(loc));
				}
			}
			return menu;
		} else {
			MenuItem item = new MenuItem(this.name);
			item.setOnAction(event -> {
				AddPremadeButtonWizardStage stage = new AddPremadeButtonWizardStage(this, loc, theme -> {
					// Placeholders are replaced in the template's JSON text rather than its parsed
					// form. Every occurrence anywhere in the template is substituted with whatever
					// user values the replacements hold at that moment.
					String tmp = this.template.toString();
					for (PremadeControlItemReplacement reaplcement : this.replacements) {
						// For INT_STRING_LIST the surrounding quotes are removed along with the
						// code, so the user value lands as raw JSON. For example, "$n$" with value
						// 5 becomes the number 5 rather than the string "5", and a value that is
						// not valid JSON makes the parse below fail.
						if (reaplcement.getType().equalsIgnoreCase("INT_STRING_LIST")) {
							tmp = tmp.replace("\"" + reaplcement.getCode() + "\"", reaplcement.getUserValue());
						} else {
							tmp = tmp.replace(reaplcement.getCode(), reaplcement.getUserValue());
						}
					}

					// Any failure from parsing the substituted text onward is logged and shown as
					// an error popup, and nothing is posted.
					try {
						JSONObject correctedTemplate = new JSONObject(tmp);
						TouchObject obj = TouchObject.fromJson(correctedTemplate);

						// The theme is applied to the object and to every
						// ChangeButtonVisualsAction among its actions and events.
						obj.applyTheme(theme);

						for (BaseAction action : obj.getActions()) {
							if (action instanceof ChangeButtonVisualsAction) {
								((ChangeButtonVisualsAction) action).applyTheme(theme);
							}
						}

						for (BaseAction action : obj.getEvents()) {
							if (action instanceof ChangeButtonVisualsAction) {
								((ChangeButtonVisualsAction) action).applyTheme(theme);
							}
						}

						// When the theme's on-hold style is enabled, the hold visual action is
						// themed and its change with id 1 is dropped. Otherwise both the hold
						// visual and the hold action are cleared, leaving the button with no hold
						// behaviour.
						if (obj.getHoldChangeVisualAction() != null) {
							if (theme.getButtonOnHold().isShouldApply()) {
								((ChangeButtonVisualsAction) obj.getHoldChangeVisualAction()).applyTheme(theme);
								((ChangeButtonVisualsAction) obj.getHoldChangeVisualAction()).removeChangeById(1);
							} else {
								obj.setHoldChangeVisualAction(null);
								obj.setHoldAction(null);
							}
						}

						// The button is handed over by message rather than placed here, and the
						// done message, if any, is shown afterwards.
						PubSub.get().post(new AddButtonTemplateAtLocationRequestMsg(obj.toJson(false, false), loc));
						if (this.msgDone != null && !this.msgDone.isBlank()) {
							TpPopup.createInfoMessageAndShow(MainStage.ref, this.msgDone);
						}
					} catch (Exception e) {
						Logger.get().logError("Premade Controls",
								"Could not create new button data with uservalues. " + e.getMessage());
						TpPopup.createErrorMessageAndShow(MainStage.ref,
								Messages.getString("PremadeControls.error_msg.button_failed_parsing_user_values"));
					}
				});
				stage.show();
			});
			return item;
		}
	}

	public ArrayList<PremadeControlItemReplacement> getReplacements() {
		return replacements;
	}

	public JSONObject getTemplate() {
		return template;
	}

	public void setTemplate(JSONObject template) {
		this.template = template;
	}

	public void setReplacements(ArrayList<PremadeControlItemReplacement> replacements) {
		this.replacements = replacements;
	}

	public String getMsgDone() {
		return msgDone;
	}

	public void setMsgDone(String msgDone) {
		this.msgDone = msgDone;
	}

	public void addReplacement(PremadeControlItemReplacement item) {
		this.replacements.add(item);
	}

	/**
	 * Uses the cached icon only when it exists and ends in .png, loaded at 24×24. Otherwise
	 * folders get cat_run.png and buttons get button_default_24.png.
	 */
	public ImageView getIconOrDefault(String color) {
		File file = null;
		if (this.iconfile != null && !this.iconfile.isBlank()) {
			file = new File(Api.getCachePlugAndPlayIconsFolder() + File.separator + this.iconfile);
		}
		if (file != null && file.exists() && file.getAbsolutePath().trim().toLowerCase().endsWith(".png")) {
			return new ImageView(ImagePool.get().getImage(file, 24, 24, Color.WHITE));
		} else if (isFolder) {
			return new ImageView(ImagePool.get().getImage("cat_run.png"));
		} else {
			return new ImageView(ImagePool.get().getImage("button_default_24.png"));
		}
	}

	/**
	 * Lists this node's children, not the node itself. Buttons always appear, while folders appear
	 * expanded with their own subtrees and are dropped when that subtree is empty, so a folder
	 * holding only empty folders vanishes.
	 */
	public ArrayList<TreeItem<PremadeControlStructureModel>> getTreeStructure(String searchKey, boolean force) {
		ArrayList<TreeItem<PremadeControlStructureModel>> result = new ArrayList<TreeItem<PremadeControlStructureModel>>();
		if (this.children != null) {
			for (PremadeControlStructureModel model : this.children) {
				if (model.isFolder()) {
					TreeItem<PremadeControlStructureModel> folderItem = new TreeItem<PremadeControlStructureModel>(
							model);
					folderItem.setExpanded(true);
					ArrayList<TreeItem<PremadeControlStructureModel>> childTree = model
							.getTreeStructure(searchKey, true);
					if (childTree.size() > 0) {
						folderItem.getChildren().addAll(childTree);
						result.add(folderItem);
					}
				} else {
					TreeItem<PremadeControlStructureModel> item = new TreeItem<PremadeControlStructureModel>(model);
					result.add(item);
				}
			}
		}
		return result;
	}

	public void setIconfile(String iconfile) {
		this.iconfile = iconfile;
	}

	/**
	 * Returns null for an index at or past the end.
	 */
	public PremadeControlStructureModel getChild(int i) {
		if (this.children.size() > i) {
			return this.children.get(i);
		}
		return null;
	}

	/**
	 * Checks this node, then each subtree depth-first, and stops at the first match.
	 */
	public boolean hasId(int id) {
		if (this.id == id) {
			return true;
		}

		for (PremadeControlStructureModel model : this.children) {
			if (model.hasId(id)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Searches in pre-order: this node first, then each child's subtree in order. Returns the
	 * first node with the id, or null.
	 */
	public PremadeControlStructureModel getById(int id) {
		if (this.id == id) {
			return this;
		}

		for (PremadeControlStructureModel model : this.children) {
			PremadeControlStructureModel result = null;
			result = model.getById(id);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

}
