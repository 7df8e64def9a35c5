/*
 * Defines the RGB graphics upgrade: the constructor registers the selectable effect options and
 * their settings, and two static dispatchers turn a chosen option into live JavaFX styling.
 * Options 1 to 10 arrive as GraphicsUpgradeOption objects and are drawn on a StackPane, with
 * settings read through getSettingsValue. Options 21 to 26 arrive as JSON and are drawn on a Pane,
 * with settings read by getInt and getString from the data.array list. Each effect scales its
 * sizes to a percent of the pane's shorter side. It then either sets static CSS or builds an
 * endlessly looping Timeline that changes the border, the background or the inline style, starts
 * it and hands it to a timeline manager. One JSON effect instead returns its CSS for the caller to
 * apply.
 */
package app.upgrades.model;

import app.core.MainJavaFXApp;
import app.core.timeline.TimeLineManager;
import app.frames.Messages;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.GraphicsUpgradeOption;
import app.upgrades.GraphicsUpgradeOptionSetting;
import app.upgrades.UpgradeWarningInfo;
import app.utils.ColorUtil;
import app.utils.ColorWrapper;
import app.utils.SvgUtil;

import java.util.ArrayList;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Control;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseUpgradeModel and fills its inherited options list. The static start methods keep no
 * shared state, so every call builds its own Timeline and style strings from its arguments alone.
 */
public class RgbGraphicsUpgradeModel extends BaseUpgradeModel {

    /**
     * Default border thickness as a percent of the shorter side; on a 300 pixel short side it
     * becomes ceil(2 × 3.0) = 6 pixels.
     */
    private static final int DEFAULT_BORDER_SIZE = 2;
    /**
     * Default corner roundness as a percent of the shorter side, so 10 gives a 30 pixel radius on
     * a 300 pixel short side; option 7 uses half of it.
     */
    private static final int DEFAULT_BORDER_RADIUS = 10;

    /**
     * Fallback cycle length in milliseconds when a speed setting is missing; spread over six
     * rainbow transitions it gives 2000 / 6 = 333 ms each.
     */
    private static final int DEFAULT_ANIMATION_SPEED = 2000;
    /**
     * Default length of each corner piece for option 7, also a percent of the shorter side.
     */
    private static final int DEFAULT_CORNER_ELEMENT_LENGTH = 10;

    /**
     * Six-digit fallback color used when a kC read finds nothing.
     */
    private static final String DEFAULT_COLOR_ONE = "#0099ff";
    /**
     * Eight-digit #AARRGGBB form used as the stored default for color settings. The page methods
     * move its first two hex digits to the end to get the #RRGGBBAA order that CSS reads.
     */
    private static final String DEFAULT_COLOR_ONE_ARGB = "#ff0099ff";

    /**
     * Six opaque colors walked in order by the cycling border and background animations. Each step
     * fades index i into i+1 and the last fades back into index 0, so the array must keep at least
     * six entries.
     */
    public static Color[] rainbowColors = new Color[]{
            new Color(0.0, 1.0, 0.0, 1.0),
            new Color(0.0, 1.0, 1.0, 1.0),
            new Color(0.0, 0.0, 1.0, 1.0),
            new Color(1.0, 0.0, 1.0, 1.0),
            new Color(1.0, 0.0, 0.0, 1.0),
            new Color(1.0, 1.0, 0.0, 1.0)
    };

    /**
     * Eight opaque stops for the Default type of the gradient border. The side gradients read
     * indices 0 to 7, so this array and its siblings need eight entries.
     */
    public static Color[] rainbowColorsNew = new Color[]{
            new Color(0.0, 1.0, 0.0, 1.0),
            new Color(0.0, 1.0, 0.5, 1.0),
            new Color(0.0, 1.0, 1.0, 1.0),
            new Color(0.0, 0.0, 1.0, 1.0),
            new Color(1.0, 0.0, 1.0, 1.0),
            new Color(1.0, 0.0, 0.0, 1.0),
            new Color(1.0, 0.5, 0.0, 1.0),
            new Color(1.0, 1.0, 0.0, 1.0)
    };

    /**
     * Eight stops chosen when the type setting is Golden, indexed the same way as
     * rainbowColorsNew.
     */
    public static Color[] rainbowGoldColors = new Color[]{
            new Color(0.9, 0.9, 0.1, 1.0),
            new Color(0.5, 0.5, 0.1, 1.0),
            new Color(0.1, 0.1, 0.1, 1.0),
            new Color(0.1, 0.3, 0.5, 1.0),
            new Color(0.5, 0.3, 0.7, 1.0),
            new Color(0.9, 0.1, 0.5, 1.0),
            new Color(0.9, 0.5, 0.3, 1.0),
            new Color(0.9, 0.9, 0.1, 1.0)
    };

    /**
     * The Default stops with desaturate applied twice, chosen when the type setting is Pastel; the
     * values are computed once, when the class initializes its statics.
     */
    public static Color[] rainbowPastelColors = new Color[]{
            new Color(0.0, 1.0, 0.0, 1.0).desaturate().desaturate(),
            new Color(0.0, 1.0, 0.5, 1.0).desaturate().desaturate(),
            new Color(0.0, 1.0, 1.0, 1.0).desaturate().desaturate(),
            new Color(0.0, 0.0, 1.0, 1.0).desaturate().desaturate(),
            new Color(1.0, 0.0, 1.0, 1.0).desaturate().desaturate(),
            new Color(1.0, 0.0, 0.0, 1.0).desaturate().desaturate(),
            new Color(1.0, 0.5, 0.0, 1.0).desaturate().desaturate(),
            new Color(1.0, 1.0, 0.0, 1.0).desaturate().desaturate()
    };

