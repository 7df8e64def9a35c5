/*
 * Sends a device command that changes the graphics upgrade settings of a whole page rather than
 * one button, and renders a one-line editor summary of it. doAction takes the upgrade id and
 * serialized settings from the stored action data and pairs them with the page title and path held
 * in fields. It then starts a DeviceUpdateWithPackageThread carrying a single updatePageGU
 * package. When no page name has been set, nothing is sent and an error is logged instead. The
 * summary text comes from loading the stored settings into the upgrade model UpgradeApi returns
 * for the id.
 */
package app.upgrades.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.stages.AddChangeGuPageSettingsStage;

import java.util.HashSet;

import javafx.scene.layout.Pane;
import javafx.util.Pair;

import org.json.JSONObject;

public class ChangeGuPageSettingsAction extends BaseAction
{
	/** main mandatory variables */
	public static String TYPE = "CHANGE_GU_PAGE_SETTINGS_ACTION";

	/**
	 * Fixed set of the integer codes 0, 1, 4, 9 and 10, filled by the static block and identical
	 * to the set in ChangeGraphicsUpgradeSettingsAction.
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

	/** action specific variables */
	private String pageName = "";
	/**
	 * Given to the update thread as its page path; unlike pageName it is not checked before
	 * sending.
	 */
	private String pagePath = "";
	
	public ChangeGuPageSettingsAction()
	{
		setInfo("kActionType", TYPE);
		setInfo("kName", "Change Page GU settings");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_Change_gu_page_settings"));
		setInfo("kCI", 13);
		setInfo("kESC", AddChangeGuPageSettingsStage.class);
		setInfo("kColorIndex", 17);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", true);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "visuals-change-page-gu-settings");
		
		// Upgrade id (kUI, 0 for no upgrade) and its JSON settings string (kUD); doAction and the
		// summary read them back as int and String.
		addData("kUI", 0);
		addData("kUD", "");
	}

	@Override
	public void doAction(LocalStates inStates)
	{
		int upgradeId = (int) getData("kUI");
		String upgradeData = (String) getData("kUD");	
		
		// An empty title aborts with a logged error; the package identifies its page only through
		// pageTitle.
		if (!this.pageName.isEmpty())
		{
			DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
			updateThread.setPagePath(this.pagePath);
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updatePageGU");
			// Both coordinates are fixed at -1 since no button is involved; the type updatePageGU
			// separates this from the per-button command.
			changeObject.put("btnX", -1);
			changeObject.put("btnY", -1);
			changeObject.put("pageTitle", this.pageName);
			changeObject.put("guid", upgradeId);
			changeObject.put("gudata", upgradeData);
			updateThread.addPackage(changeObject);
			updateThread.start();
		}
		else
		{
			Logger.get().logError("Action Flow", "Could not execute Page Graphics Upgrade settings change action. No page specified.");
		}
	}

	/**
	 * True only for an upgrade id of 1 or more; 0 or a negative id counts as removing the upgrade
	 * and switches the summary to the no-upgrade message.
	 */
	private boolean isNotRemovingUpgrade()
	{
		int upgradeId = (int) getData("kUI");
		if (upgradeId < 1)
			return false;
		return true;
	}
	
	@Override
	public Pane getActionLayout(int width, int rad_lt, int rad_lb, int rad_rt, int rad_rb)
	{
		InlineActionContainer inlineContainer = new InlineActionContainer(this);
		Pair<String, String> names = getGraphicsUpgradeNames();
		ActionTextOnlyBuilder textBuilder = new ActionTextOnlyBuilder();
		
		// With option name Blue on upgrade titled Glow the text reads "Set Page Graphics Upgrade
		// settings Blue from Glow".
		if (isNotRemovingUpgrade())
		{
			textBuilder.addNormal("Set Page Graphics Upgrade settings ");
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
	 * Yields (title, option name); falls back to ("-", "-") for an id below 1, ("_", "_") when
	 * optionId is missing (optInt gives -1) or not positive, and (title, "-") if no current option
	 * exists after loading.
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
