/*
 * Defines a graphics upgrade whose constructor registers eight numbered button-background options,
 * each with keyed settings such as kC for color. The static getBackgroundCssForOption turns one
 * configured option into a JavaFX CSS string by switching on the option id and calling a single
 * generator. Each generateLc method reads the keys the constructor declared, derives pixel
 * coordinates from the button size, and returns -fx-shape, -fx-background-color or
 * -fx-background-radius declarations, so the string only lines up on a region of the size passed
 * in. The generateWf methods instead clear a StackPane, fill it with Path nodes and return an
 * empty string. The remaining static methods build the upgrade's warning and comparison panes from
 * localized messages.
 */
package app.upgrades.model;

import app.core.MainJavaFXApp;
import app.frames.Messages;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.GraphicsUpgradeOption;
import app.upgrades.GraphicsUpgradeOptionSetting;
import app.upgrades.UpgradeWarningInfo;
import app.utils.JavaFXUtils;
import app.utils.SvgUtil;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Path;

/**
 * Holds no instance state beyond the options list inherited from BaseUpgradeModel. Every rendering
 * helper is static and works only from the option passed in and the button geometry.
 */
public class RetroSciFiGraphicsUpgradeModel extends BaseUpgradeModel {
	
	/**
	 * These strings are both the choice text stored in the settings and the case labels the
	 * generators switch on, so a stored value matches a case only when its text is identical.
	 */
	private static final String DIRECTION_UP = "Up";
	private static final String DIRECTION_DOWN = "Down";
	private static final String DIRECTION_LEFT = "Left";
	private static final String DIRECTION_RIGHT = "Right";
	private static final String ORIENTATION_TOP_LEFT = "Top Left";
	private static final String ORIENTATION_TOP_RIGHT = "Top Right";
	private static final String ORIENTATION_BOTTOM_RIGHT = "Bottom Right";
	private static final String ORIENTATION_BOTTOM_LEFT = "Bottom Left";
	/**
	 * Side names for the line option. generateLcLine uses string literals with the same text as
	 * its case labels, so changing a value here also means changing those literals.
	 */
	private static final String TOP = "Top";
	private static final String BOTTOM = "Bottom";
	private static final String LEFT = "Left";
	private static final String RIGHT = "Right";
	/**
	 * Choices for the double-line option, used directly as case labels in generateLcDoubleLine.
	 */
	private static final String HORIZONTAL = "Horizontal";
	private static final String VERTICAL = "Vertical";
	/**
	 * Background modes read from kBG by the generateWf methods and compared ignoring case. Any
	 * text other than these three falls through to a solid fill.
	 */
	private static final String BACKGROUND_NONE = "None";
	private static final String BACKGROUND_FADED = "Faded Normal";
	private static final String BACKGROUND_GRADIENT_FADED = "Faded Gradient";

	public RetroSciFiGraphicsUpgradeModel() {
		super();
		
		// Empties the inherited options list before adding, so afterwards it holds only the eight
		// options built below, in this order.
		options.clear();
						
		GraphicsUpgradeOption option;				
						
		// The id given to each GraphicsUpgradeOption is the value getBackgroundCssForOption
		// switches on. The setting keys added here (kC, kO, kD, kS, kD1, kS1, kD2, kS2) are the
		// same keys the generators read, so a key has to be renamed on both sides together.
		option = new GraphicsUpgradeOption(1, "LC Block", 1);		
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Color"));
		options.add(option);
				
		// generateLcCorner matches the stored orientation text exactly against these four
		// constants. Any other text leaves all four radii at zero.
		ArrayList<String> orientationOptions = new ArrayList();		
		orientationOptions.add(ORIENTATION_TOP_LEFT);
		orientationOptions.add(ORIENTATION_TOP_RIGHT);
		orientationOptions.add(ORIENTATION_BOTTOM_RIGHT);
		orientationOptions.add(ORIENTATION_BOTTOM_LEFT);		
		option = new GraphicsUpgradeOption(2, "LC One Round Corner", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kO", "choice", "Orientation", orientationOptions, ORIENTATION_TOP_LEFT));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Color"));
		options.add(option);
		
