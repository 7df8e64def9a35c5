/*
 * Builds a device command that changes the graphics upgrade on one button of a page, and renders a
 * one-line summary of it for the editor. doAction reads the upgrade id and its serialized settings
 * from the action's stored data. It adds the button coordinates and page title held in fields,
 * then hands the JSON package to a DeviceUpdateWithPackageThread aimed at pagePath. The summary
 * comes from the same stored data, loaded into the upgrade model that UpgradeApi returns for the
 * id. Set the button index, page name and path through the setters before doAction runs, or the
 * empty defaults are sent.
 */
package app.upgrades.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.stages.AddChangeGraphicsUpgradeSettingsStage;

import java.util.HashSet;

import javafx.scene.layout.Pane;
import javafx.util.Pair;

import org.json.JSONObject;

public class ChangeGraphicsUpgradeSettingsAction extends BaseAction
{
	public static String TYPE = "CHANGE_GU_SETTINGS_ACTION";

	/**
	 * Holds the integer codes 0, 1, 4, 9 and 10, filled once by the static block below; being a
	 * HashSet, order does not matter and repeats would collapse.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Sent as btnX and btnY; stays GridLocation.EMPTY until setButtonIndex is called.
	 */
	private GridLocation buttonIndex = GridLocation.EMPTY; 
	private String pageName = "";
	private String pagePath = "";
	
	public ChangeGraphicsUpgradeSettingsAction()
	{
		setInfo("kActionType", TYPE);
		setInfo("kName", "Change Graphics Upgrade settings");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_Change_graphics_upgrade_settings"));
		setInfo("kCI", 13);
		setInfo("kESC", AddChangeGraphicsUpgradeSettingsStage.class);
		setInfo("kColorIndex", 17);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", true);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "visuals-change-gu-settings-button");
		
		// kUI holds the upgrade id and kUD its serialized JSON settings; kUI starts at 0 (no
		// upgrade) and kUD as an empty string, and they are read back with casts to int and String.
		addData("kUI", 0);
		addData("kUD", "");
	}
	
	@Override
	public void doAction(LocalStates inStates)
	{	
		int upgradeId = (int) getData("kUI");
		String upgradeData = (String) getData("kUD");
		
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
		updateThread.setPagePath(this.pagePath);
		JSONObject changeObject = new JSONObject();
		changeObject.put("type", "updateGU");
		changeObject.put("btnX", this.buttonIndex.x);
		changeObject.put("btnY", this.buttonIndex.y);
		changeObject.put("pageTitle", this.pageName);
		changeObject.put("guid", upgradeId);
		changeObject.put("gudata", upgradeData);
		// The package is queued before start() so it is already present when the thread begins.
		updateThread.addPackage(changeObject);
		updateThread.start();
	}
	
	@Override
	public Pane getActionLayout(int width, int rad_lt, int rad_lb, int rad_rt, int rad_rb)
	{
		InlineActionContainer inlineContainer = new InlineActionContainer(this);
		Pair<String, String> names = getGraphicsUpgradeNames();
		ActionTextOnlyBuilder textBuilder = new ActionTextOnlyBuilder();
		
		// An id below 1 means no upgrade, so the generic no-upgrade message replaces the sentence;
		// e.g. option name Red on upgrade titled Glow reads "Set Graphics Upgrade Red from Glow".
		if (isNotRemovingUpgrade())
		{
			textBuilder.addNormal("Set Graphics Upgrade");
			textBuilder.addBold(names.getValue());
			textBuilder.addNormal("from");
			textBuilder.addBold(names.getKey());
		}
		else
			textBuilder.addNormal(Messages.getString("ChangeGraphicsUpgradeSettingsAction.set_no_upgrade_description"));

		inlineContainer.getChildren().add(textBuilder.build());
		return inlineContainer;
	}
	
	/**
	 * Returns (upgrade title, current option name): ("-", "-") for an id below 1, ("_", "_") when
	 * the data has no optionId above 0, and (title, "-") when the model has no current option
	 * after loading.
	 */
	private Pair<String, String> getGraphicsUpgradeNames()
	{
		int upgradeId = (int) getData("kUI");
		if (upgradeId < 1)
			return new Pair<>("-", "-");
		
		String upgradeData = (String) getData("kUD");
		JSONObject data = new JSONObject(upgradeData);
		if (data != null)
		{
			int optionId = data.optInt("optionId", -1);
			if (optionId > 0)
			{
				// Loading the stored settings first makes getCurrentOption reflect the option
				// chosen in this action, not whatever the model held before.
				BaseUpgradeModel upgradeModel = UpgradeApi.getUpgradeModel(upgradeId);
				upgradeModel.loadData(upgradeData);
				String guName = upgradeModel.getTitle();
				if (upgradeModel.getCurrentOption() != null)
				{
					String optionName = upgradeModel.getCurrentOption().getName();
					return new Pair<String, String>(guName, optionName);
				}
				return new Pair<>(guName, "-");
			}
		}
		return new Pair<>("_", "_");
	}

	private boolean isNotRemovingUpgrade()
	{
		int upgradeId = (int) getData("kUI");
		if (upgradeId < 1)
			return false;
		return true;
	}
	
	public GridLocation getButtonIndex()
	{
		return buttonIndex;
	}

	public void setButtonIndex(GridLocation buttonIndex)
	{
		this.buttonIndex = buttonIndex;
	}

	public String getPageName()
	{
		return pageName;
	}

	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}

	public String getPagePath()
	{
		return pagePath;
	}

	public void setPagePath(String pagePath)
	{
		this.pagePath = pagePath;
	}
	
}
