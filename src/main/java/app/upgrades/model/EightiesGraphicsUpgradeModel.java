/*
 * Describes the 80's graphics upgrade as two options, Neon and HiFi button, each with a thickness,
 * a colour and an outer margin setting. No CSS is built here; only the option list, title and id
 * are defined.
 */
package app.upgrades.model;

import app.upgrades.BaseUpgradeModel;
import app.upgrades.GraphicsUpgradeOption;
import app.upgrades.GraphicsUpgradeOptionSetting;

public class EightiesGraphicsUpgradeModel extends BaseUpgradeModel {

	public EightiesGraphicsUpgradeModel() {
		// Clearing the inherited option list first ensures each instance holds only these two
		// options.
		options.clear();
		
		/* Neon */
		GraphicsUpgradeOption option = new GraphicsUpgradeOption(1, "Neon", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		option = new GraphicsUpgradeOption(2, "HiFi button", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
	}

	@Override
	public String getTitle() {
		return "80's Graphics Upgrade";
	}

	@Override
	public int getId() {
		return 301;
	}

}