		// The same list object is handed to both bullet options. generateLcBullet switches on
		// these four constants, and a value outside them yields only a background color.
		ArrayList<String> directionOptions = new ArrayList();
		directionOptions.add(DIRECTION_UP);
		directionOptions.add(DIRECTION_RIGHT);
		directionOptions.add(DIRECTION_DOWN);
		directionOptions.add(DIRECTION_LEFT);		
		option = new GraphicsUpgradeOption(3, "LC Open Bullet", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kD", "choice", "Direction", directionOptions, DIRECTION_RIGHT));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Color"));
		options.add(option);
		
		option = new GraphicsUpgradeOption(4, "LC Closed Bullet", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kD", "choice", "Direction", directionOptions, DIRECTION_RIGHT));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Color"));
		options.add(option);
				
		// generateLcDot lowercases the stored size before matching, so case differences do not
		// matter there, unlike the other choice settings.
		ArrayList<String> dotOptions = new ArrayList();
		dotOptions.add("Small");
		dotOptions.add("Medium");
		dotOptions.add("Large");
		dotOptions.add("Full");
		option = new GraphicsUpgradeOption(5, "LC Dot", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kD", "choice", "Size", dotOptions, "Medium"));		
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Color"));
		options.add(option);
		
		ArrayList<String> sideOptions = new ArrayList();
		sideOptions.add(TOP);
		sideOptions.add(RIGHT);
		sideOptions.add(BOTTOM);
		sideOptions.add(LEFT);
		// generateLcLine treats kS as a percentage of the button height for Top and Bottom, and of
		// the width for Left and Right.
		option = new GraphicsUpgradeOption(6, "LC Line", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kD", "choice", "Side", sideOptions, BOTTOM));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Size", 0, 99));
		options.add(option);
		
		ArrayList<String> doubleLineOptions = new ArrayList();
		doubleLineOptions.add(HORIZONTAL);
		doubleLineOptions.add(VERTICAL);
		// Id 8 is registered before id 7, so a list position and an id differ. Dispatch in
		// getBackgroundCssForOption goes by id only.
		option = new GraphicsUpgradeOption(8, "LC Double Line", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kD", "choice", "Sides", doubleLineOptions, HORIZONTAL));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Size", 0, 49));
		options.add(option);
		
		// Side 1 offers Top and Down, but generatLcConnectCorner tests only for top, so Down takes
		// its bottom branch. Side 2 is tested only for left, and every other value draws on the
		// right.
		ArrayList<String> sideAOptions = new ArrayList();
		sideAOptions.add(TOP);
		sideAOptions.add("Down");
		ArrayList<String> sideBOptions = new ArrayList();
		sideBOptions.add(LEFT);
		sideBOptions.add(RIGHT);
		option = new GraphicsUpgradeOption(7, "LC Connect Corner", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kD1", "choice", "Side 1", sideAOptions, TOP));
		// kS1 and kS2 give column and row counts. generatLcConnectCorner divides them by the
		// page's button grid size to decide how far the inner curve reaches.
		option.addSetting(new GraphicsUpgradeOptionSetting("kS1", "int", "Columns side 1", 0, 10));
		option.addSetting(new GraphicsUpgradeOptionSetting("kD2", "choice", "Side 2", sideBOptions, LEFT));
		option.addSetting(new GraphicsUpgradeOptionSetting("kS2", "int", "Rows side 2", 0, 10));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Color"));
		options.add(option);		
	}
	
	@Override
	public String getTitle() {
		return "RetroLC Graphics Upgrade";
	}
	
	/**
	 * getUpgradeWarningInfo repeats this 501 as a literal, so changing the id here leaves that one
	 * unchanged.
	 */
	@Override
	public int getId() {
		return 501;
	}
	
	/**
	 * Returns a fresh model whose constructor rebuilds the default option list, not a copy of this
	 * model's current settings.
	 */
	@Override
	public BaseUpgradeModel newInstance() {
		return new RetroSciFiGraphicsUpgradeModel();
	}
	
	/**
	 * Returns the CSS for one configured option. The result is empty for a null option or for an
	 * id with no case; otherwise it is whatever the matching generator builds from buttonWidth and
	 * buttonHeight. Only id 7 uses cols, rows and pageButtonMargin.
	 */
	public static String getBackgroundCssForOption(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight, int cols, int rows, float pageButtonMargin, StackPane background) {
		
		String result = "";
		
		// A null option returns the empty string here instead of reaching a generator, which would
		// dereference it.
		if (option == null)
			return result;
		
		switch (option.getId()) {
			case 1: {
				// A solid block needs no geometry, so only the option is passed.
				result = generateLcBlock(option);
				break;
			}
			case 2: {
				result = generateLcCorner(option, buttonWidth, buttonHeight);
				break;
			}
			case 3: {
				// Ids 3 and 4 share one generator; the boolean selects the open variant with a
				// separated bar (true) or the closed variant (false).
				result = generateLcBullet(option, true, buttonWidth, buttonHeight);
				break;
			}
			case 4: {
				result = generateLcBullet(option, false, buttonWidth, buttonHeight);
				break;
			}
			case 5: {
				result = generateLcDot(option, buttonWidth, buttonHeight);
				break;
			}
			case 6: {
				result = generateLcLine(option, buttonWidth, buttonHeight);
				break;
			}
			case 7: {
				// The connect-corner shape is the only one sized against the page's button grid,
				// so it alone needs the grid dimensions and margin.
				result = generatLcConnectCorner(option, buttonWidth, buttonHeight, cols, rows, pageButtonMargin);
				break;
			}
			case 8: {
				result = generateLcDoubleLine(option, buttonWidth, buttonHeight);
				break;
			}
		}
		 
		return result;
	}
	
	private static String generateWfConnector(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight) {
		
		String css = "";				
		
		return css;
	}	
	
	/**
	 * Draws into the supplied StackPane instead of returning CSS. It clears the pane, then adds up
	 * to three Path children in stacking order: an optional background shape, the outline lines,
	 * and the filled accent elements. Each child is scaled about its own center to leave the kM
	 * margin, and the returned string is always empty.
	 */
	private static String generateWfType6(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight, StackPane background) {
		
		String css = "";						
		
		background.getChildren().clear();
		// kM is a percentage of the smaller button side. For a 200×100 button with kM 10,
		// onePercent is 1.0 and margin is 10, which gives scaleX 180/200 = 0.9 and scaleY 80/100 =
		// 0.8.
		float onePercent = (float)Math.min(buttonWidth, buttonHeight) * 0.01f;
					
		int margin = (int) (option.getSettingsValue("kM", 0) * onePercent);
		
		double scaleX = (buttonWidth - (2*margin)) / (double)buttonWidth;    
		double scaleY = (buttonHeight - (2*margin)) / (double)buttonHeight;
		
		// Colors fall back to white. The faded modes cut the six hex digits out with substring(1,
		// 7), so the background color must be in #rrggbb form and at least seven characters long.
		String lineColor = option.getSettingsValue("kLC", "#ffffff");
		String elementColor = option.getSettingsValue("kEC", "#ffffff");
		String backgroundColor = option.getSettingsValue("kBC", "#ffffff");
		String backGroundOption = option.getSettingsValue("kBG");
		boolean isInnerLinesShown = option.getSettingsValue("kIL", true);			
		
		// Set up our "helper" defines
		int sideElement = 5;
		int sideElementHalf = 2;
		// Proportions are truncated to whole pixels. For a 200-wide, 80-high button, width125 is
		// 25, width25 is 50 and height25 is 20.
		int width125 = (int) (buttonWidth * 0.125f);
		int width25 = (int) (buttonWidth * 0.25f);
		int width35 = (int) (buttonWidth * 0.35f);
		int width30 = (int) (buttonWidth * 0.3f);
		int height25 = (int) (buttonHeight * 0.25f);
		int height90 = (int) (buttonHeight * 0.9f);
				
		// Any kBG value other than None draws a background shape. Its stroke width is zeroed
		// before the fill branch, whichever mode is chosen.
		if (!backGroundOption.equalsIgnoreCase(BACKGROUND_NONE)) {
			
			Path bgblock = new Path();			
			
			SvgUtil.addClosedShape(bgblock, new Point2D(sideElement, sideElement), new Point2D(buttonWidth - height25 - sideElementHalf, sideElement), new Point2D(buttonWidth - height25 - sideElementHalf, sideElement + height25), new Point2D(buttonWidth - sideElementHalf, sideElement + height25 + height25), new Point2D(buttonWidth - sideElementHalf, buttonHeight), new Point2D(width25, buttonHeight), new Point2D(sideElement, buttonHeight - width25));			
			SvgUtil.addHackDots(bgblock, buttonWidth, buttonHeight);
			
			bgblock.setStrokeWidth(0);
			
			if (backGroundOption.equalsIgnoreCase(BACKGROUND_FADED)) {
				// Color.web reads the six digits plus the appended pair as an eight-digit hex
				// color whose last pair is alpha. The fill keeps the hue but becomes translucent.
				String fadedColor = backgroundColor.substring(1, 7) + "32";								
				bgblock.setFill(Color.web(fadedColor));						
			} else if (backGroundOption.equalsIgnoreCase(BACKGROUND_GRADIENT_FADED)) {
				String fadedColor = backgroundColor.substring(1, 7) + "32";				
				Stop[] stops = new Stop[]{ new Stop(0, Color.web(fadedColor)), new Stop(1, Color.TRANSPARENT) };
				// The gradient uses absolute coordinates centered on the button and fades from the
				// translucent color at the center to fully transparent at half the button width.
				// buttonWidth/2 is integer division, so a width of 101 gives 50.
				bgblock.setFill(new RadialGradient(0,0,buttonWidth/2, buttonHeight/2, buttonWidth/2, false, CycleMethod.NO_CYCLE, stops));				
			}
			else {
				bgblock.setFill(Color.web(backgroundColor));
				bgblock.setStroke(Color.web(backgroundColor));
			}
				
			// Scale is set per node, so the background, lines and elements must all receive the
			// same factors to stay aligned with each other.
			bgblock.setScaleX(scaleX);
			bgblock.setScaleY(scaleY);
			
			background.getChildren().add(bgblock);		
		}	
		
		// All outline segments go into one Path so they share a single stroke and color.
		Path lines = new Path();
		
		SvgUtil.addPathLine(lines, sideElement, sideElement, buttonWidth - height25, sideElement);
		SvgUtil.addPathLine(lines, buttonWidth - height25, sideElement, buttonWidth - height25, sideElement + height25);
		SvgUtil.addPathLine(lines, buttonWidth - height25, sideElement + height25, buttonWidth, sideElement + height25 + height25);
		SvgUtil.addPathLine(lines, buttonWidth, sideElement + height25 + height25, buttonWidth, height90);

		SvgUtil.addPathLine(lines, width25, buttonHeight, buttonWidth - width35, buttonHeight);
		SvgUtil.addPathLine(lines, width25, buttonHeight, sideElement, buttonHeight - width25);
		SvgUtil.addPathLine(lines, sideElement, buttonHeight - width25, sideElement, sideElement);
		
		// kIL is read with true as its fallback. The four inner accent segments are drawn unless
		// the setting is false.
		if (isInnerLinesShown) {
			SvgUtil.addPathLine(lines, 0, buttonHeight - width30, 0, buttonHeight - width25 + sideElement);								
			SvgUtil.addPathLine(lines, 0, buttonHeight - width25 + sideElement, width25 - (sideElement*2), buttonHeight);							
			SvgUtil.addPathLine(lines, buttonWidth - height25 - width125, sideElementHalf, buttonWidth - height25 + (sideElement - sideElementHalf), sideElementHalf );								
			SvgUtil.addPathLine(lines, buttonWidth - height25 + (sideElement - sideElementHalf), sideElementHalf, buttonWidth - height25 + (sideElement - sideElementHalf), sideElementHalf + width125);						
		}
		
		lines.setFill(Color.web(lineColor));
		lines.setStroke(Color.web(lineColor));
		
		lines.setScaleX(scaleX);
		lines.setScaleY(scaleY);
		
		// Added after the background, so in the StackPane the lines stack above it.
		background.getChildren().add(lines);
		
		Path elements = new Path();
		
		// Two accent shapes, one at the top-left and one at the bottom-right. They are added last,
		// so they draw over the lines.
		SvgUtil.addClosedShape(elements, new Point2D(0, 0), new Point2D(width25, 0), new Point2D(width25 + sideElement, sideElement), new Point2D(sideElement, sideElement), new Point2D(sideElement, height25), new Point2D(0, height25 - sideElement));			
		SvgUtil.addClosedShape(elements, new Point2D(buttonWidth, height90), new Point2D(buttonWidth, buttonHeight), new Point2D(buttonWidth - width35, buttonHeight), new Point2D(buttonWidth - width35, buttonHeight - sideElement), new Point2D(buttonWidth - sideElement, buttonHeight - sideElement), new Point2D(buttonWidth - sideElement, height90));		
		SvgUtil.addHackDots(elements, buttonWidth, buttonHeight);
		
		elements.setFill(Color.web(elementColor));
		elements.setStroke(Color.web(elementColor));
		
		elements.setScaleX(scaleX);
		elements.setScaleY(scaleY);
		
		background.getChildren().add(elements);
		
		return css;	
	}
	
	/**
	 * Uses the same pane-drawing scheme as generateWfType6: clear the pane, then stack background,
	 * lines and elements, each scaled for the kM margin. The outline differs, with a notched
	 * upper-left edge and three element shapes placed on the right edge, the bottom-left and the
	 * upper-left. The returned string is always empty.
	 */
	private static String generateWfType5(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight, StackPane background) {		
		
		String css = "";						
		
		background.getChildren().clear();
		float onePercent = (float)Math.min(buttonWidth, buttonHeight) * 0.01f;
					
		int margin = (int) (option.getSettingsValue("kM", 0) * onePercent);
		
		double scaleX = (buttonWidth - (2*margin)) / (double)buttonWidth;    
		double scaleY = (buttonHeight - (2*margin)) / (double)buttonHeight;
		
		String lineColor = option.getSettingsValue("kLC", "#ffffff");
		String elementColor = option.getSettingsValue("kEC", "#ffffff");
		String backgroundColor = option.getSettingsValue("kBC", "#ffffff");
		String backGroundOption = option.getSettingsValue("kBG");
		boolean isInnerLinesShown = option.getSettingsValue("kIL", true);			
		
		int sideElement = 5;
		int width30 = (int) (buttonWidth * 0.3f);
		int width35 = (int) (buttonWidth * 0.35f);
		int width15 = (int) (buttonWidth * 0.15f);
		int width10 = (int) (buttonWidth * 0.1f);
		int height10 = (int) (buttonHeight * 0.1f);
		int height45 = (int) (buttonHeight * 0.45f);
		int height85 = (int) (buttonHeight * 0.85f);
		
		int linesize = 1;
		int thick = 3;
		// Evaluates to (int)((3 − 1) × 0.5) = 1, the one-pixel inset applied to the left-edge
		// lines and shapes.
		int thickHalfMinusLineSize = (int)( (thick - linesize) * 0.5f);
				
		if (!backGroundOption.equalsIgnoreCase(BACKGROUND_NONE)) {
			
			Path bgblock = new Path();
			
			// Background points are inset by thick plus that one pixel from the outline, so the
			// fill stays inside the drawn lines.
			SvgUtil.addClosedShape(bgblock, 
					new Point2D(buttonWidth - sideElement - thick, thickHalfMinusLineSize + thick),
					new Point2D(buttonWidth - sideElement - thick, buttonHeight - thickHalfMinusLineSize - thick),
					new Point2D(width15, buttonHeight - thickHalfMinusLineSize - thick),
					new Point2D(thickHalfMinusLineSize + thick, buttonHeight - width15),
					new Point2D(thickHalfMinusLineSize + thick, (width15 - thickHalfMinusLineSize + thick + width10)),
					new Point2D(width10, width15 - thickHalfMinusLineSize + thick),
					new Point2D(width35 - width15, width15 - thickHalfMinusLineSize + thick),
					new Point2D(width35, thick),
					new Point2D(buttonWidth - sideElement - thick, thick)
					);
			
			SvgUtil.addHackDots(bgblock, buttonWidth, buttonHeight);
			
			bgblock.setStrokeWidth(0);
			
			if (backGroundOption.equalsIgnoreCase(BACKGROUND_FADED)) {
				String fadedColor = backgroundColor.substring(1, 7) + "32";								
				bgblock.setFill(Color.web(fadedColor));						
			} else if (backGroundOption.equalsIgnoreCase(BACKGROUND_GRADIENT_FADED)) {
				String fadedColor = backgroundColor.substring(1, 7) + "32";				
				Stop[] stops = new Stop[]{ new Stop(0, Color.web(fadedColor)), new Stop(1, Color.TRANSPARENT) };
				bgblock.setFill(new RadialGradient(0,0,buttonWidth/2, buttonHeight/2, buttonWidth/2, false, CycleMethod.NO_CYCLE, stops));				
			}
			else {
				bgblock.setFill(Color.web(backgroundColor));
				bgblock.setStroke(Color.web(backgroundColor));
			}
				
			bgblock.setScaleX(scaleX);
			bgblock.setScaleY(scaleY);
			
			background.getChildren().add(bgblock);		
		}	
		
		Path lines = new Path();
					
		// Right side
		SvgUtil.addPathLine(lines, buttonWidth - sideElement, 0, buttonWidth - sideElement, buttonHeight);
		SvgUtil.addPathLine(lines, buttonWidth - sideElement, buttonHeight, width30, buttonHeight);
		
		// Top
		SvgUtil.addPathLine(lines, width35, 0, buttonWidth - sideElement, 0);
		SvgUtil.addPathLine(lines, width35, 0, width35 - width15, width15 );	
		SvgUtil.addPathLine(lines, width35 - width15, width15, width15, width15);	
		
		// Left
		SvgUtil.addPathLine(lines, thickHalfMinusLineSize, (width15 - thickHalfMinusLineSize + thick + width15),  thickHalfMinusLineSize, buttonHeight - width15 - height10);
						
		SvgUtil.addHackDots(lines, buttonWidth, buttonHeight);
		
		lines.setFill(Color.web(lineColor));
		lines.setStroke(Color.web(lineColor));
		
		lines.setScaleX(scaleX);
		lines.setScaleY(scaleY);
		
		background.getChildren().add(lines);
		
		Path elements = new Path();		
				
		// A tab on the right edge spanning 45% to 85% of the height. For a 100-high button it runs
		// from y 45 to 85, with angled ends five pixels long.
		SvgUtil.addClosedShape(elements, new Point2D(buttonWidth - sideElement, height45), new Point2D(buttonWidth, height45 + sideElement), new Point2D(buttonWidth, height85 - sideElement), new Point2D(buttonWidth - sideElement, height85));			
		SvgUtil.addClosedShape(elements, new Point2D(width30, buttonHeight), new Point2D(width15, buttonHeight), new Point2D(thickHalfMinusLineSize, buttonHeight - width15), new Point2D(thickHalfMinusLineSize, buttonHeight - width15 - height10),new Point2D(thickHalfMinusLineSize + sideElement, buttonHeight - width15 - height10 + sideElement),new Point2D(thickHalfMinusLineSize + sideElement, buttonHeight -width15),new Point2D(width15, buttonHeight - sideElement),new Point2D(width30 - sideElement, buttonHeight - sideElement)  );
		SvgUtil.addClosedShape(elements, new Point2D(width15, width15 - thickHalfMinusLineSize), new Point2D(width15, width15 - thickHalfMinusLineSize + thick), new Point2D(width10, width15 - thickHalfMinusLineSize + thick), new Point2D(thick,width15 - thickHalfMinusLineSize + thick + width10),new Point2D(thick, width15 - thickHalfMinusLineSize + thick + width15),new Point2D(0, width15 - thickHalfMinusLineSize + thick + width15),new Point2D(0, width15 - thickHalfMinusLineSize + thick + width10),new Point2D(width10, width15 - thickHalfMinusLineSize)  ); 
		SvgUtil.addHackDots(elements, buttonWidth, buttonHeight);
		
		elements.setFill(Color.web(elementColor));
		elements.setStroke(Color.web(elementColor));
		
		elements.setScaleX(scaleX);
		elements.setScaleY(scaleY);
		
		background.getChildren().add(elements);
		
		return css;
	}
	
	/**
	 * Same pane-drawing scheme as the other Wf generators, with a diagonal cut across the top-left
	 * and the bottom-right corners. An optional disc in the bottom-right is controlled by kID. The
	 * returned string is always empty.
	 */
	private static String generateWfType4(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight, StackPane background) {

		String css = "";						
		
		background.getChildren().clear();
		float onePercent = (float)Math.min(buttonWidth, buttonHeight) * 0.01f;
					
		int margin = (int) (option.getSettingsValue("kM", 0) * onePercent);
		
		double scaleX = (buttonWidth - (2*margin)) / (double)buttonWidth;    
		double scaleY = (buttonHeight - (2*margin)) / (double)buttonHeight;
		
		String lineColor = option.getSettingsValue("kLC", "#ffffff");
		String elementColor = option.getSettingsValue("kEC", "#ffffff");
		String backgroundColor = option.getSettingsValue("kBC", "#ffffff");
		String backGroundOption = option.getSettingsValue("kBG");
		boolean isInnerLinesShown = option.getSettingsValue("kIL", true);		
		// kID is read with false as its fallback, so no disc is drawn unless it is set.
		boolean isDotShown = option.getSettingsValue("kID", false);		
		
		int sideElement = 5;
		int heightThird = (int) (buttonHeight * 0.3f);
		int heightFifth = (int) (buttonHeight * 0.2f);
		int width55 = (int) (buttonWidth * 0.55f);
		int width85 = (int) (buttonWidth * 0.85f);
		int height40 = (int) (buttonHeight * 0.4f);
		int height25 = (int) (buttonHeight * 0.25f);
		int height35 = (int) (buttonHeight * 0.35f);
		
		int linesize = 1;
		int thick = 3;
		int thickHalfMinusLineSize = (int)( (thick - linesize) * 0.5f);
		
		// The bottom accent is 30% of the button width long and rises 10% of the height up the
		// left edge.
		int elementLength = (int) (buttonWidth * 0.3f);
		int elementLengthTop = (int) (buttonHeight * 0.1f);
		
		if (!backGroundOption.equalsIgnoreCase(BACKGROUND_NONE)) {
			
			Path bgblock = new Path();
			
			SvgUtil.addClosedShape(bgblock, new Point2D(thickHalfMinusLineSize + thick, height25 + sideElement),
					new Point2D(thickHalfMinusLineSize + thick, buttonHeight - thickHalfMinusLineSize - thick ),
					new Point2D(buttonWidth - height40, buttonHeight - thickHalfMinusLineSize - thick),
					new Point2D(buttonWidth - thickHalfMinusLineSize - thick, buttonHeight - height40),
					new Point2D(buttonWidth - thickHalfMinusLineSize - thick, sideElement + thick),
					new Point2D(height25 + thickHalfMinusLineSize, sideElement + thick)		
					);
					
			SvgUtil.addHackDots(bgblock, buttonWidth, buttonHeight);
			
			bgblock.setStrokeWidth(0);
			
			if (backGroundOption.equalsIgnoreCase(BACKGROUND_FADED)) {
				String fadedColor = backgroundColor.substring(1, 7) + "32";								
				bgblock.setFill(Color.web(fadedColor));						
			} else if (backGroundOption.equalsIgnoreCase(BACKGROUND_GRADIENT_FADED)) {
				String fadedColor = backgroundColor.substring(1, 7) + "32";				
				Stop[] stops = new Stop[]{ new Stop(0, Color.web(fadedColor)), new Stop(1, Color.TRANSPARENT) };
				bgblock.setFill(new RadialGradient(0,0,buttonWidth/2, buttonHeight/2, buttonWidth/2, false, CycleMethod.NO_CYCLE, stops));				
			}
			else {
				bgblock.setFill(Color.web(backgroundColor));
				bgblock.setStroke(Color.web(backgroundColor));
			}
				
			bgblock.setScaleX(scaleX);
			bgblock.setScaleY(scaleY);
			
			background.getChildren().add(bgblock);		
		}	
		
		Path lines = new Path();
		
		SvgUtil.addPathLine(lines, thickHalfMinusLineSize, height25 + sideElement,  thickHalfMinusLineSize, buttonHeight - elementLengthTop);		
		SvgUtil.addPathLine(lines, thickHalfMinusLineSize, height25 + sideElement, height25 + thickHalfMinusLineSize, sideElement );								
		SvgUtil.addPathLine(lines, height25 + thickHalfMinusLineSize, sideElement, buttonWidth- thickHalfMinusLineSize, sideElement);						
		SvgUtil.addPathLine(lines, buttonWidth - thickHalfMinusLineSize, sideElement, buttonWidth - thickHalfMinusLineSize, buttonHeight - height40);
		SvgUtil.addPathLine(lines, buttonWidth - height40, buttonHeight - thickHalfMinusLineSize, buttonWidth - thickHalfMinusLineSize, buttonHeight - height40);
		SvgUtil.addPathLine(lines, elementLength, buttonHeight - thickHalfMinusLineSize, buttonWidth - height40, buttonHeight - thickHalfMinusLineSize);
		
		if (isInnerLinesShown) {						
			// line1Size is half of height25. On an 80-high button height25 is 20, so the short
			// inner strokes are 10 pixels long.
			int line1Size = (int)(height25/2.0f);
			int rightSpaced = buttonWidth - (thick*2);
			int bottomSpaced = buttonHeight - (thick*2);
		
			SvgUtil.addPathLine(lines, height25 + thickHalfMinusLineSize + (thick*2), (thick*2) + sideElement,  height25 + thickHalfMinusLineSize + width85 - width55, (thick*2) + sideElement);				
			SvgUtil.addPathLine(lines, height25 + thickHalfMinusLineSize + (thick*2), (thick*2) + sideElement,  (height25 + thickHalfMinusLineSize + (thick*2)) - line1Size, (thick*2) + sideElement + line1Size );
			SvgUtil.addPathLine(lines, rightSpaced, (thick*2) + sideElement, rightSpaced, (thick*2) + sideElement + line1Size);
			SvgUtil.addPathLine(lines, rightSpaced, (thick*2) + sideElement, rightSpaced - line1Size, (thick*2) + sideElement);
			
			int cornerSpacePos = buttonWidth - height40 - (thick*2);
			SvgUtil.addPathLine(lines, cornerSpacePos, bottomSpaced, (int)(cornerSpacePos - (elementLength * 0.75f)), bottomSpaced );
			SvgUtil.addPathLine(lines, cornerSpacePos, bottomSpaced, cornerSpacePos + line1Size, bottomSpaced - line1Size);
		}
		
		// This diagonal is drawn only when the disc is off and inner lines are on, so the disc and
		// this line never appear together.
		if (!isDotShown && isInnerLinesShown) {
			int displacement = (int)(height40 * 0.7f);
			SvgUtil.addPathLine(lines, buttonWidth - thickHalfMinusLineSize, buttonHeight - height40 + (thick*2), buttonWidth - thickHalfMinusLineSize - displacement, buttonHeight - height40 + (thick*2) + displacement);
		}
		
		SvgUtil.addHackDots(lines, buttonWidth, buttonHeight);
		
		lines.setFill(Color.web(lineColor));
		lines.setStroke(Color.web(lineColor));
		
		lines.setScaleX(scaleX);
		lines.setScaleY(scaleY);
		
		background.getChildren().add(lines);
		
		Path elements = new Path();
				
		SvgUtil.addClosedShape(elements, new Point2D(0, buttonHeight - elementLengthTop), new Point2D(thick, buttonHeight - elementLengthTop), new Point2D(thick, buttonHeight - thick), new Point2D(elementLength, buttonHeight - thick), new Point2D(elementLength, buttonHeight), new Point2D(0, buttonHeight));
		SvgUtil.addClosedShape(elements, new Point2D(height35, sideElement), new Point2D( height35 + sideElement, 0 ), new Point2D(width55 - sideElement, 0), new Point2D(width55, sideElement));
		
		if (isDotShown) {
			// The disc is centered a quarter of height40 in from the right and bottom edges, with
			// that same quarter passed as its size. On an 80-high button height40 is 32, so the
			// center is 8 pixels in from each edge.
			int midX = buttonWidth - (height40 / 4);
			// The "- +" is a minus followed by a unary plus, so this is simply buttonHeight −
			// height40/4.
			int midY = buttonHeight - + (height40 / 4);
			SvgUtil.addDisc(elements, midX, midY, height40 / 4);
		}
		
		SvgUtil.addHackDots(elements, buttonWidth, buttonHeight);
				
		elements.setFill(Color.web(elementColor));
		elements.setStroke(Color.web(elementColor));
		
		elements.setScaleX(scaleX);
		elements.setScaleY(scaleY);
		
		background.getChildren().add(elements);
		
		return css;
	}	
	
	/**
	 * Same pane-drawing scheme, with a straight left edge, a gap in the top line between 55% and
	 * 85% of the width filled by an element bar, and a cut bottom-right corner. Here kID falls
	 * back to true, so the corner disc is drawn by default, unlike generateWfType4. The returned
	 * string is always empty.
	 */
	private static String generateWfType3(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight, StackPane background) {
		
		String css = "";						
		
		background.getChildren().clear();
		float onePercent = (float)Math.min(buttonWidth, buttonHeight) * 0.01f;
					
		int margin = (int) (option.getSettingsValue("kM", 0) * onePercent);
		
		double scaleX = (buttonWidth - (2*margin)) / (double)buttonWidth;    
		double scaleY = (buttonHeight - (2*margin)) / (double)buttonHeight;
		
		String lineColor = option.getSettingsValue("kLC", "#ffffff");
		String elementColor = option.getSettingsValue("kEC", "#ffffff");
		String backgroundColor = option.getSettingsValue("kBC", "#ffffff");
		// The background mode falls back to None here, so no background is drawn when kBG is
		// unset.
		String backGroundOption = option.getSettingsValue("kBG", BACKGROUND_NONE);
		boolean isInnerLinesShown = option.getSettingsValue("kIL", true);		
		boolean isDotShown = option.getSettingsValue("kID", true);
		
		int sideElement = 5;
		int heightThird = (int) (buttonHeight * 0.3f);
		int heightFifth = (int) (buttonHeight * 0.2f);
		int width55 = (int) (buttonWidth * 0.55f);
		int width85 = (int) (buttonWidth * 0.85f);
		int height40 = (int) (buttonHeight * 0.4f);
		
		int linesize = 1;
		int thick = 3;
		int thickHalfMinusLineSize = (int)( (thick - linesize) * 0.5f);
		
		if (!backGroundOption.equalsIgnoreCase(BACKGROUND_NONE)) {
			
			Path bgblock = new Path();
			
			SvgUtil.addClosedShape(bgblock, new Point2D(sideElement + thick, thickHalfMinusLineSize + thick), new Point2D(sideElement + thick, buttonHeight - thick), new Point2D(buttonWidth - height40 - thick, buttonHeight - thick), new Point2D(buttonWidth - thick, buttonHeight - height40 - thick), new Point2D(buttonWidth - thick, thickHalfMinusLineSize + thick));					
			SvgUtil.addHackDots(bgblock, buttonWidth, buttonHeight);
			
			bgblock.setStrokeWidth(0);
			
			if (backGroundOption.equalsIgnoreCase(BACKGROUND_FADED)) {
				String fadedColor = backgroundColor.substring(1, 7) + "32";								
				bgblock.setFill(Color.web(fadedColor));						
			} else if (backGroundOption.equalsIgnoreCase(BACKGROUND_GRADIENT_FADED)) {
				String fadedColor = backgroundColor.substring(1, 7) + "32";				
				Stop[] stops = new Stop[]{ new Stop(0, Color.web(fadedColor)), new Stop(1, Color.TRANSPARENT) };
				bgblock.setFill(new RadialGradient(0,0,buttonWidth/2, buttonHeight/2, buttonWidth/2, false, CycleMethod.NO_CYCLE, stops));				
			}
			else {
				bgblock.setFill(Color.web(backgroundColor));
				bgblock.setStroke(Color.web(backgroundColor));
			}
				
			bgblock.setScaleX(scaleX);
			bgblock.setScaleY(scaleY);
			
			background.getChildren().add(bgblock);		
		}	
					
		Path lines = new Path();
		
		// Left side
		SvgUtil.addPathLine(lines, sideElement, thickHalfMinusLineSize, sideElement ,  buttonHeight);
				
		// Top
		SvgUtil.addPathLine(lines, sideElement, thickHalfMinusLineSize, width55, thickHalfMinusLineSize);
		// The top line is broken between width55 and width85, and the element bar drawn below
		// fills exactly that span, three pixels thick.
		SvgUtil.addPathLine(lines, width85, thickHalfMinusLineSize, buttonWidth, thickHalfMinusLineSize);
				
		// Right side
		SvgUtil.addPathLine(lines, buttonWidth, thickHalfMinusLineSize, buttonWidth, buttonHeight - height40);
		SvgUtil.addPathLine(lines, buttonWidth - height40, buttonHeight,  buttonWidth, buttonHeight - height40);
		
		// Bottom
		SvgUtil.addPathLine(lines, sideElement, buttonHeight, buttonWidth - height40, buttonHeight);
		
		if (isInnerLinesShown) {
			// The inner lines sit at twice the line thickness (6 pixels) in from the outer edges.
			SvgUtil.addPathLine(lines, sideElement + (thick*2), (thick*2), sideElement + width85 - width55 , (thick*2));		
			SvgUtil.addPathLine(lines, sideElement + (thick*2), (thick*2), sideElement + (thick*2) , heightFifth);								
			SvgUtil.addPathLine(lines, buttonWidth - (thick*2), thick*2, buttonWidth - (thick*2), buttonHeight - height40 - thick);							
			SvgUtil.addPathLine(lines, buttonWidth - (thick*2), buttonHeight - height40 - thick, buttonWidth - (thick*4), buttonHeight - height40 + (thick) );
		}
		
		SvgUtil.addHackDots(lines, buttonWidth, buttonHeight);
				
		lines.setFill(Color.web(lineColor));
		lines.setStroke(Color.web(lineColor));
		
		lines.setScaleX(scaleX);
		lines.setScaleY(scaleY);
		
		background.getChildren().add(lines);
		
		Path elements = new Path();
		
		SvgUtil.addClosedShape(elements, new Point2D(sideElement, heightThird), new Point2D(sideElement, buttonHeight - heightFifth), new Point2D(0, buttonHeight - heightFifth - sideElement), new Point2D(0, heightThird + sideElement));			
		SvgUtil.addClosedShape(elements, new Point2D(width55, 0), new Point2D(width85, 0), new Point2D(width85, thick), new Point2D(width55, thick));
		
		if (isDotShown) {
			int midX = buttonWidth - (height40 / 4);
			int midY = buttonHeight - + (height40 / 4);
			SvgUtil.addDisc(elements, midX, midY, height40 / 4);
		}
		
		SvgUtil.addHackDots(elements, buttonWidth, buttonHeight);
		
		elements.setFill(Color.web(elementColor));
		elements.setStroke(Color.web(elementColor));
		
		elements.setScaleX(scaleX);
		elements.setScaleY(scaleY);
		
		background.getChildren().add(elements);
		
		return css;	
	}
	
	/**
	 * Same pane-drawing scheme, with the top-right corner cut at a 45-degree angle of height25 and
	 * a bottom bar starting after the left accent. kIT controls a small triangle in the
	 * bottom-right, and kIL controls two inner strokes in the top-left. The returned string is
	 * always empty.
	 */
	private static String generateWfType2(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight, StackPane background) {
		
		String css = "";
				
		background.getChildren().clear();
				
		float onePercent = (float)Math.min(buttonWidth, buttonHeight) * 0.01f;
					
		int margin = (int) (option.getSettingsValue("kM", 0) * onePercent);
		
		double scaleX = (buttonWidth - (2*margin)) / (double)buttonWidth;    
		double scaleY = (buttonHeight - (2*margin)) / (double)buttonHeight;
		
		String lineColor = option.getSettingsValue("kLC", "#ffffff");
		String elementColor = option.getSettingsValue("kEC", "#ffffff");
		String backgroundColor = option.getSettingsValue("kBC", "#ffffff");
		String backGroundOption = option.getSettingsValue("kBG", BACKGROUND_NONE);
		boolean isInnerLinesShown = option.getSettingsValue("kIL", true);
		boolean isInnerTriangleShown = option.getSettingsValue("kIT", true);
		
		int sideElement = 5;
		int thick = 3;
		int linesize = 1;
		int thickHalfMinusLineSize = (int)( (thick - linesize) * 0.5f);
		// Truncated proportions: on a 100-high button heightThird is 33, heightQuarter 25 and
		// heightFifth 20, so the left tab spans y 33 to 80.
		int heightThird = (int) (buttonHeight * 0.33f);
		int heightQuarter = (int) (buttonHeight * 0.25f);
		int heightFifth = (int) (buttonHeight * 0.2f);
		int elementLength = (int) (buttonWidth * 0.3f);
		int elementLengthTop = (int) (buttonHeight * 0.1f);
		
		if (!backGroundOption.equalsIgnoreCase(BACKGROUND_NONE)) {
			
			Path bgblock = new Path();
			SvgUtil.addClosedShape(bgblock, new Point2D(sideElement + thick, 0 + thick), new Point2D(buttonWidth - heightQuarter - thick, 0 + thick), new Point2D(buttonWidth - thick - thickHalfMinusLineSize, heightQuarter + thick), new Point2D(buttonWidth - thick - thickHalfMinusLineSize, buttonHeight - thickHalfMinusLineSize- thick), new Point2D(sideElement + thick, buttonHeight - thickHalfMinusLineSize - thick));		
			SvgUtil.addHackDots(bgblock, buttonWidth, buttonHeight);
			
			bgblock.setStrokeWidth(0);
			
			if (backGroundOption.equalsIgnoreCase(BACKGROUND_FADED)) {
				String fadedColor = backgroundColor.substring(1, 7) + "32";								
				bgblock.setFill(Color.web(fadedColor));						
			} else if (backGroundOption.equalsIgnoreCase(BACKGROUND_GRADIENT_FADED)) {
				String fadedColor = backgroundColor.substring(1, 7) + "32";				
				Stop[] stops = new Stop[]{ new Stop(0, Color.web(fadedColor)), new Stop(1, Color.TRANSPARENT) };
				bgblock.setFill(new RadialGradient(0,0,buttonWidth/2, buttonHeight/2, buttonWidth/2, false, CycleMethod.NO_CYCLE, stops));				
			}
			else {
				bgblock.setFill(Color.web(backgroundColor));
				bgblock.setStroke(Color.web(backgroundColor));
			}
			
			bgblock.setScaleX(scaleX);
			bgblock.setScaleY(scaleY);
			
			background.getChildren().add(bgblock);		
		}	
		
		Path lines = new Path();
		
		// Left side
		SvgUtil.addPathLine(lines, sideElement + 1, 0, sideElement + 1,  buttonHeight - thick);
		
		// Bottom		
		SvgUtil.addPathLine(lines, (sideElement - thickHalfMinusLineSize) + elementLength, buttonHeight - thick, buttonWidth, buttonHeight - thick);
						
		// Right side
		SvgUtil.addPathLine(lines, buttonWidth, buttonHeight - thickHalfMinusLineSize, buttonWidth, heightQuarter);		
		
		// Top		
		SvgUtil.addPathLine(lines, buttonWidth, heightQuarter, buttonWidth - heightQuarter, 0);
		// The top edge returns to sideElement + 1, the same x as the left line, so the outline
		// meets at the top-left corner.
		SvgUtil.addPathLine(lines, buttonWidth - heightQuarter, 0,  sideElement + 1, 0 );
		
		// Inner accent lines
		if (isInnerLinesShown) {
			SvgUtil.addPathLine(lines, sideElement + (thick*2), thick*2, elementLength - thick, thick*2 );
			SvgUtil.addPathLine(lines, sideElement + (thick*2), thick*2, sideElement + (thick*2), (thick*2) + elementLengthTop);
		}
		
		SvgUtil.addHackDots(lines, buttonWidth, buttonHeight);
				
		lines.setFill(Color.web(lineColor));
		lines.setStroke(Color.web(lineColor));
		
		lines.setScaleX(scaleX);
		lines.setScaleY(scaleY);
		
		background.getChildren().add(lines);
			
		Path elements = new Path();
		
		SvgUtil.addClosedShape(elements, new Point2D(sideElement, heightThird), new Point2D(sideElement, buttonHeight - heightFifth), new Point2D(0, buttonHeight - heightFifth - sideElement), new Point2D(0, heightThird + sideElement));			
		SvgUtil.addClosedShape(elements, new Point2D(thick, buttonHeight - elementLengthTop), new Point2D(sideElement + thick, buttonHeight - elementLengthTop), new Point2D(sideElement + thick, buttonHeight - sideElement), new Point2D(elementLength + thick, buttonHeight - sideElement), new Point2D(elementLength + thick, buttonHeight), new Point2D(thick, buttonHeight));
		if (isInnerTriangleShown) {
			// The triangle's legs are 15% of the width and inset by twice the thickness. On a
			// 100-wide button they are 15 pixels, with the right-angle corner at (94, height − 6).
			int triangleSize = (int)(buttonWidth * 0.15f);
			int spaceFromBorder = (thick*2);
			SvgUtil.addClosedShape(elements, new Point2D(buttonWidth - spaceFromBorder, buttonHeight - spaceFromBorder),  new Point2D(buttonWidth - spaceFromBorder - triangleSize, buttonHeight - spaceFromBorder), new Point2D(buttonWidth - spaceFromBorder, buttonHeight - spaceFromBorder - triangleSize) );
		}
		SvgUtil.addHackDots(elements, buttonWidth, buttonHeight);
		
		elements.setFill(Color.web(elementColor));
		elements.setStroke(Color.web(elementColor));
		
		elements.setScaleX(scaleX);
		elements.setScaleY(scaleY);
		
		background.getChildren().add(elements);
		
		return css;
	}		
	
	/**
	 * Draws a frame of four edge lines and four corner pieces into the pane, then adds the
	 * background block. The block is added last, so it stacks above the lines and corners.
	 * Background handling here has only the two faded modes and a solid-fill branch. The returned
	 * string is always empty.
	 */
	private static String generateWfType1(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight, StackPane background) {
		
		String css = "";
				
		background.getChildren().clear();
				
		float onePercent = (float)Math.min(buttonWidth, buttonHeight) * 0.01f;
					
		int margin = (int) (option.getSettingsValue("kM", 0) * onePercent);
 		String lineColor = option.getSettingsValue("kLC", "#ffffff");
		String elementColor = option.getSettingsValue("kEC", "#ffffff");
		String backgroundColor = option.getSettingsValue("kBC", "#ffffff");
		String backGroundOption = option.getSettingsValue("kBG", BACKGROUND_NONE);
		
		// kR is also a percentage of the smaller side. Zero selects square corner pieces and any
		// other value rounded ones. A kR small enough that kR × onePercent is below 1 truncates to
		// 0 and also gives square corners.
		int roundness = (int) (option.getSettingsValue("kR", 0) * onePercent);
		
		double scaleX = (buttonWidth - (2*margin)) / (double)buttonWidth;
		double scaleY = (buttonHeight - (2*margin)) / (double)buttonHeight;
		
		// Corner arms are 30% of the smaller side: a 200×100 button gets elementLength (int)(100 ×
		// 0.3f) = 30.
		int elementLength = (int) (buttonWidth * 0.3f);
		
		if (buttonWidth > buttonHeight) {
			elementLength = (int) (buttonHeight * 0.3f);
		}
		
		int thick = 3;
		int linesize = 1;
		int thickHalfMinusLineSize = (int)( (thick - linesize) * 0.5f);
		
		// Edge lines run at a one-pixel inset and stop elementLength short of each corner, where
		// the corner pieces take over.
		int left = thickHalfMinusLineSize;
		int right = buttonWidth - thickHalfMinusLineSize;
		int top = thickHalfMinusLineSize;
		int bottom = buttonHeight - thickHalfMinusLineSize;
		
		Path lines = new Path();
		
		SvgUtil.addPathLine(lines, left, elementLength, left, buttonHeight - elementLength);
		SvgUtil.addPathLine(lines, elementLength, bottom, buttonWidth - elementLength, bottom);
		SvgUtil.addPathLine(lines, right, elementLength, right, buttonHeight - elementLength);
		SvgUtil.addPathLine(lines, elementLength, top, buttonWidth - elementLength, top);
		
		lines.setFill(Color.web(lineColor));
		lines.setStroke(Color.web(lineColor));

		lines.setScaleX(scaleX);
		lines.setScaleY(scaleY);
		
		background.getChildren().add(lines);
						
		Path corners = new Path();
		
		if (roundness == 0) {
		
			// Each closed shape is an L with arms elementLength long and thick wide. The corners
			// are drawn in the order top-left, top-right, bottom-left, bottom-right.
			SvgUtil.addClosedShape(corners, new Point2D(elementLength, 0), new Point2D(0, 0), new Point2D(0, elementLength), new Point2D(thick, elementLength), new Point2D(thick, thick), new Point2D(elementLength, thick));		
			SvgUtil.addClosedShape(corners, new Point2D(buttonWidth - elementLength, 0), new Point2D(buttonWidth, 0), new Point2D(buttonWidth, elementLength), new Point2D(buttonWidth - thick, elementLength), new Point2D(buttonWidth - thick, thick), new Point2D(buttonWidth - elementLength, thick));
			SvgUtil.addClosedShape(corners, new Point2D(0, buttonHeight - elementLength), new Point2D(0, buttonHeight), new Point2D(elementLength, buttonHeight), new Point2D(elementLength, buttonHeight - thick), new Point2D(thick, buttonHeight-thick), new Point2D(thick, buttonHeight - elementLength));
			SvgUtil.addClosedShape(corners, new Point2D(buttonWidth - elementLength, buttonHeight), new Point2D(buttonWidth, buttonHeight), new Point2D(buttonWidth, buttonHeight - elementLength),new Point2D(buttonWidth - thick, buttonHeight - elementLength), new Point2D(buttonWidth - thick, buttonHeight-thick), new Point2D(buttonWidth - elementLength, buttonHeight-thick));
		
		} else {
		
			// The second argument picks the corner, matched to the anchor passed: 1 at (0,0), 2 at
			// (width,0), 3 at (width,height) and 4 at (0,height).
			SvgUtil.addRoundedCornerShape(corners, 1, thick, elementLength, roundness, 0, 0);		
			SvgUtil.addRoundedCornerShape(corners, 2, thick, elementLength, roundness, buttonWidth, 0);
			SvgUtil.addRoundedCornerShape(corners, 3, thick, elementLength, roundness, buttonWidth, buttonHeight);
			SvgUtil.addRoundedCornerShape(corners, 4, thick, elementLength, roundness, 0, buttonHeight);
			
		}
		
		corners.setFill(Color.web(elementColor));
		corners.setStroke(Color.web(elementColor));
		
		corners.setScaleX(scaleX);
		corners.setScaleY(scaleY);
	
		background.getChildren().add(corners);
		
		Path bgblock = new Path();
		// The block starts at twice the thickness in from the edges and is four thicknesses
		// smaller overall. For 200×100 it starts at (6,6) with 188 by 88 passed as its size,
		// rounded by the same roundness as the corners.
		SvgUtil.addPathBlock(bgblock, (thick*2), (thick*2), buttonWidth - (thick*4), buttonHeight - (thick*4), roundness);
		
		if (backGroundOption.equalsIgnoreCase(BACKGROUND_FADED)) {
			String fadedColor = backgroundColor.substring(1, 7) + "32";								
			bgblock.setFill(Color.web(fadedColor));			
		} else if (backGroundOption.equalsIgnoreCase(BACKGROUND_GRADIENT_FADED)) {
			String fadedColor = backgroundColor.substring(1, 7) + "32";				
			Stop[] stops = new Stop[]{ new Stop(0, Color.web(fadedColor)), new Stop(1, Color.TRANSPARENT) };
			bgblock.setFill(new RadialGradient(0,0,buttonWidth/2, buttonHeight/2, buttonWidth/2, false, CycleMethod.NO_CYCLE, stops));
		}
		else {
			bgblock.setFill(Color.web(backgroundColor));
			bgblock.setStroke(Color.web(backgroundColor));
		}
		
		bgblock.setScaleX(scaleX);
		bgblock.setScaleY(scaleY);
		
		background.getChildren().add(bgblock);
		
		return css;
	}
		
	/**
	 * Builds an -fx-shape for a curved band that runs from the middle of one button edge, around
	 * to the far corner, and back along an inner curve. The inner curve's reach is set by how many
	 * of the buttonCols × buttonRows grid cells kS1 and kS2 cover, less half the page margin. kD1
	 * chooses top or bottom and kD2 chooses left or right.
	 */
	private static String generatLcConnectCorner(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight, int buttonCols, int buttonRows, float pageButtonMargin ) {
 		String color = option.getSettingsValue("kC", "#ffffff");		
		int cols = option.getSettingsValue("kS1", 1);
		int rows = option.getSettingsValue("kS2", 1);		
		// Both directions are lowercased and then compared ignoring case, so the stored text may
		// be in any case.
		String vertical = option.getSettingsValue("kD1").toLowerCase();
		String horizontal = option.getSettingsValue("kD2").toLowerCase();
		
		// Half the margin is taken off each reach, and twice that half is added back to the
		// inverse. For example, width 100, kS1 2 of buttonCols 4 and margin 10 give colsLoc
		// (int)(50 − 5) = 45 and colsLocInverse (int)(100 − 45 + 10) = 65.
		float pageButtonMarginCorrection = pageButtonMargin * 0.5f;
		
		int halfwidth = (int) (buttonWidth * 0.5);
		// buttonCols and buttonRows are divisors here, so they must be non-zero for the
		// coordinates to be finite.
		int colsLoc = (int) ((buttonWidth * ((float)cols/buttonCols)) - pageButtonMarginCorrection);
		int colsLocInverse = (int)(buttonWidth - colsLoc + (pageButtonMarginCorrection * 2));
		
		int rowsLoc = (int) ((buttonHeight * ((float)rows/buttonRows)) - pageButtonMarginCorrection);
		int rowsLocInverse = (int)(buttonHeight - rowsLoc + (pageButtonMarginCorrection * 2));
		
		String css = "";		
								
		// The top cases anchor the outer curve on the bottom edge and end the inner curve at y =
		// rowsLocInverse. The bottom cases mirror this vertically and use rowsLoc.
		if (vertical.equalsIgnoreCase("top"))
		{		
			// Left measures the inner curve from colsLocInverse and closes on the left edge. The
			// right case uses colsLoc and closes on the right edge.
			if (horizontal.equalsIgnoreCase("left"))
			{
				// Top Left
				css += "-fx-shape: \"M 0 " + buttonHeight + " L " + halfwidth + " " + buttonHeight + " Q " + buttonWidth + " " + buttonHeight + " " + buttonWidth + " 0 L " + colsLocInverse + " 0 Q " + colsLocInverse + " " + rowsLocInverse + " 0 " + rowsLocInverse + " Z\";";				
			}
			else
			{
				// Top Right
				css += "-fx-shape: \"M " + buttonWidth + " " + buttonHeight + " L " + halfwidth + " "  + buttonHeight + " Q 0 " + buttonHeight + " 0 0 L " + colsLoc + " 0 Q " + colsLoc + " " + rowsLocInverse + " " + buttonWidth + " " + rowsLocInverse + " Z\";";				
			}
		}
		else
		{
			if (horizontal.equalsIgnoreCase("left"))
			{
				// Bottom Left
				css += "-fx-shape: \"M 0 0 L " + halfwidth + " 0 Q " + buttonWidth + " 0 " + buttonWidth + " " + buttonHeight + " L " + colsLocInverse + " " + buttonHeight + " Q " + colsLocInverse + " " + rowsLoc + " 0 " + rowsLoc + " Z\";";				
			}
			else
			{
				// Bottom Right				
				css += "-fx-shape: \"M " + buttonWidth + " 0 L " + halfwidth + " 0 Q 0 0 0 " + buttonHeight + " L "  + colsLoc + " " + buttonHeight + " Q " + colsLoc + " " + rowsLoc + " " + buttonWidth + " " + rowsLoc + " Z\";";				
			}
		}
				
		// No -fx-scale-shape is set, so JavaFX's default scaling of the shape to the region
		// applies, unlike in the line and dot generators.
		css += "-fx-background-color: " + color + ";";		
		
		return css;
	}
	
	/**
	 * Produces a solid strip along one button side, kS percent thick. Shape scaling and
	 * positioning are switched off, so the path's pixel coordinates are used as given and must
	 * match the button size passed in.
	 */
	private static String generateLcLine(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight) {
		
		String color = option.getSettingsValue("kC", "#ffffff");		
		String direction = option.getSettingsValue("kD");
		int size = option.getSettingsValue("kS", 2);
		
		String css = "";
		
		css += "-fx-scale-shape: false;";
		css += "-fx-position-shape: false;";
		css += "-fx-background-color: " + color + ";";
		
		// Example: Bottom with kS 10 on an 80-high button gives size (int)(10 × 0.8) = 8 and
		// subHeight 72, a strip from y 72 to 80. A kD value outside the four sides appends no
		// shape, so only the background color is set.
		switch (direction) {
			case "Top": {
				size = (int) (size * (buttonHeight * 0.01f));
				css += "-fx-shape: \"M 0 " + size + " L " + buttonWidth + " " + size + " L " + buttonWidth + " 0 L 0 0 Z\";";
				break;
			}
			case "Bottom": {
				size = (int) (size * (buttonHeight * 0.01f));
				int subHeight = buttonHeight - size;
				css += "-fx-shape: \"M 0 " + buttonHeight + " L " + buttonWidth + " " + buttonHeight + " L " + buttonWidth + " " + subHeight + " L 0 " + subHeight + " Z\";";
				break;
			}
			case "Right": {
				size = (int) (size * (buttonWidth * 0.01f));
				int subWidth = buttonWidth - size;
				css += "-fx-shape: \"M " + subWidth + " 0 L " + subWidth + " " + buttonHeight + " L " + buttonWidth + " " + buttonHeight + " L " + buttonWidth + " 0 Z\";";
				break;
			}
			case "Left": {
				size = (int) (size * (buttonWidth * 0.01f));				
				css += "-fx-shape: \"M 0 0 L 0 " + buttonHeight + " L " + size + " " + buttonHeight  + " L " + size + " 0 Z\";";
				break;
			}
		}
		
		return css;
	}
	
	/**
	 * Vertical draws strips on the top and bottom, Horizontal on the left and right. Both are
	 * written as two closed subpaths in one -fx-shape, with scaling and positioning off as in
	 * generateLcLine.
	 */
	private static String generateLcDoubleLine(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight) {
		
		String color = option.getSettingsValue("kC", "#ffffff");		
		String direction = option.getSettingsValue("kD");
		int size = option.getSettingsValue("kS", 2);		
		
		String css = "";		
		css += "-fx-scale-shape:false;";
		css += "-fx-position-shape:false;";
		css += "-fx-background-color: " + color + ";";

		// Example: Horizontal with kS 20 on a 100-wide button gives size 20 and subWidth 80, so
		// the strips cover x 0–20 and 80–100. Any size under 50 leaves a gap between the two
		// strips, while 50 or more makes them meet or overlap.
		switch (direction) {
			case VERTICAL: {
				size = (int) (size * (buttonHeight * 0.01f));
				int subHeight = buttonHeight - size;
				css += "-fx-shape: \"M 0 " + size + " L " + buttonWidth + " " + size + " L " + buttonWidth + " 0 L 0 0 Z M 0 " + buttonHeight + " L " + buttonWidth + " " + buttonHeight + " L " + buttonWidth + " " + subHeight + " L 0 " + subHeight + " Z\";";		
				break;
			}		
			case HORIZONTAL: {
				size = (int) (size * (buttonWidth * 0.01f));
				int subWidth = buttonWidth - size;
				css += "-fx-shape: \"M " + subWidth + " 0 L " + subWidth + " " + buttonHeight + " L " + buttonWidth + " " + buttonHeight + " L " + buttonWidth + " 0 Z M 0 0 L 0 " + buttonHeight + " L " + size + " " + buttonHeight  + " L " + size + " 0 Z\";";		
				break;
			}
		}
	
		return css;
	}
	
	/**
	 * Draws a circle as two half-circle arcs between (offsetX, halfheight) and (buttonWidth −
	 * offsetX, halfheight). The arc radii of 1 are too small to reach between those endpoints, so
	 * by the SVG arc rule they are scaled up until each arc is a half circle. The circle's
	 * diameter is therefore buttonWidth − 2 × offsetX.
	 */
	private static String generateLcDot(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight) {		
					
		int halfheight = (int) (buttonHeight * 0.5);
		int halfwidth = (int) (buttonWidth * 0.5);
		int maxDotDiameter = Math.min(buttonWidth, buttonHeight);
		int offsetX = buttonWidth - maxDotDiameter;
		int offsetY = buttonHeight - maxDotDiameter;
		// A value outside the four sizes matches no case and appends no shape, leaving only the
		// color and scale declarations.
		String dot = option.getSettingsValue("kD").toLowerCase();
 		String color = option.getSettingsValue("kC", "#ffffff");
		String css = "";
				
		switch(dot)
		{
			// Example 120×80: maxDotDiameter is 80, offsetX 40 is halved to 20, and the arcs run
			// from x 20 to 100, a diameter of 80. When the button is no wider than it is tall,
			// offsetX is 0 and the circle spans the full width.
			case "full":
			{
				// Fill this entire button.
				offsetX = buttonWidth - maxDotDiameter;
				
				if (offsetX > 0)
				{
					offsetX = (int) (offsetX * 0.5);
				}
				
				offsetY = buttonHeight - maxDotDiameter;
				
				if (offsetY > 0)
				{
					offsetY = (int) (offsetY * 0.5);
				}
				
				css += "-fx-shape: \"M " + offsetX +" " + halfheight + " A 1 1 0 0 0 " + (buttonWidth - offsetX) + " " + halfheight + " A 1 1 0 0 0 " + offsetX + " " + halfheight + "\";";
				break;
			}
			case "large":
			{
				// Centered dot, 90% of the smaller side.
				maxDotDiameter = (int) Math.min(buttonWidth * 0.9, buttonHeight * 0.9);
				offsetX = buttonWidth - maxDotDiameter;
				offsetY = buttonHeight - maxDotDiameter;
				
				if (offsetX > 0)
				{
					offsetX = (int) (offsetX * 0.5);
				}
				
				css += "-fx-shape: \"M " + offsetX +" "+ halfheight + " A 1 1 0 0 0 " + (buttonWidth - offsetX) + " " + halfheight + " A 1 1 0 0 0 " + offsetX + " " + halfheight + "\";";
				break;
			}
			case "small":
			{
				// Centered dot, 30% of the smaller side.
				maxDotDiameter = (int) Math.min(buttonWidth * 0.3, buttonHeight * 0.3);
				offsetX = buttonWidth - maxDotDiameter;
				offsetY = buttonHeight - maxDotDiameter;
				
				if (offsetX > 0)
				{
					offsetX = (int) (offsetX * 0.5);
				}
				
				css += "-fx-shape: \"M " + offsetX +" "+ halfheight + " A 1 1 0 0 0 " + (buttonWidth - offsetX) + " " + halfheight + " A 1 1 0 0 0 " + offsetX + " " + halfheight + "\";";
				break;
			}
			case "medium":
			{
				// 65% of the smaller side. For 120×80 that is (int)min(78, 52) = 52; offsetX 68 is
				// halved to 34, giving a diameter of 52.
				maxDotDiameter = (int) Math.min(buttonWidth * 0.65, buttonHeight * 0.65);
				offsetX = buttonWidth - maxDotDiameter;
				offsetY = buttonHeight - maxDotDiameter;
				
				if (offsetX > 0)
				{
					offsetX = (int) (offsetX * 0.5);
				}
				
				css += "-fx-shape: \"M " + offsetX +" "+ halfheight + " A 1 1 0 0 0 " + (buttonWidth - offsetX) + " " + halfheight + " A 1 1 0 0 0 " + offsetX + " " + halfheight + "\";";
				break;
			}
		}
	
		// Only scaling is turned off here. -fx-position-shape keeps its JavaFX default, so the
		// unscaled circle is centered in the region.
		css += "-fx-scale-shape:false;";
		css += "-fx-background-color: " + color + ";";
		
		return css;
	}
	

	/**
	 * Builds a rectangle with one end rounded by two quadratic curves pointing toward kD. The open
	 * variant separates a thin bar from the flat end, leaving a gap between the bar and the body.
	 */
	private static String generateLcBullet(GraphicsUpgradeOption option, boolean isOpen, int buttonWidth, int buttonHeight) {				
	
		String direction = option.getSettingsValue("kD");
		String color = option.getSettingsValue("kC", "#ffffff");
		
		// thirdWidth and thirdHeight are 40% of the size. The rounded end begins that far from the
		// tip.
		int thirdWidth = (int) (buttonWidth * 0.4);
		int halfheight = (int) (buttonHeight * 0.5);
		int thirdHeight = (int) (buttonHeight * 0.4);
		int halfWidth = (int) (buttonWidth * 0.5);
		
		String css = "";		
		
		switch (direction) {
			case DIRECTION_LEFT: {			
				if (isOpen) {
					// Mirror of the right case: the rounded end is at x 0, and in the open form
					// the bar runs from gap1, at 88% of the width, to the right edge.
					int gap1 = (int)(buttonWidth - (buttonWidth * 0.12));
					int gap2 = (int)(buttonWidth - (buttonWidth * 0.2));
					css += "-fx-shape: \"M " + gap2 + " 0 L " + thirdWidth + " 0 Q 0 0 0 " + halfheight + " Q 0 " + buttonHeight + " " + thirdWidth + " " + buttonHeight + " L " + gap2 + " " + buttonHeight + " Z M " + gap1 +" 0 L " + gap1 + " " + buttonHeight + " L " + buttonWidth + " " + buttonHeight + " L " + buttonWidth + " 0 Z" + "\";";
				}
				else {
					css += "-fx-shape: \"M " + buttonWidth + " 0 L " + thirdWidth + " 0 Q 0 0 0 " + halfheight + " Q 0 " + buttonHeight + " " + thirdWidth + " " + buttonHeight + " L " + buttonWidth + " " + buttonHeight + " Z" + "\";";
				}
				break;
			}
			// Example 100×60, closed: thirdReversed is 60 and halfheight 30. The path runs 0,0 →
			// 60,0, curves via (100,0) to (100,30), curves via (100,60) to (60,60), then returns
			// to 0,60. In the open form the body starts at gap2 = 20 and the bar covers x 0–12,
			// leaving x 12–20 empty.
			case DIRECTION_RIGHT: {
				int thirdReversed = buttonWidth - thirdWidth;
				if (isOpen) {
					int gap1 = (int)(buttonWidth * 0.12);
					int gap2 = (int)(buttonWidth * 0.2);					
					css += "-fx-shape: \"M " + gap2 +" 0 L " + thirdReversed + " 0 Q " + buttonWidth + " 0 " + buttonWidth + " " + halfheight + " Q " + buttonWidth + " " + buttonHeight + " " + thirdReversed + " " + buttonHeight + " L " + gap2 + " " + buttonHeight + " Z M " + gap1 + " 0 L " + gap1 + " " + buttonHeight + " L 0 " + buttonHeight + " L 0 0 Z\";";
				}
				else {
					css += "-fx-shape: \"M 0 0 L " + thirdReversed  + " 0 Q " + buttonWidth + " 0 " + buttonWidth + " " + halfheight + " Q " + buttonWidth + " " + buttonHeight + " " + thirdReversed + " " + buttonHeight + " L 0 " + buttonHeight + " Z\";";
				}
				break;
			}
			// In the open form, Z returns the pen to the subpath start (0, gap2), and the relative
			// m 0 (gap1 − gap2) moves it to (0, gap1), where the bar reaching up to y 0 begins. On
			// a 100-high button gap1 is 12 and gap2 is 20.
			case DIRECTION_DOWN: {
				int thirdHReversed = buttonHeight - thirdHeight;
				if (isOpen) {
					int gap1 = (int)(buttonHeight * 0.12);
					int gap2 = (int)(buttonHeight * 0.2);
					css += "-fx-shape: \"M 0 " + gap2 + " L 0 " + thirdHReversed + " Q 0 " + buttonHeight + " " + halfWidth + " " + buttonHeight + " Q " + buttonWidth + " " + buttonHeight + " " + buttonWidth + " " + thirdHReversed+ " L " + buttonWidth + " " + gap2 + " Z m 0 " + (gap1 - gap2) + " L " + buttonWidth + " " + gap1 + " L " + buttonWidth + " 0 L 0 0 Z\";";
				}
				else {
					css += "-fx-shape: \"M 0 0 L 0 " + thirdHReversed + " Q 0 " + buttonHeight + " " + halfWidth + " " + buttonHeight + " Q " + buttonWidth + " " + buttonHeight + " " + buttonWidth + " " + thirdHReversed + " L " + buttonWidth + " 0 Z\";";
				}
				break;
			}
			// The path opens with a lowercase m, which as the first command acts as an absolute
			// move. On a 100-high open bullet gap1 is 88 and gap2 80, so the relative m 0 8 after
			// Z moves from (0, 80) to (0, 88), and the bar fills y 88–100.
			case DIRECTION_UP: {			
				if (isOpen) {
					int gap1 = (int)(buttonHeight - (buttonHeight * 0.12));
					int gap2 = (int)(buttonHeight - (buttonHeight * 0.2));
					css += "-fx-shape: \"m 0 " + gap2 + " L 0 " + thirdHeight + " Q 0 0 " + halfWidth + " 0 Q " + buttonWidth + " 0 " + buttonWidth + " " + thirdHeight+ " L " + buttonWidth + " " + gap2 + " Z m 0 " + (gap1 - gap2) + " L " + buttonWidth + " " + gap1 + " L " + buttonWidth + " " + buttonHeight + " L 0 " + buttonHeight + " Z\";";
				}
				else {
					css += "-fx-shape: \"m 0 " + buttonHeight + " L 0 " + thirdHeight + " Q 0 0 " + halfWidth + " 0 Q " + buttonWidth + " 0 " + buttonWidth + " " + thirdHeight+ " L " + buttonWidth + " " + buttonHeight + " Z\";";
				}
				break;
			}		
		}
				
		css += "-fx-background-color: " + color + ";";		
		
		return css;	
	}
	
	/**
	 * Rounds a single corner through -fx-background-radius. The radius is 66% of the smaller side,
	 * so 100×60 gives (int)min(39.6, 66) = 39.
	 */
	private static String generateLcCorner(GraphicsUpgradeOption option, int buttonWidth, int buttonHeight) {
		
		String color = option.getSettingsValue("kC", "#ffffff");
		String orientation = option.getSettingsValue("kO");
		int radius  = (int) Math.min(buttonHeight * 0.66, buttonWidth * 0.66);
		int radiusTopLeft = 0;
		int radiusTopRight = 0;
		int radiusBottomRight = 0;
		int radiusBottomLeft = 0;
		
		String css = "";		
				
		css = "-fx-background-color: " + color + ";";	

		// An orientation outside the four constants leaves every radius at 0, which gives a plain
		// rectangle.
		switch (orientation) {
			case ORIENTATION_TOP_LEFT: {
				radiusTopLeft = radius;
				break;
			}
			case ORIENTATION_TOP_RIGHT: {
				radiusTopRight = radius;
				break;
			}
			case ORIENTATION_BOTTOM_RIGHT: {
				radiusBottomRight = radius;
				break;
			}
			case ORIENTATION_BOTTOM_LEFT: {
				radiusBottomLeft = radius;
				break;
			}
		}

		// JavaFX reads the four radii in the order top-left, top-right, bottom-right, bottom-left,
		// matching the variables as concatenated here.
		css += "-fx-background-radius: " + radiusTopLeft + " " + radiusTopRight + " " + radiusBottomRight + " " + radiusBottomLeft + " ;";
						
		return css;
	}
		
	/**
	 * Returns only a background-color declaration, with white passed as the fallback for kC.
	 */
	private static String generateLcBlock(GraphicsUpgradeOption option) {
		
 		String color = option.getSettingsValue("kC", "#ffffff");
		String css = "";
		
		css = "-fx-background-color: " + color + ";";
		
		return css;	
	}
	
	/**
	 * Builds the purchase-warning pane from top to bottom: a wrapped explanatory label 400 pixels
	 * wide, the version comparison row from getVsTitle, a promo image, and a two-label comparison
	 * row.
	 */
	public static VBox getWarningBody() {
		VBox box = new VBox();
		
		Label lbl = new Label(Messages.getString("Upgrades.warning_need_gu_retro_scifi"));
		lbl.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(lbl, 400);
		lbl.getStyleClass().add("bodyText");
		box.getChildren().add(lbl);
		
		VBox.setMargin(lbl, new Insets(20, 20, 10, 20));
				
		box.getChildren().add(getVsTitle());
		
		// The image is loaded again from its classpath resource path on every call.
		Image promoBgColor = new Image("/resources/upgrade_promo_pro_custom_states.png");
		ImageView promoIcon = new ImageView(promoBgColor);
		box.getChildren().add(promoIcon);
		VBox.setMargin(promoIcon, new Insets(20, 20, 10, 20));	
				
		BorderPane promo1 = new BorderPane();
		
		Label lblBgColorBase = new Label(Messages.getString("Upgrades.label_no_custom_states"));
		lblBgColorBase.getStyleClass().add("baseVsTextDetail");
		promo1.setLeft(lblBgColorBase);
		BorderPane.setMargin(lblBgColorBase, new Insets(0, 0, 0, 20));
		
		Label lblBgColorPro = new Label(Messages.getString("Upgrades.label_custom_states_enabled"));
		lblBgColorPro.getStyleClass().add("baseVsTextDetail");
		// The right-hand labels here and in getVsTitle both get an exact 200-pixel width, so the
		// right column of each row lines up.
		JavaFXUtils.setNodeExactWidth(lblBgColorPro, 200);
		promo1.setRight(lblBgColorPro);
		BorderPane.setMargin(lblBgColorPro, new Insets(0, 20, 0, 0));
		box.getChildren().add(promo1);
		VBox.setMargin(promo1, new Insets(0, 0, 10, 0));				
		
		return box;
	}	
	
	/**
	 * Returns a BorderPane with the base-version label on the left and the upgraded-version label
	 * on the right, each padded 20 pixels from its outer edge.
	 */
	public static Pane getVsTitle() {		    	    	
		BorderPane freeVsUpgrade = new BorderPane();	    
		
		Label lblBaseVersion = new Label(Messages.getString("Upgrades.base_version_short"));	    
		lblBaseVersion.getStyleClass().add("baseVsText");
		freeVsUpgrade.setLeft(lblBaseVersion);
		BorderPane.setMargin(lblBaseVersion, new Insets(0, 0, 0, 20));

		Label lblProUpgradeShort = new Label(Messages.getString("Upgrades.pro_version_short"));	    
		lblProUpgradeShort.getStyleClass().add("baseVsText");
		JavaFXUtils.setNodeExactWidth(lblProUpgradeShort, 200);
		freeVsUpgrade.setRight(lblProUpgradeShort);
		BorderPane.setMargin(lblProUpgradeShort, new Insets(0, 20, 0, 0));
		
		return freeVsUpgrade;
	}
	
	@Override
	public UpgradeWarningInfo getUpgradeWarningInfo(){
		// Bundles the same 501 id, a localized title and text, a promo image resource path, and a
		// help-page address built on a base URL field of MainJavaFXApp.
		return new UpgradeWarningInfo(501, -1, Messages.getString("RetroLCGraphicsUpgrade.buy_on_mobile_warning_title"), Messages.getString("RetroLCGraphicsUpgrade.buy_on_mobile_warning_text"), "/resources/promo_page_retro_scifi_gu.png", MainJavaFXApp.touchPortalUrl + "/faq.php?faqId=what-is-the-retrolc-graphics-upgrade");
	}
}