    /**
     * Builds the option catalogue. Each GraphicsUpgradeOption gets an id that the dispatchers
     * switch on, a label, a scope and its settings. Setting keys are shared across options and
     * match the keys the start methods read: kC and kC2 are colors, kT is thickness, kR is
     * roundness, kL is corner length, kP is a choice and kS is the cycle length in milliseconds.
     * kT, kR and kL are later scaled as percents of the shorter side.
     */
    public RgbGraphicsUpgradeModel(){
        // Empties the inherited list first, so only the options below exist. Their order is the
        // insertion order, not the id order: 8 sits between 4 and 5, and 6 and 7 come after 10.
        options.clear();

        // Choice values for kP on the pulsating options. The pulsating start methods match these
        // exact strings, and any other value leaves all four shades equal, so the border does not
        // pulse.
        ArrayList<String> pulseOptions=new ArrayList<>();
        pulseOptions.add("Gentle");
        pulseOptions.add("Normal");
        pulseOptions.add("Heavy");


        GraphicsUpgradeOption option;

        //RGB 1 Pulsating Single Color RGB Border
        int scopeId=1;
        // Scope 1 groups options 1 to 10, which the GraphicsUpgradeOption dispatcher draws on a
        // StackPane.
        option=new GraphicsUpgradeOption(1, "Pulsating Single Color RGB Border", scopeId);
        option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color", DEFAULT_COLOR_ONE_ARGB));
        option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20, 1, DEFAULT_BORDER_SIZE));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        // Matched against pulseOptions in startSinglePulsatingBorder to choose how far each shade
        // is scaled.
        option.addSetting(new GraphicsUpgradeOptionSetting("kP", "choice", "Pulse:", pulseOptions, "Gentle"));
        // Cycle length in milliseconds, default 1200, which gives 200 ms per step in the six-step
        // pulse.
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 1200));
        option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
        options.add(option);

        //RGB 2 Pulsating Double Color RGB Border
        option=new GraphicsUpgradeOption(2, "Pulsating Double Color RGB Border", scopeId);
        option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color One", DEFAULT_COLOR_ONE_ARGB));
        option.addSetting(new GraphicsUpgradeOptionSetting("kC2", "color", "Border Color Two", "#ffffffff"));
        option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20, 1, DEFAULT_BORDER_SIZE));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 1200));
        option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
        options.add(option);

        // Choice values for kP on the gradient options. startRainbowGradientBorder and
        // setRgbGradientBackground switch on these exact strings and keep their Default look for
        // anything else.
        ArrayList<String> rainbowTypes=new ArrayList<>();
        rainbowTypes.add("Default");
        rainbowTypes.add("Pastel");
        rainbowTypes.add("Golden");

        //RGB 3 Rainbow RGB Border
        option=new GraphicsUpgradeOption(3, "Rainbow RGB Border", scopeId);
        option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20, 1, DEFAULT_BORDER_SIZE));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 3000));
        option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
        options.add(option);

        //RGB 4 Rainbow RGB Background
        option=new GraphicsUpgradeOption(4, "Rainbow RGB Background", scopeId);
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 3000));
        option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
        options.add(option);


        //RGB 8 Gradient Rainbow RGB Border
        option=new GraphicsUpgradeOption(8, "Gradient Rainbow RGB Border", scopeId);
        // Options 8 and 5 both go to startRainbowGradientBorder; 8 passes false as the last
        // argument and 5 passes true.
        option.addSetting(new GraphicsUpgradeOptionSetting("kP", "choice", "Type:", rainbowTypes, "Default"));
        option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20, 1, DEFAULT_BORDER_SIZE));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
        options.add(option);


        //RGB 5 Animated Gradient Rainbow RGB Border
        option=new GraphicsUpgradeOption(5, "Animated Gradient Rainbow RGB Border", scopeId);
        option.addSetting(new GraphicsUpgradeOptionSetting("kP", "choice", "Type:", rainbowTypes, "Default"));
        option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20, 1, DEFAULT_BORDER_SIZE));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 3000));
        option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
        options.add(option);

        //RGB 9 Gradient Rainbow RGB Background
        option=new GraphicsUpgradeOption(9, "Gradient Rainbow RGB Background", scopeId);
        // Options 9 and 10 both go to setRgbGradientBackground, which picks a background image
        // from this type.
        option.addSetting(new GraphicsUpgradeOptionSetting("kP", "choice", "Type:", rainbowTypes, "Default"));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
        options.add(option);


        //RGB 10 Animated Gradient Rainbow RGB Background
        option=new GraphicsUpgradeOption(10, "Animated Gradient Rainbow RGB Background", scopeId);
        option.addSetting(new GraphicsUpgradeOptionSetting("kP", "choice", "Type:", rainbowTypes, "Default"));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 3000));
        option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
        options.add(option);


        //RGB 6 Animated Highlight RGB Border
        option=new GraphicsUpgradeOption(6, "Animated Highlight RGB Border", scopeId);
        // The main color becomes the outer stop of the moving radial gradient, and kC2 becomes the
        // highlight near its center.
        option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Main Color", DEFAULT_COLOR_ONE_ARGB));
        option.addSetting(new GraphicsUpgradeOptionSetting("kC2", "color", "Highlight Color", "#ffffffff"));
        option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20, 1, DEFAULT_BORDER_SIZE));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 1200));
        option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
        options.add(option);

        //RGB 7 Rainbow RGB Corners
        option=new GraphicsUpgradeOption(7, "Rainbow RGB Corners", scopeId);
        option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20, 1, DEFAULT_BORDER_SIZE));
        // Corners default to half the usual roundness, 5 percent, the same fallback option 7 uses
        // when it reads kR.
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS/2));
        // Length of each corner arm as a percent of the shorter side; on a 300 pixel short side
        // the default 10 gives 30 pixels.
        option.addSetting(new GraphicsUpgradeOptionSetting("kL", "int", "Border Length", 1, 40, 1, DEFAULT_CORNER_ELEMENT_LENGTH));
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 3000));
        option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20, 1, 0));
        options.add(option);

        //RGB 21 Pulsating Single Color Border
        scopeId=2;
        // Scope 2 groups the page options 21 to 26. These reach the JSON dispatcher and read their
        // settings from JSON rather than from these objects.
        option=new GraphicsUpgradeOption(21, "Pulsating Single Color RGB Page Border", scopeId);
        option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color", DEFAULT_COLOR_ONE_ARGB));
        option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20, 1, DEFAULT_BORDER_SIZE));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 1200));
        // Read by startSinglePulsatingPageBorder, which matches the same three strings as option
        // 1.
        option.addSetting(new GraphicsUpgradeOptionSetting("kP", "choice", "Pulse:", pulseOptions, "Gentle"));
        options.add(option);

        //RGB 22 Pulsating Double Color Border
        option=new GraphicsUpgradeOption(22, "Pulsating Double Color RGB Page Border", scopeId);
        option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color One", DEFAULT_COLOR_ONE_ARGB));
        option.addSetting(new GraphicsUpgradeOptionSetting("kC2", "color", "Border Color Two", "#ffffffff"));
        option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20, 1, DEFAULT_BORDER_SIZE));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 1200));
        options.add(option);

        //RGB 23 Rainbow RGB Border
        option=new GraphicsUpgradeOption(23, "Rainbow RGB Page Border", scopeId);
        option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20, 1, DEFAULT_BORDER_SIZE));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 3000));
        options.add(option);

        //RGB 25 Animated Rainbow RGB Page Border
        option=new GraphicsUpgradeOption(25, "Animated Rainbow RGB Page Border", scopeId);
        option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20, 1, DEFAULT_BORDER_SIZE));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 3000));
        options.add(option);


        //RGB 26 Animated Highlight RGB Border
        option=new GraphicsUpgradeOption(26, "Animated Highlight RGB Page Border", scopeId);
        option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Main Color", DEFAULT_COLOR_ONE_ARGB));
        option.addSetting(new GraphicsUpgradeOptionSetting("kC2", "color", "Highlight Color", "#ffffffff"));
        option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20, 1, DEFAULT_BORDER_SIZE));
        option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 0, 40, 1, DEFAULT_BORDER_RADIUS));
        // The page highlight lists a 3000 ms default, while the JSON reader falls back to 2000 ms
        // when kS is absent.
        option.addSetting(new GraphicsUpgradeOptionSetting("kS", "int", "Speed:", 100, 20000, 100, 3000));
        options.add(option);
    }

    @Override
    public String getTitle() {
        return "RGB Graphics Upgrade";
    }



    @Override
    public int getId() {
        return 201;
    }


    /**
     * Returns a new model whose constructor rebuilds the whole option list, instead of handing out
     * this instance.
     */
    @Override
    public BaseUpgradeModel newInstance() {
        return new RgbGraphicsUpgradeModel();
    }

    /**
     * Routes a scope 1 option to its effect by id. Ids outside 1 to 10, including any page id,
     * match no case and leave the pane unchanged. The background arguments (isTransparentBg,
     * color1, color2, bgDirection) are forwarded to every effect except the rainbow background,
     * which takes only the option, the pane and the size.
     */
    public static void createAndStartRgbAnimation(GraphicsUpgradeOption option, StackPane background,
                                                  int rawSizeWidth, int rawSizeHeight, Pane parent, boolean isTransparentBg, String color1, String color2, int bgDirection){

        // A null option leaves the pane untouched.
        if(option==null){
            return;
        }

        // Ids 9 and 10 share one method, as do 5 and 8, which differ only in the boolean they
        // pass.
        switch(option.getId()) {
            case 1:
                //RGB 1 Pulsating Single Color RGB Border
                startSinglePulsatingBorder(option, background, rawSizeWidth, rawSizeHeight, isTransparentBg, color1, color2, bgDirection);
                break;
            case 2:
                //RGB 2 Pulsating Double Color RGB Border
                startDoublePulsatingBorder(option, background, rawSizeWidth, rawSizeHeight, isTransparentBg, color1, color2, bgDirection);
                break;
            case 3:
                //RGB 3 Rainbow RGB Border
                startRainbowBorder(option, background, rawSizeWidth, rawSizeHeight, isTransparentBg, color1, color2, bgDirection);
                break;
            case 4:
                //RGB 4 Rainbow RGB Background
                startRainbowBackground(option, background, rawSizeWidth, rawSizeHeight);
                break;
            case 5:
                //RGB 5 Gradient Animated Rainbow Border
                startRainbowGradientBorder(option, background, rawSizeWidth, rawSizeHeight, isTransparentBg, color1, color2, bgDirection, true);
                break;
            case 6:
                //RGB 6 Animated Highlight RGB Border
                startGradientAnimatedBorder(option, background, rawSizeWidth, rawSizeHeight, isTransparentBg, color1, color2, bgDirection);
                break;
            case 7:
                //RGB 7 Rainbow RGB Corners
                startRainbowAnimatedCorners(option, background, rawSizeWidth, rawSizeHeight, isTransparentBg, color1, color2, bgDirection);
                break;
            case 8:
                //RGB 8 Gradient Rainbow RGB Border
                startRainbowGradientBorder(option, background, rawSizeWidth, rawSizeHeight, isTransparentBg, color1, color2, bgDirection, false);
                break;
            case 9:
                //RGB 9 Gradient Rainbow RGB Background
                setRgbGradientBackground(option, background, rawSizeWidth, rawSizeHeight, isTransparentBg, color1, color2, bgDirection);
                break;
            case 10:
                //RGB 10 Gradient Rainbow RGB Background
                setRgbGradientBackground(option, background, rawSizeWidth, rawSizeHeight, isTransparentBg, color1, color2, bgDirection);
                break;
        }

    }

    /**
     * Routes a scope 2 option, given as JSON with an optionId, to its effect and returns CSS for
     * the caller. Only id 25 returns a non-empty string, because that effect is pure CSS. The
     * other effects style parent themselves, start timelines and return an empty string.
     */
    public static String createAndStartRgbAnimation(JSONObject option, Control background, int rawSizeWidth, int rawSizeHeight, Pane parent, String defaultCss){

        // optInt yields 0 when optionId is missing or not numeric; 0 matches no case and leads to
        // the empty result below.
        int optionId = option.optInt("optionId");

        switch(optionId) {
            case 21:
                //RGB 21 Pulsating Single Color Page Border
                return startSinglePulsatingPageBorder(option, parent, rawSizeWidth, rawSizeHeight);
            case 22:
                //RGB 22 Pulsating Double Color Page Border
                return startDoublePulsatingPageBorder(option, parent, rawSizeWidth, rawSizeHeight);
            case 23:
                //RGB 23 Rainbow Page Border
                return startRainbowPageBorder(option, parent, rawSizeWidth, rawSizeHeight);
            case 25:
                //RGB 25 Animated Rainbow RGB Page Border
                return startRainbowGradientPageBorder(option, parent, rawSizeWidth, rawSizeHeight, defaultCss);
            case 26:
                //RGB 26 Gradient Animated RGB Border
                return startGradientAnimatedPageBorder(option, parent, rawSizeWidth, rawSizeHeight, defaultCss);
        }

        // Unknown ids, including the scope 1 ids, produce no CSS and no side effects.
        return "";

    }

    /**
     * Cycles the page border through the six rainbowColors by replacing parent's Border object on
     * a looping Timeline. The CSS set first supplies a radius and width for the moment before the
     * first key frame applies.
     */
    private static String startRainbowPageBorder(JSONObject json, Pane parent, int rawSizeWidth, int rawSizeHeight) {

        // One percent of the shorter side, the unit for kR and kT. For a 400 by 300 page it is
        // 3.0, so the defaults give a radius of (int)(10 × 3.0) = 30 and a width of ceil(2 × 3.0)
        // = 6.
        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;

        // radius for corners
        int radius=(int)(getInt(json, "kR", DEFAULT_BORDER_RADIUS)*onePercent);
        // border size
        int size=(int)Math.ceil(getInt(json, "kT", DEFAULT_BORDER_SIZE)*onePercent);
        // kS is the full cycle in milliseconds; a missing or non-numeric value falls back to 2000.
        int totalTime=getInt(json, "kS", DEFAULT_ANIMATION_SPEED);

        String css="-fx-border-radius: "+radius+";";
        css+= "-fx-border-width: "+size+";";
        parent.setStyle(css);

        Timeline timeline = new Timeline();
        int SEGMENTS = 5; // Number of key frames within each color transition

        // Splits the cycle evenly over the six color pairs with integer division. A 3000 ms cycle
        // gives 500 ms per pair, and with five segments each key frame lasts 100 ms.
        int TIME_PER_TRANSITION = totalTime / rainbowColors.length;

        // Six calls chain the pairs 0→1 through 5→0, each starting where the previous one ends.
        // For a 3000 ms setting the key frames run from 0 to 2900 ms, and the loop then restarts
        // from color 0.
        addColorTransition( timeline, parent.borderProperty(), 0, TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[0]), new ColorWrapper( rainbowColors[1]), radius, size);
        addColorTransition( timeline, parent.borderProperty(), TIME_PER_TRANSITION, TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[1]), new ColorWrapper( rainbowColors[2]), radius, size);
        addColorTransition( timeline, parent.borderProperty(), (TIME_PER_TRANSITION*2), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[2]), new ColorWrapper( rainbowColors[3]), radius, size);
        addColorTransition( timeline, parent.borderProperty(), (TIME_PER_TRANSITION*3), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[3]), new ColorWrapper( rainbowColors[4]), radius, size);
        addColorTransition( timeline, parent.borderProperty(), (TIME_PER_TRANSITION*4), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[4]), new ColorWrapper( rainbowColors[5]), radius, size);
        addColorTransition( timeline, parent.borderProperty(), (TIME_PER_TRANSITION*5), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[5]), new ColorWrapper( rainbowColors[0]), radius, size);

        // INDEFINITE repeats the cycle without end; nothing in this method stops it.
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();

        // Register timeline with the manager
        TimeLineManager.getInstance().addButtonTimeline( -1,-1, timeline);
        // The border is driven by the timeline, so no CSS is returned.
        return "";
    }

    /**
     * Builds a static four-sided gradient border as CSS and returns it for the caller to apply.
     * parent is not styled here.
     */
    private static String startRainbowGradientPageBorder(JSONObject json, Pane parent, int rawSizeWidth, int rawSizeHeight, String defaultCss) {

        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;

        // radius for corners
        int radius=(int)(getInt(json, "kR", DEFAULT_BORDER_RADIUS)*onePercent);
        // border size
        int size=(int)Math.ceil(getInt(json, "kT", DEFAULT_BORDER_SIZE)*onePercent);

        // A background radius is included only when defaultCss has at least two characters; an
        // empty or one-character defaultCss drops it.
        String borderRadius="-fx-background-radius: "+radius+";";

        if (defaultCss.length()<2) {
            borderRadius="";
        }

        // JavaFX reads the four border paints in top, right, bottom, left order, so each side gets
        // its own linear gradient. The end colors of neighboring sides are equal, so the colors
        // join at every corner.
        return "-fx-border-color: " +
                "linear-gradient(from 0% 0% to 100% 0%, #ff7700, #ffff00, #00ff00) " +
                "linear-gradient(from 0% 0% to 0% 100%, #00ff00, #00ff77, #00ffff) " +
                "linear-gradient(from 0% 0% to 100% 0%, #ff00ff, #0000ff, #00ffff) " +
                "linear-gradient(from 0% 0% to 0% 100%, #ff7700, #ff0000, #ff00ff);"+
                borderRadius+
                "-fx-border-radius: "+radius+";" +
                "-fx-border-width: "+size+"px "+size+"px "+size+"px "+size+"px;" +
                "-fx-border-style: solid solid solid solid;";
    }

    /**
     * Moves a bright spot clockwise around the page border. The border paint is a radial gradient
     * whose center is set again on every timeline pulse. kC supplies the outer color and kC2 the
     * center color, both converted from stored #AARRGGBB to CSS #RRGGBBAA. The min and max sizes
     * fix parent at rawSizeWidth by rawSizeHeight, the same size the position math assumes.
     */
    private static String startGradientAnimatedPageBorder(JSONObject json, Pane parent, int rawSizeWidth, int rawSizeHeight, String defaultCss) {


        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;


        int size=(int)Math.ceil(getInt(json, "kT", DEFAULT_BORDER_SIZE)*onePercent);

        // stored colors are #AARRGGBB, css needs #RRGGBBAA
        String tmpcolor=getString(json, "kC", DEFAULT_COLOR_ONE_ARGB);
        // For the setting default #ff0099ff, alpha is ff and the result is #0099ffff.
        String alpha=tmpcolor.substring(1, 3);
        String colorHexStart="#"+tmpcolor.substring(3)+alpha;

        tmpcolor=getString(json, "kC2", DEFAULT_COLOR_ONE_ARGB);
        alpha=tmpcolor.substring(1, 3);
        String colorHexEnd="#"+tmpcolor.substring(3)+alpha;

        int radius=(int)(getInt(json, "kR", DEFAULT_BORDER_RADIUS)*onePercent);
        int totalTime=getInt(json, "kS", DEFAULT_ANIMATION_SPEED);

        // The animated value runs from 0 to DURATION over DURATION milliseconds, so it tracks the
        // elapsed time in the cycle.
        int DURATION=totalTime;

        // Animate one value from 0 to DURATION, scaled to a position on the perimeter
        int total=rawSizeWidth + rawSizeHeight + rawSizeWidth + rawSizeHeight;
        // Perimeter pixels per animated unit. For a 200 by 100 page and 3000 ms the perimeter is
        // 600, giving 0.2, so value 1500 maps to pixel 300 along the edge.
        float pixelDuration = (float)total / (float)DURATION;

        // Integer holder that the timeline interpolates; its listener turns each new value into a
        // gradient position.
        ObjectProperty<Integer> interpolater = new SimpleObjectProperty<>();


        KeyValue keyValue1 = new KeyValue(interpolater, 0);
        KeyValue keyValue2 = new KeyValue(interpolater, DURATION);

        KeyFrame keyFrame1 = new KeyFrame(Duration.ZERO, keyValue1);
        KeyFrame keyFrame2 = new KeyFrame(Duration.millis(DURATION), keyValue2);
        Timeline timeline = new Timeline(keyFrame1, keyFrame2);

        // Initial style with the highlight centered at the top-left corner and a 50% inner stop.
        // The listener below rewrites the whole style on each frame with a 10% stop.
        parent.setStyle("-fx-border-color: radial-gradient(center 0% 0%, radius 20%, "+colorHexEnd+" 50%, "+colorHexStart+" 100%);"
                    +"-fx-border-radius: "+radius+";"
                    +"-fx-border-width: "+size+"px;"
                    +"-fx-max-width: "+rawSizeWidth+";"
                    +"-fx-max-height: "+rawSizeHeight+";"
                    +"-fx-min-width: "+rawSizeWidth+";"
                    +"-fx-min-height: "+rawSizeHeight+";"
                    +"-fx-border-style: solid;"
                    +defaultCss
                    );


        // Pixel size of one percent on each axis, used to turn the perimeter point into gradient
        // center percents; for 200 by 100 they are 2.0 and 1.0.
        float onePercentWidth=(float)rawSizeWidth*0.01f;
        float onePercentHeight=(float)rawSizeHeight*0.01f;
        // Runs on every change of the animated value. The distance along the perimeter starts at
        // the top-left, runs right along the top, down the right edge, leftward along the bottom
        // and up the left edge. The top edge is the fall-through case, where y stays 0.
        interpolater.addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {

                Integer newVal = (Integer) newValue;

                // Converts elapsed units to a pixel distance; in the 200 by 100 example, value
                // 2000 becomes 400.
                newVal =(int)(newVal * pixelDuration);

                int x=newVal;
                int y=0;

                //if left
                if(newVal>rawSizeWidth+rawSizeHeight+rawSizeWidth) {
                    // Left edge: the distance past 2w + h is climbed upward from the bottom, so
                    // 550 on 200 by 100 gives y = 100 − 50 = 50.
                    x=0;
                    y=rawSizeHeight-(newVal-(rawSizeWidth+rawSizeHeight+rawSizeWidth));

                }
                //if bottom
                else if(newVal>rawSizeWidth+rawSizeHeight) {
                    // The bottom edge runs right to left: 400 gives x = 200 − (400 − 300) = 100 at
                    // y = 100.
                    x=rawSizeWidth-(newVal-(rawSizeWidth+rawSizeHeight));
                    y=rawSizeHeight;

                }
                //if right
                else if(newVal>rawSizeWidth) {
                    // Right edge: 250 gives x = 200 and y = 50. A distance of exactly w is not
                    // greater than w, so it stays in the top branch.
                    x=rawSizeWidth;
                    y=(int)newVal-rawSizeWidth;
                }

                // Turns pixels into percents of each side; a point at 100, 100 on a 200 by 100
                // page becomes 50% and 100%.
                x = (int)(x / onePercentWidth);
                y = (int)(y / onePercentHeight);

                // Replaces the entire inline style, so defaultCss is appended again on every
                // frame. Any other inline style set on parent is overwritten on the next pulse.
                parent.setStyle("-fx-border-color: radial-gradient(center "+x+"% "+y+"%, radius 20%, "+colorHexEnd+" 10%, "+colorHexStart+" 100%);"
                        +"-fx-border-radius: "+radius+";"
                        +"-fx-border-width: "+size+"px;"
                        +"-fx-max-width: "+rawSizeWidth+";"
                        +"-fx-max-height: "+rawSizeHeight+";"
                        +"-fx-min-width: "+rawSizeWidth+";"
                        +"-fx-min-height: "+rawSizeHeight+";"
                        +"-fx-border-style: solid;"
                        +defaultCss
                        );

        });


        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();

        // Register timeline with the manager
        TimeLineManager.getInstance().addButtonTimeline( -1, -1, timeline);

        // Returns an empty string because the effect is applied directly to parent.
        return "";
    }

    /**
     * Fades the page border from kC to kC2 and back by swapping Border objects on a looping
     * timeline of twenty key frames. Both colors are converted from #AARRGGBB to #RRGGBBAA before
     * ColorWrapper parses them.
     */
    private static String startDoublePulsatingPageBorder(JSONObject json, Pane parent, int rawSizeWidth, int rawSizeHeight) {
        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;
        // border size
        int size=(int)Math.ceil(getInt(json, "kT", 2)*onePercent);

        String tmpcolor=getString(json, "kC", DEFAULT_COLOR_ONE_ARGB);
        String alpha=tmpcolor.substring(1, 3);
        String colorHexStart="#"+tmpcolor.substring(3)+alpha;

        tmpcolor=getString(json, "kC2", "#ffffff");
        alpha=tmpcolor.substring(1, 3);
        String colorHexEnd="#"+tmpcolor.substring(3)+alpha;

        // kS covers the whole there-and-back cycle; half of it is spent fading in each direction.
        int speed=getInt(json, "kS", DEFAULT_ANIMATION_SPEED);

        int radius=(int)(getInt(json, "kR", DEFAULT_BORDER_RADIUS)*onePercent);

        ColorWrapper startColor = new ColorWrapper(colorHexStart);
        ColorWrapper endColor = new ColorWrapper(colorHexEnd);

        // Initial CSS color and width, shown until the timeline sets its first Border; the radius
        // comes from the Border objects, not from this CSS.
        String css="-fx-border-color: "+startColor.toHexRGBA()+";";
        css+= "-fx-border-width: "+size+";";
        parent.setStyle(css);

        Timeline timeline = new Timeline();

        //divide animation into 10 parts for linear fading
        int frameSize = 10;
        // Length of one key frame. 1200 ms gives 1200 / 10 / 2 = 60 ms, so the forward frames sit
        // at 0 to 540 ms and the backward frames at 600 to 1140 ms.
        int frameLenght = speed / frameSize / 2;

        for (int i = 0; i < frameSize; i++) {
            ColorWrapper color = new ColorWrapper(colorHexStart);
            // A new wrapper is made for each frame because interpolate works on the wrapper itself
            // and toColor reads the result back. The fraction runs 0, 0.1 … 0.9 toward kC2.
            color.interpolate(endColor, 1d/frameSize*i);
            Border border = new Border(new BorderStroke(color.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));
            timeline.getKeyFrames().add(new KeyFrame(Duration.millis(frameLenght * i), new KeyValue(parent.borderProperty(), border, Interpolator.LINEAR)));
        }

        for (int i = 0; i < frameSize; i++) {
            ColorWrapper color = new ColorWrapper(colorHexStart);
            // Backward half: fractions 1.0, 0.9 … 0.1 start fully at kC2 and ease back toward kC,
            // which frame 0 reaches again when the cycle restarts.
            color.interpolate(endColor, 1d - 1d/frameSize*i);
            Border border = new Border(new BorderStroke(color.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));
            // Offsets continue after the forward half, which lasts frameSize × frameLenght = 600
            // ms in the 1200 ms example.
            timeline.getKeyFrames().add(new KeyFrame(Duration.millis( frameLenght * i + frameSize * frameLenght), new KeyValue(parent.borderProperty(),  border,  Interpolator.LINEAR )));
        }

        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();

        // Register timeline with the manager
        TimeLineManager.getInstance().addButtonTimeline( -1, -1, timeline);

        return "";
    }

    /**
     * Cycles parent's background through the six rainbowColors with key frames from
     * addColorTransitionForBackground, keeping the kR corner radius on every fill. It mirrors the
     * StackPane version below but reads its settings from JSON.
     */
    private static void startRainbowBackground(JSONObject json, Pane parent, int rawSizeWidth, int rawSizeHeight) {

        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;

        int radius=(int)(getInt(json, "kR", DEFAULT_BORDER_RADIUS)*onePercent);
        int totalTime=getInt(json, "kS", DEFAULT_ANIMATION_SPEED);

        String css="-fx-border-radius: "+radius+";";
        parent.setStyle(css);

        Timeline timeline = new Timeline();
        int SEGMENTS = 5; // Number of key frames within each color transition

        int TIME_PER_TRANSITION = totalTime / rainbowColors.length;

        addColorTransitionForBackground( timeline, parent.backgroundProperty(), 0, TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[0]), new ColorWrapper( rainbowColors[1]), radius);
        addColorTransitionForBackground( timeline, parent.backgroundProperty(), TIME_PER_TRANSITION, TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[1]), new ColorWrapper( rainbowColors[2]), radius);
        addColorTransitionForBackground( timeline, parent.backgroundProperty(), (TIME_PER_TRANSITION*2), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[2]), new ColorWrapper( rainbowColors[3]), radius);
        addColorTransitionForBackground( timeline, parent.backgroundProperty(), (TIME_PER_TRANSITION*3), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[3]), new ColorWrapper( rainbowColors[4]), radius);
        addColorTransitionForBackground( timeline, parent.backgroundProperty(), (TIME_PER_TRANSITION*4), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[4]), new ColorWrapper( rainbowColors[5]), radius);
        addColorTransitionForBackground( timeline, parent.backgroundProperty(), (TIME_PER_TRANSITION*5), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[5]), new ColorWrapper( rainbowColors[0]), radius);

        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();

        // Register timeline with the manager
        TimeLineManager.getInstance().addButtonTimeline( -1, -1, timeline);
    }

    /**
     * Pulses the page border by stepping through four shades of kC and back, using Border objects
     * on a looping timeline. kP decides how strongly each shade is scaled from the base color.
     */
    private static String startSinglePulsatingPageBorder(JSONObject json, Pane background, int rawSizeWidth, int rawSizeHeight) {
        //gets default size of border
        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;
        int size=(int)Math.ceil(getInt(json, "kT", 2)*onePercent);
        //gets default size of radius
        int radius=(int)(getInt(json, "kR", DEFAULT_BORDER_RADIUS)*onePercent);

        String color=getString(json, "kC", DEFAULT_COLOR_ONE_ARGB);
        String alpha=color.substring(1, 3);
        String colorHex="#"+color.substring(3)+alpha;

        // An unmatched kP value skips the switch below, leaving all four shades equal to the base
        // color.
        String pulseType=getString(json, "kP", "Gentle");
        int speed=getInt(json, "kS", DEFAULT_ANIMATION_SPEED);

        // Four wrappers are parsed from one hex value so that multiply can scale each one
        // separately.
        ColorWrapper firstColor = new ColorWrapper(colorHex);
        ColorWrapper secondColor = new ColorWrapper(colorHex);
        ColorWrapper thirdColor = new ColorWrapper(colorHex);
        ColorWrapper fourthColor = new ColorWrapper(colorHex);

        switch(pulseType) {
            case "Gentle":
                //-> increase by 10%
                secondColor.multiply(1.1f);
                //increase by another 10%
                thirdColor.multiply(1.2f);
                //increase by third 10%
                fourthColor.multiply(1.3f);
                break;
            case "Normal":
                //-> increase by 15%
                secondColor.multiply(1.15f);
                //increase by another 15%
                thirdColor.multiply(1.3f);
                //increase by third 15%
                fourthColor.multiply(1.45f);
                break;
            case "Heavy":
                //-> increase by 20%
                secondColor.multiply(1.2f);
                //increase by another 20%
                thirdColor.multiply(1.4f);
                //increase by third 20%
                fourthColor.multiply(1.6f);
                break;
        }

        // This CSS gives only the starting color and width; the radius arrives with the first
        // Border frame.
        String css="-fx-border-color: "+firstColor.toHexRGBA()+";";
        css+= "-fx-border-width: "+size+";";
        background.setStyle(css);

        Timeline timeline = new Timeline();

        // Four Border objects, one per shade, reused on the way up and on the way down.
        Border border = new Border(new BorderStroke(firstColor.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));
        Border border2 = new Border(new BorderStroke(secondColor.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));
        Border border3 = new Border(new BorderStroke(thirdColor.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));
        Border border4 = new Border(new BorderStroke(fourthColor.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));

        // divide animation into 6 steps
        int step=speed/6;
        // Seven frames over one kS cycle show shades 1, 2, 3, 4, 3, 2, 1 at multiples of step.
        // 1200 ms gives a step of 200, so the last shade lands at 600 ms and the base color
        // returns at 1200 ms.
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(0), new KeyValue(background.borderProperty(), border, Interpolator.LINEAR )));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(step), new KeyValue(background.borderProperty(), border2, Interpolator.LINEAR )));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(step*2), new KeyValue(background.borderProperty(), border3, Interpolator.LINEAR )));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(step*3), new KeyValue(background.borderProperty(), border4, Interpolator.LINEAR )));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(step*4), new KeyValue(background.borderProperty(), border3, Interpolator.LINEAR )));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(step*5), new KeyValue(background.borderProperty(), border2, Interpolator.LINEAR )));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(step*6), new KeyValue(background.borderProperty(), border, Interpolator.LINEAR )));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();

        // Register timeline with the manager
        TimeLineManager.getInstance().addButtonTimeline( -1, -1, timeline);

        // Empty because the border is driven directly by the timeline.
        return "";
    }

    /**
     * Reads an integer setting for the JSON options. Settings live in json.data.array, a list of
     * objects that each hold one or more keys, and the first object with the key decides the
     * result. Values are stored as strings and parsed, so "12" gives 12, while a non-numeric
     * string or a missing key gives def. If the data or array entry is missing, org.json throws
     * instead.
     */
    private static int getInt(JSONObject json, String key, int def) {
        JSONArray dataArray = json.getJSONObject("data").getJSONArray("array");
        for (int i = 0; i<dataArray.length(); i++) {
            JSONObject item = dataArray.getJSONObject(i);
            if (item.has(key)) {

                try {
                    // A string such as "2.5" fails parseInt and returns def at once, without
                    // searching later entries.
                    return Integer.parseInt(item.getString(key));
                }
                catch (NumberFormatException e) {
                    return def;
                }
            }
        }
        // Reached when no entry contains the key, which includes an empty array.
        return def;
    }

    /**
     * Uses the same lookup as getInt but returns the first matching string unchanged. Callers
     * slice colors out of it with substring(1, 3), so a color value must have the #AARRGGBB shape.
     */
    private static String getString(JSONObject json, String key, String def) {
        JSONArray dataArray = json.getJSONObject("data").getJSONArray("array");
        for (int i = 0; i<dataArray.length(); i++) {
            JSONObject item = dataArray.getJSONObject(i);
            if (item.has(key)) {

                try {
                    return item.getString(key);
                }
                catch (NumberFormatException e) {
                    return def;
                }
            }
        }
        return def;
    }


    /**
     * Clips the pane to four L-shaped corner pieces with -fx-shape and cycles its background fill
     * through rainbowColors, so the changing color shows only in the corners. With radius 0 the
     * pieces are plain polygons. Otherwise SvgUtil.getRoundCorner builds each piece, numbered 1 to
     * 4 clockwise from the top-left and anchored at that corner.
     */
    private static void startRainbowAnimatedCorners(GraphicsUpgradeOption option, StackPane background, int rawSizeWidth, int rawSizeHeight, boolean isTransparentBg, String color1, String color2, int bgDirection) {

        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;

        int totalTime=option.getSettingsValue("kS", DEFAULT_ANIMATION_SPEED);
        int radius=(int)(option.getSettingsValue("kR", DEFAULT_BORDER_RADIUS/2)*onePercent);
        // Thickness is truncated rather than rounded up, so a small pane can yield 0. On a 40
        // pixel short side onePercent is 0.4 and the default 2 gives (int)0.8 = 0, which the max
        // below raises to 1 pixel.
        int thickness=(int)(option.getSettingsValue("kT", DEFAULT_BORDER_SIZE)*onePercent);
        int elementLength=(int)(option.getSettingsValue("kL", DEFAULT_CORNER_ELEMENT_LENGTH)*onePercent);

        thickness=Math.max(1, thickness);

        String colorHexStart=option.getSettingsValue("kC", DEFAULT_COLOR_ONE);
        int thick=thickness;

        // the pane is clipped to an SVG shape made of the four corner pieces
        String css="-fx-shape: \"";
        // Square corners drawn as closed SVG paths. With thick 3 and length 30, the top-left piece
        // traces (30,0) (0,0) (0,30) (3,30) (3,3) (30,3), an L with arms 30 long and 3 wide. The
        // other three pieces mirror it against the width and height.
        if(radius==0) {
            //top left
            css+=" M "+elementLength+" 0 L 0 0 L 0 "+elementLength+" L "+thick+" "+elementLength+" L "+thick+" "+thick+" L "+elementLength+" "+thick+" Z";
            //top right
            css+=" M "+(rawSizeWidth-elementLength)+" 0 L "+rawSizeWidth+" 0 L "+rawSizeWidth+" "+elementLength+" L "+(rawSizeWidth-thick)+" "+elementLength+" L "+(rawSizeWidth-thick)+" "+thick+" L "+(rawSizeWidth-elementLength)+" "+thick+" Z ";
            //bottom left
            css+=" M 0 "+(rawSizeHeight-elementLength)+" L 0 "+rawSizeHeight+" L "+elementLength+" "+rawSizeHeight+" L "+elementLength+" "+(rawSizeHeight-thick)+" L "+thick+" "+(rawSizeHeight-thick)+" L "+thick+" "+(rawSizeHeight-elementLength)+" Z ";
            //bottom right
            css+=" M "+(rawSizeWidth-elementLength)+" "+rawSizeHeight+" L "+rawSizeWidth+" "+rawSizeHeight+" L "+rawSizeWidth+" "+(rawSizeHeight-elementLength)+" L "+(rawSizeWidth-thick)+" "+(rawSizeHeight-elementLength)+" L "+(rawSizeWidth-thick)+" "+(rawSizeHeight-thick)+" L "+(rawSizeWidth-elementLength)+" "+(rawSizeHeight-thick)+" z";
        }
        else {
            //top left
            css+=SvgUtil.getRoundCorner(1, thick, elementLength, radius, 0,0);
            //top right
            css+=SvgUtil.getRoundCorner(2, thick, elementLength, radius, rawSizeWidth,0);
            //bot right
            css+=SvgUtil.getRoundCorner(3, thick, elementLength, radius, rawSizeWidth,rawSizeHeight);
            //bot left
            css+=SvgUtil.getRoundCorner(4, thick, elementLength, radius, 0,rawSizeHeight);
        }

		// Closes the quoted shape string before the fill and stroke are added.
		css+="\";";
		// Initial fill, shown until the first background key frame replaces it.
		css+="-fx-background-color: "+colorHexStart+";";
		css+="-fx-stroke: "+colorHexStart+";";
		css+="-fx-stroke-width: 2;";

        background.setStyle(css);

        Timeline timeline = new Timeline();
        int SEGMENTS = 5; // Number of key frames within each color transition

        // rainbowColors has six entries, so a 3000 ms kS gives 500 ms per pair and 100 ms per key
        // frame.
        int TIME_PER_TRANSITION = totalTime / rainbowColors.length;

        addColorTransitionForBackground( timeline, background.backgroundProperty(), 0, TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[0]), new ColorWrapper( rainbowColors[1]), radius);
        addColorTransitionForBackground( timeline, background.backgroundProperty(), TIME_PER_TRANSITION, TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[1]), new ColorWrapper( rainbowColors[2]), radius);
        addColorTransitionForBackground( timeline, background.backgroundProperty(), (TIME_PER_TRANSITION*2), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[2]), new ColorWrapper( rainbowColors[3]), radius);
        addColorTransitionForBackground( timeline, background.backgroundProperty(), (TIME_PER_TRANSITION*3), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[3]), new ColorWrapper( rainbowColors[4]), radius);
        addColorTransitionForBackground( timeline, background.backgroundProperty(), (TIME_PER_TRANSITION*4), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[4]), new ColorWrapper( rainbowColors[5]), radius);
        addColorTransitionForBackground( timeline, background.backgroundProperty(), (TIME_PER_TRANSITION*5), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[5]), new ColorWrapper( rainbowColors[0]), radius);

        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
        // Registered with the pane through the inherited addTimelineToManager, while the page
        // effects call TimeLineManager directly.
        addTimelineToManager(background, timeline);
    }

    /**
     * Paints a static gradient by stretching one of three image resources over the pane, with
     * corners rounded by kR; no timeline is created.
     */
    private static void setRgbGradientBackground(GraphicsUpgradeOption option, StackPane background, int rawSizeWidth, int rawSizeHeight, boolean isTransparentBg, String color1, String color2, int bgDirection){

        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;

        int radius=(int)(option.getSettingsValue("kR", DEFAULT_BORDER_RADIUS)*onePercent);
        String type=option.getSettingsValue("kP", "Default");

        // The first image is the starting choice and stays for Default or any unmatched type;
        // Golden and Pastel replace the whole string.
        String css ="-fx-background-image: url(\'resources/bg_raindbow_normal.png\');";

        switch(type) {

            case "Golden":
                css ="-fx-background-image: url(\'resources/bg_rainbow_golden.png\');";
                break;

            case "Pastel":
                css ="-fx-background-image: url(\'resources/bg_rainbow_pastel.png\');";
                break;
        }

        // The radii are appended after the switch so they apply to whichever image was chosen.
        // Stretch sizing makes the image fill the pane whatever its aspect ratio.
        css +="-fx-background-radius: "+radius+";";
        css += "-fx-border-radius: "+radius+";";
        css += "-fx-background-size: stretch;";

        background.setStyle(css);
    }

    /**
     * Draws a static four-sided rainbow gradient border in CSS, optionally over the item's own
     * two-color background.
     */
    private static void startRainbowGradientBorder(GraphicsUpgradeOption option, StackPane background, int rawSizeWidth, int rawSizeHeight, boolean isTransparentBg, String color1, String color2, int bgDirection, boolean isAnimating){

        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;

        int radius=(int)(option.getSettingsValue("kR", DEFAULT_BORDER_RADIUS)*onePercent);
        int size=(int)Math.ceil(option.getSettingsValue("kT", DEFAULT_BORDER_SIZE)*onePercent);

        String type=option.getSettingsValue("kP", "Default");

        String css = "";

        // An opaque item keeps its background as a two-color gradient. bgDirection 2 runs left to
        // right, 3 runs diagonally toward the bottom-right, and any other value runs top to
        // bottom.
        if (!isTransparentBg) {

            if (bgDirection == 2)
                css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+color1+", "+color2+");";
            else if (bgDirection == 3)
                css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+color1+", "+color2+");";
            else
                css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+color1+", "+color2+");";

            css +="-fx-background-radius: "+radius+";";
        }

        // Stops for the side gradients, defaulting to rainbowColorsNew when the type is unmatched.
        // In top, right, bottom, left order the sides use indices 0-1-2, 2-3-4, 6-5-4 and 0-7-6.
        // Because the bottom gradient runs left to right and the left one top to bottom, reading
        // clockwise gives 0 through 7 and back to 0, with matching colors at every corner.
        Color[] currentColor = rainbowColorsNew;

        switch(type) {
            case "Default":
                currentColor = rainbowColorsNew;
                break;

            case "Golden":
                currentColor = rainbowGoldColors;
                break;

            case "Pastel":
                currentColor = rainbowPastelColors;
                break;

        }

        // one gradient per side: top, right, bottom, left
        css += "-fx-border-color: "+

                "linear-gradient(from 0% 0% to 100% 0%, "+ ColorUtil.colorWithAlphaToRgbaHex(currentColor[0])+", "+ ColorUtil.colorWithAlphaToRgbaHex(currentColor[1])+", "+ ColorUtil.colorWithAlphaToRgbaHex(currentColor[2])+") "+
                "linear-gradient(from 0% 0% to 0% 100%, "+ ColorUtil.colorWithAlphaToRgbaHex(currentColor[2])+", "+ ColorUtil.colorWithAlphaToRgbaHex(currentColor[3])+", "+ ColorUtil.colorWithAlphaToRgbaHex(currentColor[4])+") "+
                "linear-gradient(from 0% 0% to 100% 0%, "+ ColorUtil.colorWithAlphaToRgbaHex(currentColor[6])+", "+ ColorUtil.colorWithAlphaToRgbaHex(currentColor[5])+", "+ ColorUtil.colorWithAlphaToRgbaHex(currentColor[4])+") "+
                "linear-gradient(from 0% 0% to 0% 100%, "+ ColorUtil.colorWithAlphaToRgbaHex(currentColor[0])+", "+ ColorUtil.colorWithAlphaToRgbaHex(currentColor[7])+", "+ ColorUtil.colorWithAlphaToRgbaHex(currentColor[6])+")"+ ";";

        css +="-fx-border-radius: "+radius+";"+
                "-fx-border-width: "+size+"px "+size+"px "+size+"px "+size+"px;"+
                "-fx-border-style: solid solid solid solid;";

        // A single setStyle replaces any earlier inline style on the pane, including one left by
        // another effect.
        background.setStyle(css);


    }

    /**
     * Cycles the StackPane's background fill through the six rainbowColors, with every fill
     * rounded to the kR radius; no border is drawn.
     */
    private static void startRainbowBackground(GraphicsUpgradeOption option, StackPane background, int rawSizeWidth, int rawSizeHeight) {

        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;

        int radius=(int)(option.getSettingsValue("kR", DEFAULT_BORDER_RADIUS)*onePercent);
        int totalTime=option.getSettingsValue("kS", DEFAULT_ANIMATION_SPEED);


        // Only the border radius goes into CSS; the rounded fill comes from the Background objects
        // in the key frames.
        String css="-fx-border-radius: "+radius+";";
        background.setStyle(css);

        Timeline timeline = new Timeline();
        int SEGMENTS = 5; // Number of key frames within each color transition

        // A 3000 ms cycle over six colors gives 500 ms per pair, split into five frames of 100 ms.
        int TIME_PER_TRANSITION = totalTime / rainbowColors.length;

        addColorTransitionForBackground( timeline, background.backgroundProperty(), 0, TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[0]), new ColorWrapper( rainbowColors[1]), radius);
        addColorTransitionForBackground( timeline, background.backgroundProperty(), TIME_PER_TRANSITION, TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[1]), new ColorWrapper( rainbowColors[2]), radius);
        addColorTransitionForBackground( timeline, background.backgroundProperty(), (TIME_PER_TRANSITION*2), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[2]), new ColorWrapper( rainbowColors[3]), radius);
        addColorTransitionForBackground( timeline, background.backgroundProperty(), (TIME_PER_TRANSITION*3), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[3]), new ColorWrapper( rainbowColors[4]), radius);
        addColorTransitionForBackground( timeline, background.backgroundProperty(), (TIME_PER_TRANSITION*4), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[4]), new ColorWrapper( rainbowColors[5]), radius);
        addColorTransitionForBackground( timeline, background.backgroundProperty(), (TIME_PER_TRANSITION*5), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( rainbowColors[5]), new ColorWrapper( rainbowColors[0]), radius);

        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
        addTimelineToManager(background, timeline);
    }

    /**
     * Cycles a solid border through rainbowColors by swapping Border objects, over an optional
     * two-color background set in CSS.
     */
    private static void startRainbowBorder(GraphicsUpgradeOption option, StackPane background, int rawSizeWidth, int rawSizeHeight, boolean isTransparentBg, String color1, String color2, int bgDirection){

        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;

        int radius=(int)(option.getSettingsValue("kR", DEFAULT_BORDER_RADIUS)*onePercent);
        int size=(int)Math.ceil(option.getSettingsValue("kT", DEFAULT_BORDER_SIZE)*onePercent);

        String type=option.getSettingsValue("kP", "Default");
        // Half the border width, truncated, is added to the background radius: size 6 gives 3, so
        // radius 30 becomes 33, and size 5 gives 2.
        int halfsize=(int)(size*0.5F);
        int totalTime=option.getSettingsValue("kS", DEFAULT_ANIMATION_SPEED);
        int SEGMENTS = 5; // Number of key frames within each color transition

        String css = "";

        if (!isTransparentBg) {

            if (bgDirection == 2)
                css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+color1+", "+color2+");";
            else if (bgDirection == 3)
                css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+color1+", "+color2+");";
            else
                css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+color1+", "+color2+");";

            css +="-fx-background-radius: "+(radius+halfsize)+";";
        }

        css +="-fx-border-radius: "+radius+";";
        css += "-fx-border-width: "+size+";";
        background.setStyle(css);

        // Only Default is matched, so every type yields rainbowColors. The six transition calls
        // below index 0 to 5 and wrap back to 0.
        Color[] currentColor = rainbowColors;

        switch(type) {
            case "Default":
                currentColor = rainbowColors;
                break;
        }

        Timeline timeline = new Timeline();
        // Divides by the array length, which is 6 for rainbowColors, so the six calls below cover
        // the whole cycle.
        int TIME_PER_TRANSITION = totalTime / currentColor.length;

        addColorTransition( timeline, background.borderProperty(), 0, TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( currentColor[0]), new ColorWrapper( currentColor[1]), radius, size);
        addColorTransition( timeline, background.borderProperty(), TIME_PER_TRANSITION, TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( currentColor[1]), new ColorWrapper( currentColor[2]), radius, size);
        addColorTransition( timeline, background.borderProperty(), (TIME_PER_TRANSITION*2), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( currentColor[2]), new ColorWrapper( currentColor[3]), radius, size);
        addColorTransition( timeline, background.borderProperty(), (TIME_PER_TRANSITION*3), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( currentColor[3]), new ColorWrapper( currentColor[4]), radius, size);
        addColorTransition( timeline, background.borderProperty(), (TIME_PER_TRANSITION*4), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( currentColor[4]), new ColorWrapper( currentColor[5]), radius, size);
        addColorTransition( timeline, background.borderProperty(), (TIME_PER_TRANSITION*5), TIME_PER_TRANSITION, SEGMENTS, new ColorWrapper( currentColor[5]), new ColorWrapper( currentColor[0]), radius, size);


        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
        addTimelineToManager(background, timeline);
    }


    /**
     * Appends one color transition to a timeline as segments key frames. Frame i sits at startTime
     * + i × (time / segments) and holds a Border with startColor moved i / segments of the way to
     * endColor. The end color itself is never placed; the first frame of the next transition
     * supplies it. For example, start 500, time 500 and segments 5 give frames at 500, 600, 700,
     * 800 and 900 ms with fractions 0, 0.2, 0.4, 0.6 and 0.8.
     */
    private static void addColorTransition(Timeline timeline, ObjectProperty<Border> borderProperty, int startTime, int time, int segments, ColorWrapper startColor, ColorWrapper endColor, int radius, int size) {

        // Integer division happens before widening to long, so 333 / 5 gives 66 and the last frame
        // falls a few milliseconds short of the transition's end.
        long segmentDurationInMillis = time / segments;

        for (int i = 0; i < segments; i++) {
            // Copies startColor through its hex form, so interpolate changes the copy and not the
            // wrapper passed in.
            ColorWrapper  color = new ColorWrapper(startColor.toHexRGBA());
            color.interpolate(endColor, 1d/segments*i);
            Border border = new Border(new BorderStroke(color.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));
            // Each frame is a complete Border that carries the radius and width, so the stroke
            // shape stays fixed and only the color changes.
            timeline.getKeyFrames().add(new KeyFrame(Duration.millis(startTime + segmentDurationInMillis * i), new KeyValue(borderProperty, border, Interpolator.LINEAR)));
        }
    }

    /**
     * Background counterpart of addColorTransition with the same frame timing; each frame holds a
     * Background with a single fill rounded to radius.
     */
    private static void addColorTransitionForBackground(Timeline timeline, ObjectProperty<Background> backgroundProperty, int startTime, int totalTime, int segments, ColorWrapper startColor, ColorWrapper endColor, int radius) {
        long segmentDurationInMillis = totalTime / segments;

        for (int i = 0; i < segments; i++) {
            ColorWrapper  color = new ColorWrapper(startColor.toHexRGBA());
            color.interpolate(endColor, 1d/segments*i);
            Background background = new Background(new BackgroundFill(color.toColor(),new CornerRadii(radius),null ));
            timeline.getKeyFrames().add(new KeyFrame(Duration.millis(startTime + segmentDurationInMillis * i), new KeyValue(backgroundProperty, background, Interpolator.LINEAR)));
        }
    }

    /**
     * StackPane counterpart of startGradientAnimatedPageBorder. It draws a radial-gradient border
     * whose center circles the perimeter clockwise, updated by a listener on an animated integer,
     * optionally over the two-color background CSS.
     */
    private static void startGradientAnimatedBorder(GraphicsUpgradeOption option, StackPane background, int rawSizeWidth, int rawSizeHeight, boolean isTransparentBg, String color1, String color2, int bgDirection){

        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;

        int radius=(int)(option.getSettingsValue("kR", DEFAULT_BORDER_RADIUS)*onePercent);
        int size=(int)Math.ceil(option.getSettingsValue("kT", DEFAULT_BORDER_SIZE)*onePercent);

        // Colors are used exactly as getSettingsValue returns them, without the #AARRGGBB to
        // #RRGGBBAA swap that the page version applies.
        String colorHexStart=option.getSettingsValue("kC", DEFAULT_COLOR_ONE);

        String colorHexEnd=option.getSettingsValue("kC2", "#ffffff");
        int speed=option.getSettingsValue("kS", 3000);
        // The animated value runs from 0 to speed over speed milliseconds, so one lap of the
        // border takes kS milliseconds.
        int DURATION=speed;


        // Animate one value from 0 to DURATION, scaled to a position on the perimeter
        int total=rawSizeWidth + rawSizeHeight + rawSizeWidth + rawSizeHeight;
        // Perimeter pixels per animated unit; a 300 by 200 pane and 2000 ms give 1000 / 2000 =
        // 0.5.
        float pixelDuration = (float)total / (float)DURATION;

        ObjectProperty<Integer> interpolater = new SimpleObjectProperty<>();

        KeyValue keyValue1 = new KeyValue(interpolater, 0);
        KeyValue keyValue2 = new KeyValue(interpolater, DURATION);

        KeyFrame keyFrame1 = new KeyFrame(Duration.ZERO, keyValue1);
        KeyFrame keyFrame2 = new KeyFrame(Duration.millis(DURATION), keyValue2);
        Timeline timeline = new Timeline(keyFrame1, keyFrame2);

        String bgCssTmp = "";

        if (!isTransparentBg) {

            if (bgDirection == 2)
                bgCssTmp = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+color1+", "+color2+");";
            else if (bgDirection == 3)
                bgCssTmp = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+color1+", "+color2+");";
            else
                bgCssTmp = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+color1+", "+color2+");";

            bgCssTmp +="-fx-background-radius: "+radius+";";
        }

        // Copied into a local that is never reassigned so the listener lambda can capture it;
        // bgCssTmp is reassigned above and is therefore not effectively final.
        String bgCss = bgCssTmp;

		// Start state with the highlight at the top-left corner; the listener replaces it on the
		// first pulse.
		String css="-fx-border-color: radial-gradient(center 0% 0%, radius 20%, "+colorHexEnd+" 50%, "+colorHexStart+" 100%);";
		css+="-fx-border-radius: "+radius+";";
		css+="-fx-border-width: "+size+"px;";
		css+="-fx-border-style: solid;";

		background.setStyle(bgCss+css);

        // Pixel size of one percent on each axis; the listener divides by these to turn a
        // perimeter point into gradient center percents.
        float onePercentWidth=(float)rawSizeWidth*0.01f;
        float onePercentHeight=(float)rawSizeHeight*0.01f;

		// Maps the value to a point on the edge in the same way as the page version: the top from
		// left to right, the right from top to bottom, the bottom from right to left and the left
		// from bottom to top. With 300 by 200 and pixelDuration 0.5, value 1400 becomes 700. That
		// is past w + h = 500, so x = 300 − 200 = 100 and y = 200, which gives 33% and 100%.
		interpolater.addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {


                Integer newVal = (Integer) newValue;
                newVal = (int)(newVal * pixelDuration);

                int x = newVal;
                int y = 0;

                //if left
                if(newVal > rawSizeWidth + rawSizeHeight + rawSizeWidth) {
                    x = 0;
                    y = rawSizeHeight-(newVal - (rawSizeWidth + rawSizeHeight + rawSizeWidth));

                }
                //if bottom
                else if(newVal > rawSizeWidth + rawSizeHeight) {
                    x = rawSizeWidth - (newVal - (rawSizeWidth + rawSizeHeight));
                    y = rawSizeHeight;

                }
                //if right
                else if(newVal > rawSizeWidth) {
                    x = rawSizeWidth;
                    y = newVal - rawSizeWidth;
                }

                x = (int)(x / onePercentWidth);
                y = (int)(y / onePercentHeight);

                // Rewrites the whole inline style on every pulse with a 10% inner stop and appends
                // bgCss, so the background is kept through each rewrite.
                background.setStyle("-fx-border-color: radial-gradient(center "+x+"% "+y+"%, radius 20%, "+colorHexEnd+" 10%, "+colorHexStart+" 100%);"
                        +"-fx-border-radius: "+radius+";"
                        +"-fx-border-width: "+size+"px;"
                        +"-fx-border-style: solid;"+bgCss
                        );


		});

        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
        addTimelineToManager(background, timeline);
    }

    /**
     * StackPane counterpart of startDoublePulsatingPageBorder. Twenty Border frames fade from kC
     * to kC2 and back over one kS cycle, on top of the optional two-color background.
     */
    private static void startDoublePulsatingBorder(GraphicsUpgradeOption option, StackPane background, int rawSizeWidth, int rawSizeHeight, boolean isTransparentBg, String color1, String color2, int bgDirection){

        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;

        int radius=(int)(option.getSettingsValue("kR", DEFAULT_BORDER_RADIUS)*onePercent);
        int size=(int)Math.ceil(option.getSettingsValue("kT", DEFAULT_BORDER_SIZE)*onePercent);
        // Truncated half width, for example 2 for size 5, added to the background radius below.
        int halfsize=(int)(size*0.5F);

        String colorHexStart=option.getSettingsValue("kC", DEFAULT_COLOR_ONE);
        String colorHexEnd=option.getSettingsValue("kC2", "#ffffff");

        // duration of one full cycle in milliseconds
        int speed=option.getSettingsValue("kS", 2000);

        // startColor only feeds the initial CSS color; the key frames rebuild their colors from
        // colorHexStart.
        ColorWrapper startColor = new ColorWrapper(colorHexStart);
        ColorWrapper endColor = new ColorWrapper(colorHexEnd);

        String css = "";

        if (!isTransparentBg) {

            if (bgDirection == 2)
                css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+color1+", "+color2+");";
            else if (bgDirection == 3)
                css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+color1+", "+color2+");";
            else
                css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+color1+", "+color2+");";

            css +="-fx-background-radius: "+(radius+halfsize)+";";
        }

        css +="-fx-border-radius: "+radius+";";
        css+="-fx-border-color: "+startColor.toHexRGBA()+";";
        css+= "-fx-border-width: "+size+";";

        background.setStyle(css);

        Timeline timeline = new Timeline();

        //divide animation into 10 parts for linear fading
        int frameSize = 10;
        // With kS at 1200, each of the twenty frames lasts 60 ms: the forward frames fall at 0 to
        // 540 ms and the backward frames at 600 to 1140 ms.
        int frameLenght = speed / frameSize / 2;

        for (int i = 0; i < frameSize; i++) {
            ColorWrapper color = new ColorWrapper(colorHexStart);
            color.interpolate(endColor, 1d/frameSize*i);
            Border border = new Border(new BorderStroke(color.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));
            timeline.getKeyFrames().add(new KeyFrame(Duration.millis(frameLenght * i), new KeyValue(background.borderProperty(), border, Interpolator.LINEAR)));
        }

        for (int i = 0; i < frameSize; i++) {
            ColorWrapper color = new ColorWrapper(colorHexStart);
            // Backward fractions run from 1.0 down to 0.1, so the fade returns toward kC, which
            // frame 0 reaches again in the next cycle.
            color.interpolate(endColor, 1d - 1d/frameSize*i);
            Border border = new Border(new BorderStroke(color.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));
            timeline.getKeyFrames().add(new KeyFrame(Duration.millis( frameLenght * i + frameSize * frameLenght), new KeyValue(background.borderProperty(),  border,  Interpolator.LINEAR )));
        }

        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
        addTimelineToManager(background, timeline);
    }

    /**
     * StackPane counterpart of startSinglePulsatingPageBorder. Seven Border frames step through
     * four shades of kC and back within one kS cycle, over the optional two-color background.
     */
    private static void startSinglePulsatingBorder(GraphicsUpgradeOption option, StackPane background, int rawSizeWidth, int rawSizeHeight, boolean isTransparentBg, String color1, String color2, int bgDirection){

        float onePercent=Math.min(rawSizeWidth, rawSizeHeight)*0.01f;

        int radius=(int)(option.getSettingsValue("kR", DEFAULT_BORDER_RADIUS)*onePercent);
        int size=(int)Math.ceil(option.getSettingsValue("kT", DEFAULT_BORDER_SIZE)*onePercent);
        int halfsize=(int)(size*0.5F);

        String colorHex=option.getSettingsValue("kC", DEFAULT_COLOR_ONE);
        String pulseType=option.getSettingsValue("kP", "Gentle");

        // duration of one full cycle in milliseconds
        int speed=option.getSettingsValue("kS", 2000);

        String colorHexStart=colorHex;

        // Four wrappers are parsed from the same color so each shade can be scaled separately; the
        // first one stays at the base color.
        ColorWrapper firstColor = new ColorWrapper(colorHexStart);
        ColorWrapper secondColor = new ColorWrapper(colorHexStart);
        ColorWrapper thirdColor = new ColorWrapper(colorHexStart);
        ColorWrapper fourthColor = new ColorWrapper(colorHexStart);

        // An unmatched kP value leaves all shades equal, so the border holds a steady color.
        switch(pulseType) {
            case "Gentle":
                //-> increase by 10%
                secondColor.multiply(1.1f);
                //increase by another 10%
                thirdColor.multiply(1.2f);
                //increase by third 10%
                fourthColor.multiply(1.3f);
                break;
            case "Normal":
                //-> increase by 15%
                secondColor.multiply(1.15f);
                //increase by another 15%
                thirdColor.multiply(1.3f);
                //increase by third 15%
                fourthColor.multiply(1.45f);
                break;
            case "Heavy":
                //-> increase by 20%
                secondColor.multiply(1.2f);
                //increase by another 20%
                thirdColor.multiply(1.4f);
                //increase by third 20%
                fourthColor.multiply(1.6f);
                break;
        }

        String css = "";

        if (!isTransparentBg) {

            if (bgDirection == 2)
                css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+color1+", "+color2+");";
            else if (bgDirection == 3)
                css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+color1+", "+color2+");";
            else
                css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+color1+", "+color2+");";

            // The background corners are widened by half the border width; radius 30 and size 6
            // give 33.
            css +="-fx-background-radius: "+(radius+halfsize)+";";
        }

        css +="-fx-border-radius: "+radius+";";
        // Initial border color and width for the moment before the first key frame; the radius
        // comes from the Border objects.
        css+="-fx-border-color: "+firstColor.toHexRGBA()+";";
        css+= "-fx-border-width: "+size+";";

        background.setStyle(css);

        Timeline timeline = new Timeline();

        Border border = new Border(new BorderStroke(firstColor.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));
        Border border2 = new Border(new BorderStroke(secondColor.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));
        Border border3 = new Border(new BorderStroke(thirdColor.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));
        Border border4 = new Border(new BorderStroke(fourthColor.toColor(),BorderStrokeStyle.SOLID,new CornerRadii(radius),new BorderWidths(size)));

        // divide animation into 6 steps
        int step=speed/6;
        // The default 2000 ms gives a step of 333, so the frames fall at 0, 333, 666, 999, 1332,
        // 1665 and 1998 ms, with the last shade in the middle and the base color at both ends.
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(0), new KeyValue(background.borderProperty(), border, Interpolator.LINEAR )));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(step), new KeyValue(background.borderProperty(), border2, Interpolator.LINEAR )));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(step*2), new KeyValue(background.borderProperty(), border3, Interpolator.LINEAR )));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(step*3), new KeyValue(background.borderProperty(), border4, Interpolator.LINEAR )));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(step*4), new KeyValue(background.borderProperty(), border3, Interpolator.LINEAR )));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(step*5), new KeyValue(background.borderProperty(), border2, Interpolator.LINEAR )));
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(step*6), new KeyValue(background.borderProperty(), border, Interpolator.LINEAR )));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
        addTimelineToManager(background, timeline);

    }

    /**
     * Describes the promotional warning for this upgrade: an image resource, a FAQ link built on
     * the app's base URL, and a localized title and text from Messages.
     */
    @Override
    public UpgradeWarningInfo getUpgradeWarningInfo() {


        String image = "/resources/promo_page_rgb_gu.png";
        String more = MainJavaFXApp.touchPortalUrl + "/faq.php?faqId=what-is-the-rgb-graphics-upgrade";
        return new UpgradeWarningInfo(201, -1, Messages.getString("RgbGraphicsUpgrade.buy_on_mobile_warning_title"), Messages.getString("RgbGraphicsUpgrade.buy_on_mobile_warning_text"), image , more);
    }
}
