/*
 * Action that asks one OBS browser source, stored by name under KEY_SOURCE, to refresh itself. Its
 * editor row offers a searchable list of source names filtered to browser sources, and a selection
 * writes the chosen name back into the action's data. doAction reads that name, looks it up
 * through the Obs singleton and calls doBrowserRefresh on the result.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsBrowserSourceRefreshAction extends BaseAction
{

	public static final String TYPE = "OBS_REFRESH_BROWSER_SOURCE";
	/**
	 * Filled once when the class loads, with the same six codes ObsConnectAction uses.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_SOURCE = "kS";
	private static final String KEY_TEXT = "kT";


	public ObsBrowserSourceRefreshAction() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("ObsAction.title_refresh_browser_source")); //$NON-NLS-1$
		setInfo("kMN", Messages.getString("ObsAction.title_refresh_browser_source")); //$NON-NLS-1$
		setInfo("kCI", 6);
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 26);
		setInfo("link_ref", "obs-refresh-browser-source");
		
		// The source name starts empty until the user picks one in the layout.
		addData(KEY_SOURCE, "");
	}

	public void doAction(LocalStates localstate)
	{
		Obs.get().getSourceByName((String)getData(KEY_SOURCE)).doBrowserRefresh();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom)
	{

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsBrowserSourceRefreshAction.source_prefix"));
		// Each selection is stored through updateData, so the next doAction refreshes the newly
		// chosen source.
		container.addSearchableList(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_SOURCE), Obs.get().getFilteredSourcesStrings("browser"), (newValue)->{
			updateData(KEY_SOURCE, (String)newValue);
		});

		return container;
	}



}
