/*
 * Deprecated action whose doAction only obtains the Obs singleton and discards it, so any
 * connecting happens as a side effect of Obs.get(). It stores no user data; its type string is
 * fixed and its user string reuses the connect menu label.
 */
package app.integrations.obs.v2.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;

import java.util.HashSet;

@Deprecated
public class ObsConnectAction extends BaseAction
{
	private static final long serialVersionUID = 3672860477389382372L;
	public static final String TYPE = "OBS_CONNECT";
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

	public ObsConnectAction() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", "OBS Connect action"); //$NON-NLS-1$
		setInfo("kMN", Messages.getString("MainFrame.MenuItem_connect_with_obs")); //$NON-NLS-1$
		setInfo("kCI", 6);
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kISC", false);
	}

	public void doAction(LocalStates localstate)
	{
		// The return value is unused; only the side effects of getting the singleton matter here.
		Obs.get();
	}

	@Override
	public String getTypeString()
	{
		return "OBS";
	}

	@Override
	public String getUserDataString()
	{
		return Messages.getString("MainFrame.MenuItem_connect_with_obs");
	}
}
