/*
 * Describes the Edge graphics upgrade and turns its stored settings into JavaFX inline CSS. The
 * constructor registers nine options, each with keyed settings and their allowed ranges. Options
 * whose third constructor argument is 1 are styled per object by getBackgroundCssForOption, which
 * reads live option values. Options 5, 6 and 9, whose third argument is 2, are styled for the
 * whole page by getPageBackgroundCss, which reads the same setting keys from saved JSON instead.
 * Every method builds its CSS string from scratch and keeps no state between calls, so calls can
 * come in any order.
 */
package app.upgrades.model;

import app.core.MainJavaFXApp;
import app.core.fonts.FontApi;
import app.core.fonts.TPFont;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.frames.Messages;
import app.section.pages.PreviewDeviceData;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.GraphicsUpgradeOption;
import app.upgrades.GraphicsUpgradeOptionSetting;
import app.upgrades.UpgradeWarningInfo;
import app.utils.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EdgeGraphicsUpgradeModel extends BaseUpgradeModel {

	public EdgeGraphicsUpgradeModel() {
		// The inherited options list is cleared first so that an instance holds exactly the nine
		// options below, whatever the base class may have added.
		options.clear();
		
		/* Square Border */
		GraphicsUpgradeOption option = new GraphicsUpgradeOption(1, "Square Border", 1);
		// The setting keys here ("kT", "kC", "kM", "kR" and so on) must match the keys the CSS
		// builders read. Integer settings are percentages of the shorter side, limited by the
		// given minimum and maximum.
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		/* Rounded Border */
		option = new GraphicsUpgradeOption(2, "Rounded Border", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 1, 40));
		options.add(option);
		
		/* Max Rounded Border */
		option = new GraphicsUpgradeOption(3, "Max Rounded Border", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		/* Label Line Background */
		option = new GraphicsUpgradeOption(4, "Label Line Background", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Label Color"));
		options.add(option);
		
		/* Color row or column */
		option = new GraphicsUpgradeOption(5, "Color Rows or Colums", 2);
		// The choice labels double as switch keys in getColumnsAndRowColoring, so renaming one
		// here breaks the matching case there.
		ArrayList<String> rowColumnOptions = new ArrayList<String>();
		rowColumnOptions.add("Rows Bottom");
		rowColumnOptions.add("Rows Top");
		rowColumnOptions.add("Rows Top & Bottom");
		rowColumnOptions.add("Columns Left");
		rowColumnOptions.add("Columns Right");
		rowColumnOptions.add("Columns Left & Right");
		option.addSetting(new GraphicsUpgradeOptionSetting("kRC", "choice", "Color Row or Columm:", rowColumnOptions, "Rows Bottom"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kCC", "int", "Row or Column count", 0, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kBC", "color", "Color"));
		options.add(option);
		
		/* Page Border */
		option = new GraphicsUpgradeOption(6, "Page Border", 2);
		option.addSetting(new GraphicsUpgradeOptionSetting("kBS", "int", "Border size", 0, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kBC", "color", "Color"));
		options.add(option);
		
		/* Circle Border */
		option = new GraphicsUpgradeOption(7, "Circle Border", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		// One side list is shared by the widget border (option 8) and the page border (option 9).
		// Its strings are the switch keys in getCssSingleSidedBorderOption and
		// getPageSingleSidedBorder.
		ArrayList<String> sides = new ArrayList<String>();
		sides.add("Left");
		sides.add("Right");
		sides.add("Top");
		sides.add("Bottom");
		
		/* Single Sided Border Widget */
		option = new GraphicsUpgradeOption(8, "Single Sided Border", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 50));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kO", "choice", "Side:", sides, "Bottom"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		/* PageSingle Sided Border */
		option = new GraphicsUpgradeOption(9, "Single Side Border", 2);
		option.addSetting(new GraphicsUpgradeOptionSetting("kO", "choice", "Side", sides, "Top"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kBS", "int", "Size", 0, 50));
		option.addSetting(new GraphicsUpgradeOptionSetting("kBC", "color", "Color"));
		options.add(option);
	}

	@Override
	public String getTitle() {
		return "Edges Graphics Upgrade";
	}

	@Override
	public int getId() {
		// The same id, 101, is passed to UpgradeWarningInfo in getUpgradeWarningInfo, so the two
		// values must stay equal.
		return 101;
	}
	
	@Override
	public BaseUpgradeModel newInstance() {
		// Returns a fresh model with its own newly built option list, not a copy of this one's
		// current setting values.
		return new EdgeGraphicsUpgradeModel();
	}

	/**
	 * Picks a CSS builder by option id for a single touch object. A null option, and any id not
	 * handled here (such as the page-level ids 5, 6 and 9), gives an empty string. rawSizeWidth
	 * and rawSizeHeight are the object's pixel size, which the builders scale percentage settings
	 * against.
	 */
	public static String getBackgroundCssForOption(GraphicsUpgradeOption option, TouchObject touchObject, int rawSizeWidth, int rawSizeHeight, 
			String bgColor1, String bgColor2, int bgDirection, boolean isTransparent, double maxRoundness) {
		String result = "";
		if (option == null) {
			return result;
		}
		
		switch (option.getId()) {
		case 1:		/* Square Border */
		case 2:		/* Rounded Border */
			// Options 1 and 2 share one builder. Option 1 has no "kR" setting, so its roundness
			// falls back to 0 and its corners come out square.
			result = getCssBorderOption(option, bgColor1, bgColor2, bgDirection, isTransparent, rawSizeWidth, rawSizeHeight);
			break;
		case 3:		/* Max Rounded Border */
			result = getCssBorderCirculairOption(option, bgColor1, bgColor2, bgDirection, isTransparent, rawSizeWidth, rawSizeHeight);
			break;
		case 4:		/* Label Line Background */
			result = getCssTitleOption(option, touchObject, bgColor1, bgColor2, bgDirection, isTransparent, rawSizeWidth, rawSizeHeight);
			break;
		case 7:		/* Circle Border */
			// maxRoundness goes only to the circle builder, which uses it as the circle's radius.
			result = getCssCircleBackgroundOption(option, bgColor1, bgColor2, bgDirection, isTransparent, maxRoundness, rawSizeWidth, rawSizeHeight);
			break;
		case 8:		/* Single Sided Border */
			result = getCssSingleSidedBorderOption(option, bgColor1, bgColor2, bgDirection, isTransparent, rawSizeWidth, rawSizeHeight);
			break;
		}
		
		return result;
	}
	
	private static String getCssTitleOption(GraphicsUpgradeOption option, TouchObject touchObject, String bgColor1, String bgColor2,
			int bgDirection, boolean isTransparent, int rawSizeWidth, int rawSizeHeight) {
		String css = "";
		
		// The background
		if (!isTransparent) {
			// Gradient direction: 2 runs left to right, 3 runs diagonally to the bottom right, and
			// any other value runs top to bottom. When isTransparent is set, no background rule is
			// written at all.
			if (bgDirection == 2) {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgColor1 + ", " + bgColor2 + ");";
			} else if (bgDirection == 3) {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			} else {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			}
		}
		
		
		int size = option.getSettingsValue("kT", 1);
		int rawSize = 0;
		// The horizontal text offset is a percentage of the width. For example, a width of 200
		// with an offset of 5 leaves 190 pixels for measuring the title.
		double textHorizontalOffset = rawSizeWidth * 0.01f * touchObject.getTextHorizontalOffset();
		// The font size is 12% of the width of one spanned column. A text size of -1 scales it
		// back up by the span. Any other text size scales it relative to 12; for example, a base
		// of 24 with text size 18 becomes 24 × 1.5 = 36.
		double fontSize = (rawSizeWidth / touchObject.getSpanColumns()) * 0.12;
		if (touchObject.getTextSize() == -1) {
			if (touchObject.getSpanColumns() > 1) {
				fontSize *= touchObject.getSpanColumns();
			}
		} else {
			fontSize *= (touchObject.getTextSize() / 12.0f); 
		}
		TPFont font = FontApi.getFontByFamilyName(touchObject.getFontFamily());
		if (font != null) {
			// The measured title height is rounded up when the font is found by family name.
			// Otherwise the CSS name of the family is measured against a fixed 16-pixel inset.
			rawSize = (int) Math.ceil(Tools.getTextHeight(touchObject.getTitle(), rawSizeWidth - textHorizontalOffset, font.getFullName(), fontSize));
		} else {
			rawSize = (int) Tools.getTextHeight(touchObject.getTitle(), rawSizeWidth - 16, FontApi.translateFontSimpleNameToCssName(touchObject.getFontFamily()), fontSize);
		}
		// The band is the title's height plus 20%. For example, a title 30 pixels tall gives a
		// 36-pixel band. This replaces the "kT" value read above.
		size = (int) (rawSize * 1.2);
		
		String color = option.getSettingsValue("kC", "#ffffff");
		
		// The band is drawn as a thick top border for text position 1 and a bottom border for text
		// position 3. For any other position no width or style is written, and only the border
		// colour below is set.
		switch (touchObject.getTextPosition()) {
		case 1:
			css += "-fx-border-style: solid none none none;";
			css += "-fx-border-width: " + size + " 0 0 0;";
			break;
		case 3:
			css += "-fx-border-style: none none solid none;";
			css += "-fx-border-width: 0 0 " + size + " 0;";
			break;
		}
		
		// just the option color
		css += "-fx-border-color: " + color + ";";
		
		return css;
	}
	
	private static String getCssSingleSidedBorderOption(GraphicsUpgradeOption option, String bgColor1, String bgColor2,
			int bgDirection, boolean isTransparent, int rawSizeWidth, int rawSizeHeight) {
		String css = "";
		
		// The background
		if (!isTransparent) {
			if (bgDirection == 2) {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgColor1 + ", " + bgColor2 + ");";
			} else if (bgDirection == 3) {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			} else {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			}
		}
		
		
		int size = option.getSettingsValue("kT", 1);
		// Thickness is a percentage of the shorter side. For example, a 200×100 object with "kT"
		// set to 5 gives (int)(100 × 0.01 × 5) = 5 pixels.
		size = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * size);
		int margin = option.getSettingsValue("kM", 0);
		margin = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * margin);
		String color = option.getSettingsValue("kC", "#ffffff");
		String side = option.getSettingsValue("kO", "Bottom");
		
		// JavaFX border lists run top, right, bottom, left, so each case puts the width and the
		// solid style in the same slot. A side string that matches no case leaves only the colour
		// rule.
		switch (side) {
		case "Top":
			css += "-fx-border-style: solid none none none;";
			css += "-fx-border-width: " + size + " 0 0 0;";
			break;
		case "Left":
			css += "-fx-border-style: none none none solid;";
			css += "-fx-border-width: 0 0 0 " + size + ";";
			break;
		case "Right":
			css += "-fx-border-style: none solid none none;";
			css += "-fx-border-width: 0 " + size + " 0 0;";
			break;
		case "Bottom":
			css += "-fx-border-style: none none solid none;";
			css += "-fx-border-width: 0 0 " + size + " 0;";
			break;
		}
		
		// just the option color
		css += "-fx-border-color: " + color + ";";
		
		return css;
	}

	private static String getCssCircleBackgroundOption(GraphicsUpgradeOption option, String bgColor1, String bgColor2,
			int bgDirection, boolean isTransparent, double maxRoundness, int rawSizeWidth, int rawSizeHeight) {
		String css = "";

		// The background
		if (!isTransparent) {
			if (bgDirection == 2) {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgColor1 + ", " + bgColor2 + ");";
			} else if (bgDirection == 3) {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			} else {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			}
		}
		
		
		int size = option.getSettingsValue("kT", 1);
		// Thickness and margin are both percentages of the shorter side, like the other widget
		// borders.
		size = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * size);
		int margin = option.getSettingsValue("kM", 0);
		margin = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * margin);
		// The margin shrinks the radius. For example, a maxRoundness of 50 on a 100-pixel shorter
		// side with "kM" set to 10 gives a radius of 40, so width and radius describe an 80-pixel
		// circle.
		maxRoundness -= margin;
		
		String color = option.getSettingsValue("kC", "#ffffff");
		
		// Pinning the preferred, minimum and maximum widths to the diameter stops the layout from
		// stretching the circle into an oval.
		css += "-fx-pref-width: " + (maxRoundness * 2) + ";";
		css += "-fx-min-width: " + (maxRoundness * 2) + ";";
		css += "-fx-max-width: " + (maxRoundness * 2) + ";";
		css += "-fx-border-radius: " + maxRoundness + ";";
		css += "-fx-background-radius: " + maxRoundness + ";";
		css += "-fx-border-color: " + color + ";";
		css += "-fx-border-width: " + size + ";";
		
		return css;
	}
	
	private static String getCssBorderCirculairOption(GraphicsUpgradeOption option, String bgColor1, String bgColor2,
			int bgDirection, boolean isTransparent, int rawSizeWidth, int rawSizeHeight) {
		String css = "";
		
		// The background
		if (!isTransparent) {
			if (bgDirection == 2) {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgColor1 + ", " + bgColor2 + ");";
			} else if (bgDirection == 3) {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			} else {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			}
		}
		
		
		int size = option.getSettingsValue("kT", 1);
		
		String color = option.getSettingsValue("kC", "#ffffff");
		// The line width is scaled against the shorter side and never falls below 1 pixel. The
		// fixed radius of 500 rounds the shape as far as its size allows.
		int lowestRibOfRectangle = Math.min(rawSizeWidth, rawSizeHeight);
		// The border line
		int lineSize = (int) (lowestRibOfRectangle * 0.01f * size);
		
		// just the option color
		css += "-fx-border-radius: 500;";
		css += "-fx-background-radius: 500;";
		css += "-fx-border-color: " + color + ";";
		css += "-fx-border-width: " + Math.max(lineSize, 1) + ";";
		
		return css;
	}
	
	private static String getCssBorderOption(GraphicsUpgradeOption option, String bgColor1, String bgColor2,
			int bgDirection, boolean isTransparent, int rawSizeWidth, int rawSizeHeight) {
		String css = "";
		
		// The background
		if (!isTransparent) {
			if (bgDirection == 2) {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgColor1 + ", " + bgColor2 + ");";
			} else if (bgDirection == 3) {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			} else {
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			}
		}
		
		
		int size = option.getSettingsValue("kT", 1);
		
		String color = option.getSettingsValue("kC", "#ffffff");
		int roundness = option.getSettingsValue("kR", 0);
		// Both the radius and the line width are percentages of the shorter side. For example, a
		// 200×100 object with "kR" 10 and "kT" 3 gives a radius of 10 and a line width of 3.
		int lowestRibOfRectangle = Math.min(rawSizeWidth, rawSizeHeight);
		// radius of the total button
		int radius = (int) (lowestRibOfRectangle * 0.01f * roundness);
		
		// The border line
		int lineSize = (int) (lowestRibOfRectangle * 0.01f * size);
		
		
		// just the option color
		css += "-fx-border-radius: " + radius + ";";
		// The background radius is 2 larger than the border radius.
		css += "-fx-background-radius: " + (radius + 2) + ";";
		css += "-fx-border-color: " + color + ";";
		css += "-fx-border-width: " + Math.max(lineSize, 1) + ";";
		
		return css;
	}

	/**
	 * Chooses the page-level builder from the saved "optionId". A missing id reads as 0, and any
	 * id other than 5, 6 or 9 gives an empty string.
	 */
	public static String getPageBackgroundCss(JSONObject data, TemplatePage page, PreviewDeviceData previewDevice) {
		String css = "";
		
		// The choosen option
		int optionId = data.optInt("optionId");
		switch (optionId) {
		case 5:
			return getColumnsAndRowColoring(data, page, previewDevice);
		case 6:
			return getBorderColoring(data, previewDevice.getFieldWidth(), previewDevice.getFieldHeight());
		case 9:
			return getPageSingleSidedBorder(data, previewDevice.getFieldWidth(), previewDevice.getFieldHeight());
		}
		
		return css;
	}
	
	private static String getPageSingleSidedBorder(JSONObject data, float fieldWidth, float fieldHeight) {
		String css = "";
		String color = "#ffffff";
		int size = 1;
		String side = "Top";
		
		// Page sizes are percentages of the shorter field side. For example, a 400×300 field with
		// "kBS" set to 5 gives (int)(5 × 3) = 15 pixels.
		float onePercent = 0.01f * Math.min(fieldWidth, fieldHeight);
		
		// Each array element holds setting keys. When a key appears more than once, the later
		// value wins, and a missing key keeps the default set above.
		JSONArray dataArray = data.getJSONObject("data").getJSONArray("array");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject item = dataArray.getJSONObject(i);
			
			if (item.has("kBS")) {
				size = item.getInt("kBS");
				size = (int) (size * onePercent);
			}
			if (item.has("kBC")) {
				color = item.getString("kBC");
				// The first three characters of the stored colour are dropped, and FF is appended
				// as a fully opaque alpha suffix.
				color = "#" + color.substring(3) + "FF";
			}
			if (item.has("kO")) {
				side = item.getString("kO");
			}
		}
		
		switch (side) {
		case "Top":
			css += "-fx-border-style: solid none none none;";
			css += "-fx-border-width: " + size + " 0 0 0;";
			break;
		case "Left":
			css += "-fx-border-style: none none none solid;";
			css += "-fx-border-width: 0 0 0 " + size + ";";
			break;
		case "Right":
			css += "-fx-border-style: none solid none none;";
			css += "-fx-border-width: 0 " + size + " 0 0;";
			break;
		case "Bottom":
			css += "-fx-border-style: none none solid none;";
			css += "-fx-border-width: 0 0 " + size + " 0;";
			break;
		}
		
		css += "-fx-border-color: " + color + ";";
		
		return css;
	}

	private static String getBorderColoring(JSONObject data, float fieldWidth, float fieldHeight) {
		String css = "";
		
		String color = "#ffffff";
		int size = 1;
		
		float onePercent = 0.01f * Math.min(fieldWidth, fieldHeight);
		
		// The JSON must contain "data" holding an "array"; without them the lookups throw rather
		// than return the default CSS.
		JSONArray dataArray =  data.getJSONObject("data").getJSONArray("array");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject item = dataArray.getJSONObject(i);
			
			// Border size
			if (item.has("kBS")) {
				size = item.getInt("kBS");
				size = (int) (size * onePercent);
			}
			
			// color
			if (item.has("kBC")) {
				color = item.getString("kBC");
				// This applies the same colour rewrite as the other page builders: drop the first
				// three characters, then append FF.
				color = "#" + color.substring(3) + "FF";
			}
		}
		
		css += "-fx-border-color: " + color + ";";
		css += "-fx-border-width: " + size + ";";
		
		return css;
	}

	private static String getColumnsAndRowColoring(JSONObject data, TemplatePage page, PreviewDeviceData previewDevice) {
		String css = "";
		
		String color = "#ffffff";
		int count = 1;
		String type = "Columns Right";
		
		JSONArray dataArray = data.getJSONObject("data").getJSONArray("array");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject item = dataArray.getJSONObject(i);
			
			// Which rows or columns get colored
			if (item.has("kRC")) {
				type = item.getString("kRC");
			}
			
			// The amount of columns/rows
			if (item.has("kCC")) {
				count = item.getInt("kCC");
			}
			
			if (item.has("kBC")) {
				color = item.getString("kBC");
				color = "#" + color.substring(3) + "FF";
			}
		}
		
		// The count is capped at the page's row count for the row choices and at its column count for the column choices.
		count = Math.min(count, type.startsWith("Columns") ? page.getColumns() : page.getRows());
		
		int buttonSpacing = (int) (page.getButtonMargin() * previewDevice.getOnePercent());
		int fieldMargin = (int) (page.getFieldMargin() * previewDevice.getOnePercent());
		// One cell's size is the field minus both field margins and the gaps between cells,
		// divided by the number of cells. For example, a 400-pixel field with 4 rows, a margin of
		// 10 and spacing of 5 gives (400 − 20 − 15) / 4 = 91.
		int rowSize = (previewDevice.getFieldHeight() - (fieldMargin * 2) - (((page.getRows()-1) * buttonSpacing))) / page.getRows();
		int columnSize = (previewDevice.getFieldWidth() - (fieldMargin * 2) - (((page.getColumns()-1) * buttonSpacing))) / page.getColumns();
		
		// The band covers count cells, the gaps between them, one field margin and the grouped
		// offset. With the numbers above and a count of 2, that is 182 + 10 + 5 + offset.
		int totalHeight = ((rowSize * count) + (fieldMargin) + (buttonSpacing * (count-1)) + previewDevice.getVerticalOffsetGrouped());
		int totalWidth = ((columnSize * count) + (fieldMargin) + (buttonSpacing * (count-1)) + previewDevice.getHorizontalOffsetGrouped());
		
		css += "-fx-border-color: " + color + ";";
		
		// The coloured band is drawn as a thick border on the chosen edge or edges, so it paints
		// over the outer rows or columns of the page. A type that matches no case leaves only the
		// colour rule.
		switch (type) {
		case "Rows Bottom":
			css += "-fx-border-width: 0 0 " + totalHeight + " 0;";
			css += "-fx-border-style: none none solid none;";
			break;
		case "Rows Top":
			css += "-fx-border-width: " + totalHeight + " 0 0 0;";
			css += "-fx-border-style: solid none none none;";
			break;
		case "Rows Top & Bottom":
			css += "-fx-border-width: " + totalHeight + " 0 " + totalHeight + " 0;";
			css += "-fx-border-style: solid none solid none;";
			break;
		case "Columns Left":
			css += "-fx-border-width: 0 0 0 " + totalWidth + ";";
			css += "-fx-border-style: none none none solid;";
			break;
		case "Columns Right":
			css += "-fx-border-width: 0 " + totalWidth + " 0 0;";
			css += "-fx-border-style: none solid none none;";
			break;
		case "Columns Left & Right":
			css += "-fx-border-width: 0 " + totalWidth + " 0 " + totalWidth + ";";
			css += "-fx-border-style: none solid none solid;";
			break;
		}
		
		return css;
	}

	@Override
	public UpgradeWarningInfo getUpgradeWarningInfo() {
		// The id 101 matches getId.
		return new UpgradeWarningInfo(101, -1, Messages.getString("EdgeGraphicsUpgrade.buy_on_mobile_warning_title"),
				Messages.getString("EdgeGraphicsUpgrade.buy_on_mobile_warning_text"), "/resources/promo_page_edge_gu.png",
				MainJavaFXApp.touchPortalUrl + "/faq.php?faqId=what-is-the-edge-graphics-upgrade");
	}
}
