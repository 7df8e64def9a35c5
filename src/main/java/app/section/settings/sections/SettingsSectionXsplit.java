/*
 * Builds the XSplit settings page with an explanatory text entry and a port text field. Only the
 * port is saved or reset. Its save condition checks that the trimmed text is an integer from 1 to
 * 65535 and returns a code, which the failed-save handler turns into an error popup.
 */
package app.section.settings.sections;

import app.core.alert.TpPopup;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.settings.SettingsOption;
import app.section.settings.SettingsOptionTypeEnum;
import app.utils.ColorUtil;

import javafx.scene.layout.VBox;

public class SettingsSectionXsplit extends SettingsSection
{
	private SettingsOption optionPort 	= null;
	private SettingsOption optionExplain= null;
	
	public SettingsSectionXsplit()
	{
		super(2, 10, Messages.getString("Settings.option.xsplit"), "cat_xsplit.png");
		
		// Only the no-argument constructor sets the section color string.
		setColorString(ColorUtil.getHexStringFromColor(ThemeUtil.MULTI_COLOR_THEME.getPrimaryColor(18)));
		
		createOptions();
	}
	
	public SettingsSectionXsplit(int type, String title, String iconName)
	{
		super(2, 10, title, iconName);
		
		createOptions();
	}
	
	@Override
	public void attachSettingControls(VBox parent)
	{
		addSectionTitle(parent, null, true, null);
		
		addOption(parent, optionExplain);
		addOption(parent, optionPort);
	}

	@Override
	public boolean save()
	{
		// The explanation entry is display text only, so the port is the only value saved here and
		// the only one reset.
		if(!optionPort.saveValue())
			return false;		
		
		return true;	
	}

	@Override
	public void reset()
	{
		optionPort.reset();
	}

	@Override
	protected void createOptions()
	{
		createOptionExplain();
		createOptionPort();
	}
	
	private void createOptionExplain()
	{
		optionExplain=new SettingsOption.Builder()
		.type(SettingsOptionTypeEnum.TYPE_TEXT)
		.title(Messages.getString("SettingsFrame.xsplit_explain"))
		.build();
	}
	
	private void createOptionPort()
	{
		// Save condition codes: 0 = ok, 900 = port out of range, 901 = not a number
		optionPort=new SettingsOption.Builder()
		.type(SettingsOptionTypeEnum.TYPE_TEXTFIELD)
		.title(Messages.getString("SettingsFrame.Label_xsplit_plugin_port"))
		.storedValue(Pref.get().getXsplitPort())
		.saveCondition((value)->
		{
			// Example: " 8080 " trims to 8080 and returns 0, "0" returns 900, and "abc" returns
			// 901.
			String text=((String)value).trim();
			
			try
			{
				int port=Integer.parseInt(text);
				
				if(port<1 || port>65535)
					return 900;
			}
			catch(NumberFormatException nfe)
			{
				return 901;
			}
			
			return 0;
		})
		.saveFunction((value)->
		{
			String text=((String)value).trim();
			
			// Parses the text again rather than reusing the condition's result; an out-of-range
			// number returns without storing anything.
			int port=4455;
			
			try
			{
				port=Integer.parseInt(text);
				
				if(port<1 || port>65535)
					return;
			}
			catch(NumberFormatException nfe)
			{
			}
			
			Pref.get().setXsplitPort(port);
		})
		.onFailedSave((value)->
		{
			// Codes other than 900 and 901 show no popup.
			switch(value)
			{
			case 900:
				TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("SettingsFrame.ErrMessage_portnumber_incorrect"));
				break;
				
			case 901:
				TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("SettingsFrame.ErrMessage_portnumber_is_not_number"));
				break;
			}
		})
		.build();
	}
}
