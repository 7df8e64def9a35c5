/*
 * Maps upgrade ids to the title, body text, icon, header style class and accent color used when
 * prompting for an upgrade. It builds JavaFX panels that compare the base version with the Pro
 * version, one panel per gated feature. It also keeps a static registry of graphics upgrade
 * models. initUpgrades fills that registry, and the id lookup, title lookup and combo-box filling
 * all read from it. Until initUpgrades has run, those lookups give null or "error", and the combo
 * box gets only its "No Upgrade" entry. Separately, it posts an in-app notification listing
 * actions that were skipped because Pro is not active.
 */
package app.upgrades;

import app.core.connection.multiv2.MultiConnectionManager;
import app.core.notifications.Notification;
import app.core.notifications.NotificationManager;
import app.frames.Messages;
import app.os.macos.MacOs;
import app.upgrades.model.EdgeGraphicsUpgradeModel;
import app.upgrades.model.RetroSciFiGraphicsUpgradeModel;
import app.upgrades.model.RgbGraphicsUpgradeModel;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;

import java.util.Date;
import java.util.HashMap;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Every member is static, and the only shared state is the upgrades map, so the class is used
 * without creating an instance.
 */
public class UpgradeApi {

    // Each upgrade has a main id, which is a category of upgrades, and a "sub" id for the specific
    // feature within it.  For example:  "Main upgrade: Pro", "Sub upgrades: background, grid, pages".

    public static final int UPGRADE_ID_PRO = 1;
    /**
     * These sub ids only have meaning together with UPGRADE_ID_PRO. getBodyStringForUpgradeId
     * reads them only in its Pro branch. Background (11) and grid (12) have no branch of their own
     * there, so they get the generic Pro body text.
     */
    public static final int UPGRADE_SUB_ID_PRO_BACKGROUND = 11;
    public static final int UPGRADE_SUB_ID_PRO_GRID = 12;
    public static final int UPGRADE_SUB_ID_PRO_UNLIMIED_PAGES = 13;
    public static final int UPGRADE_SUB_ID_PRO_CUSTOM_STATES = 14;
    public static final int UPGRADE_SUB_ID_PRO_OBS_REMOTE = 15;
    public static final int UPGRADE_SUB_ID_PRO_PLUGINS = 16;
    public static final int UPGRADE_SUB_ID_PRO_TEST_BUTTONS = 17;
    public static final int UPGRADE_SUB_ID_PRO_GIF = 18;

    /**
     * None of the switches here has a case for this id, so it always gets the default title, body,
     * icon, style class and color.
     */
    public static final int UPGRADE_ID_CLOUD = 4;

    /** This is for when Multiple Connections is unlocked */
    public static final int UPGRADE_ID_MULTIPLE_CONNECTIONS = 701;

    // Individual graphics upgrades.
    public static final int UPGRADE_ID_GRAPHICS_EDGES = 101;
    /**
     * Only EDGES, RGB and RETRO_LC are registered by initUpgrades. Of all the graphics ids, only
     * RETRO_LC has its own title, body, icon, style and color; the others fall to the switch
     * defaults.
     */
    public static final int UPGRADE_ID_GRAPHICS_RGB = 201;
    public static final int UPGRADE_ID_GRAPHICS_80S = 301;
    public static final int UPGRADE_ID_GRAPHICS_WAVES = 401;
    public static final int UPGRADE_ID_GRAPHICS_RETRO_LC = 501;
    public static final int UPGRADE_ID_GRAPHICS_ICON_EDITOR = 601;

    /**
     * These are the possible outcomes of an upgrade prompt. None of the methods in this class
     * produces or reads them.
     */
    public static final int UPGRADE_RESULT_CANCEL = 0;
    public static final int UPGRADE_RESULT_CONTINUE = 1;
    public static final int UPGRADE_RESULT_DO_UPGRADE = 2;

    /**
     * CSS hex color strings. getColorById returns its own literals and does not use these
     * constants.
     */
    public static final String UPGRADE_COLOR_GRAPHICS_UPGRADE = "#676767";
    public static final String UPGRADE_COLOR_PRO = "#2e81dd";
    public static final String UPGRADE_COLOR_MULTIPLE_CONNECTIONS = "#989898";

    /**
     * The registry of prototype models, keyed by upgrade id. It is a plain HashMap, so iteration
     * order is not guaranteed to match registration order. That order decides both the combo-box
     * order and which model wins a title lookup when titles collide. Nothing synchronizes access,
     * so reads and writes should stay on one thread.
     */
    public static final HashMap<Integer, BaseUpgradeModel> upgrades = new HashMap<>();

    /**
     * Only Pro and Retro sci-fi have localized titles; every other id gets the same fixed literal
     * title.
     */
    public static String getTitleForUpgradeId(int upgradeId) {
        switch (upgradeId) {
            case UPGRADE_ID_PRO:
                return Messages.getString("Upgrades.warning_need_pro_title");

            case UpgradeApi.UPGRADE_ID_GRAPHICS_RETRO_LC:
                return Messages.getString("Upgrades.warning_need_gu_retro_scifi_title");
            
            default:
                return "Touch Portal";
        }
    }

    /**
     * The sub id is consulted only when upgradeId is Pro. For example, (1, 13) gives the
     * more-than-two-pages message, and (1, 11) falls through to the generic Pro body. (501, any
     * sub) gives the retro sci-fi body with sub ignored, and (4, any sub) gives the hard-coded
     * English sentence.
     */
    public static String getBodyStringForUpgradeId(int upgradeId, int sub) {
        switch (upgradeId) {
            case UPGRADE_ID_PRO:
                if (sub == UPGRADE_SUB_ID_PRO_UNLIMIED_PAGES) {
                    return Messages.getString("Upgrades.warning_need_pro_for_more_than_two_page");
                } else if (sub == UPGRADE_SUB_ID_PRO_CUSTOM_STATES) {
                    return Messages.getString("Upgrades.warning_need_pro_for_custom_states");
                } else if (sub == UPGRADE_SUB_ID_PRO_OBS_REMOTE) {
                    return Messages.getString("OBS.need_pro_upgrade_for_remote_control");
                } else if (sub == UPGRADE_SUB_ID_PRO_PLUGINS) {
                    return Messages.getString("Upgrades.warning_need_pro_for_plugins");
                } else if (sub == UPGRADE_SUB_ID_PRO_GIF) {
                    return Messages.getString("Upgrades.warning_need_pro_for_gifs");
                } else if (sub == UPGRADE_SUB_ID_PRO_TEST_BUTTONS) {
                    return Messages.getString("Upgrades.warning_need_pro_for_testing_buttons");
                } else {
                    return Messages.getString("Upgrades.warning_need_pro_body");
                }
            case UPGRADE_ID_GRAPHICS_RETRO_LC:
                return Messages.getString("Upgrades.warning_need_gu_retro_scifi_body");
            default:
                return "You cannot use this upgrade unless you have activated it.";
        }
    }

    /**
     * Each call loads a new Image from a classpath resource. It is scaled into width by height
     * with the aspect ratio kept (first true) and smooth filtering (second true). Any id other
     * than Retro sci-fi, including unknown ones, gets the Pro icon.
     */
    public static Image getIconForUpgradeId(int upgradeId, int width, int height) {
        switch (upgradeId) {
            case UPGRADE_ID_PRO:
                return new Image("/resources/upgrade_icon_pro.png", width, height, true, true);
            case UPGRADE_ID_GRAPHICS_RETRO_LC:
                return new Image("/resources/upgrade_icon_gu_retro_scifi.png", width, height, true, true);
            default:
                return new Image("/resources/upgrade_icon_pro.png", width, height, true, true);
        }
    }

    /**
     * Gives the style class for a prompt's header: "headerGu" for Retro sci-fi, "header" for
     * everything else.
     */
    public static String getHeaderStyleClass(int upgradeId) {
        switch (upgradeId) {
            case UPGRADE_ID_PRO:
                return "header";
            case UPGRADE_ID_GRAPHICS_RETRO_LC:
                return "headerGu";
            default:
                return "header";
        }
    }

    /**
     * Gives the accent color for an upgrade id. Unknown ids get the same color as Pro.
     */
    public static String getColorById(int upgradeId) {
        switch (upgradeId) {
            case UPGRADE_ID_PRO:
                return "#f8b01d";
            case UPGRADE_ID_GRAPHICS_RETRO_LC:
                return "#63ad4c";
            default:
                return "#f8b01d";
        }
    }

    /**
     * Builds the background-feature panel as up to six stacked parts: an intro and column header
     * (long version only), then a color image with its comparison row, then a background-image
     * picture with its comparison row. A new VBox is built on each call.
     */
    public static VBox getWarningBodyProUpgradeBackgroundInfo(boolean isShortVersion) {

        VBox box = new VBox();

        // The short version skips the intro paragraph and the base/Pro header and starts directly
        // with the promo image.
        if (!isShortVersion) {

            Label lbl = new Label(Messages.getString("Upgrades.warning_pro_background_intro"));
            lbl.setWrapText(true);
            // Wrapping is on, so the width set here bounds where the localized text breaks.
            // Without it the label could stretch the whole VBox.
            JavaFXUtils.setNodeExactWidth(lbl, 400);
            lbl.getStyleClass().add("bodyText");
            box.getChildren().add(lbl);
            // JavaFX Insets are top, right, bottom, left, so this gives 20 above and at both sides
            // and 10 below.
            VBox.setMargin(lbl, new Insets(20, 20, 10, 20));

            box.getChildren().add(getVsTitle());
        }


        // The Image(String) constructor loads synchronously, so a missing resource surfaces here
        // while the panel is being built.
        Image promoBgColor = new Image("/resources/upgrade_promo_pro_background_colors5.png");
        ImageView promoIcon = new ImageView(promoBgColor);
        box.getChildren().add(promoIcon);
        VBox.setMargin(promoIcon, new Insets(20, 20, 10, 20));

        // add a row with the base default.
        BorderPane promo1 = new BorderPane();
        // Base-version text goes on the left with a 20 left margin. Pro text goes on the right at
        // width 200 with a 20 right margin, the same geometry getVsTitle uses, so the detail text
        // lines up under the column headings.
        Label lblBgColorBase = new Label(Messages.getString("Upgrades.background_default_color"));
        lblBgColorBase.getStyleClass().add("baseVsTextDetail");
        promo1.setLeft(lblBgColorBase);
        BorderPane.setMargin(lblBgColorBase, new Insets(0, 0, 0, 20));
        Label lblBgColorPro = new Label(Messages.getString("Upgrades.background_pro_customizable"));
        lblBgColorPro.getStyleClass().add("baseVsTextDetail");
        JavaFXUtils.setNodeExactWidth(lblBgColorPro, 200);
        promo1.setRight(lblBgColorPro);
        BorderPane.setMargin(lblBgColorPro, new Insets(0, 20, 0, 0));

        box.getChildren().add(promo1);
        // There is a 10 gap below the first row before the next image. The last row uses 20 to
        // separate the panel from what follows.
        VBox.setMargin(promo1, new Insets(0, 0, 10, 0));

        // and then an image for pro.
        Image promoImages = new Image("/resources/upgrade_promo_pro_background_images.png");
        ImageView promoImagesIcon = new ImageView(promoImages);
        box.getChildren().add(promoImagesIcon);
        VBox.setMargin(promoImagesIcon, new Insets(20, 20, 10, 20));

        // add a row with the base default.
        BorderPane promo2 = new BorderPane();
        Label lblBgImageBase = new Label(Messages.getString("Upgrades.background_no_image"));
        lblBgImageBase.getStyleClass().add("baseVsTextDetail");
        promo2.setLeft(lblBgImageBase);
        BorderPane.setMargin(lblBgImageBase, new Insets(0, 0, 0, 20));
        Label lblBgImagePro = new Label(Messages.getString("Upgrades.background_pro_images"));
        lblBgImagePro.getStyleClass().add("baseVsTextDetail");
        JavaFXUtils.setNodeExactWidth(lblBgImagePro, 200);
        promo2.setRight(lblBgImagePro);
        BorderPane.setMargin(lblBgImagePro, new Insets(0, 20, 0, 0));

        box.getChildren().add(promo2);
        VBox.setMargin(promo2, new Insets(0, 0, 20, 0));

        return box;
    }

    /**
     * Builds the "base vs Pro" column-heading row used by the long panels. A JavaFX node can have
     * only one parent, so a new BorderPane is built on every call rather than sharing one.
     */
    public static Pane getVsTitle() {
        BorderPane freeVsUpgrade = new BorderPane();
        Label lblBaseVersion = new Label(Messages.getString("Upgrades.base_version_short"));
        lblBaseVersion.getStyleClass().add("baseVsText");
        freeVsUpgrade.setLeft(lblBaseVersion);
        BorderPane.setMargin(lblBaseVersion, new Insets(0, 0, 0, 20));

        Label lblProUpgradeShort = new Label(Messages.getString("Upgrades.pro_version_short"));
        lblProUpgradeShort.getStyleClass().add("baseVsText");
        // This 200 width must match the right-hand labels in each comparison row, or the Pro
        // column will not line up with its heading.
        JavaFXUtils.setNodeExactWidth(lblProUpgradeShort, 200);
        freeVsUpgrade.setRight(lblProUpgradeShort);
        BorderPane.setMargin(lblProUpgradeShort, new Insets(0, 20, 0, 0));

        return freeVsUpgrade;
    }

    /**
     * Same layout as the background panel but with one image and one comparison row. The long
     * version's intro reuses the message key that getBodyStringForUpgradeId returns for sub id 14.
     */
    public static VBox getWarningBodyProUpgradeCustomStatesInfo(boolean isShortVersion) {

        VBox box = new VBox();

        if (!isShortVersion) {

            Label lbl = new Label(Messages.getString("Upgrades.warning_need_pro_for_custom_states"));
            lbl.setWrapText(true);
            JavaFXUtils.setNodeExactWidth(lbl, 400);
            lbl.getStyleClass().add("bodyText");
            box.getChildren().add(lbl);
            VBox.setMargin(lbl, new Insets(20, 20, 10, 20));

            box.getChildren().add(getVsTitle());
        }


        Image promoBgColor = new Image("/resources/upgrade_promo_pro_custom_states.png");
        ImageView promoIcon = new ImageView(promoBgColor);
        box.getChildren().add(promoIcon);
        VBox.setMargin(promoIcon, new Insets(20, 20, 10, 20));


        // add upgrade vs non-upgrade details.
        BorderPane promo1 = new BorderPane();
        Label lblBgColorBase = new Label(Messages.getString("Upgrades.label_no_custom_states"));
        lblBgColorBase.getStyleClass().add("baseVsTextDetail");
        promo1.setLeft(lblBgColorBase);
        BorderPane.setMargin(lblBgColorBase, new Insets(0, 0, 0, 20));
        Label lblBgColorPro = new Label(Messages.getString("Upgrades.label_custom_states_enabled"));
        lblBgColorPro.getStyleClass().add("baseVsTextDetail");
        JavaFXUtils.setNodeExactWidth(lblBgColorPro, 200);
        promo1.setRight(lblBgColorPro);
        BorderPane.setMargin(lblBgColorPro, new Insets(0, 20, 0, 0));

        box.getChildren().add(promo1);
        VBox.setMargin(promo1, new Insets(0, 0, 10, 0));

        return box;
    }

    /**
     * The promo resource is a GIF, and a JavaFX ImageView plays an animated GIF's frames, so this
     * panel shows a moving example. Otherwise it follows the single-row layout.
     */
    public static VBox getWarningBodyProUpgradeAnimatedGifsInfo(boolean isShortVersion) {

        VBox box = new VBox();

        if (!isShortVersion) {

            Label lbl = new Label(Messages.getString("Upgrades.warning_need_pro_for_gifs"));
            lbl.setWrapText(true);
            JavaFXUtils.setNodeExactWidth(lbl, 400);
            lbl.getStyleClass().add("bodyText");
            box.getChildren().add(lbl);
            VBox.setMargin(lbl, new Insets(20, 20, 10, 20));

            box.getChildren().add(getVsTitle());
        }


        Image promoBgColor = new Image("/resources/upgrade_promo_pro_animated_gifs.gif");
        ImageView promoIcon = new ImageView(promoBgColor);
        box.getChildren().add(promoIcon);
        VBox.setMargin(promoIcon, new Insets(20, 20, 10, 20));


        // add upgrade vs non-upgrade details.
        BorderPane promo1 = new BorderPane();
        Label lblBgColorBase = new Label(Messages.getString("Upgrades.label_no_gifs"));
        lblBgColorBase.getStyleClass().add("baseVsTextDetail");
        promo1.setLeft(lblBgColorBase);
        BorderPane.setMargin(lblBgColorBase, new Insets(0, 0, 0, 20));
        Label lblBgColorPro = new Label(Messages.getString("Upgrades.label_animated_gifs_enabled"));
        lblBgColorPro.getStyleClass().add("baseVsTextDetail");
        JavaFXUtils.setNodeExactWidth(lblBgColorPro, 200);
        promo1.setRight(lblBgColorPro);
        BorderPane.setMargin(lblBgColorPro, new Insets(0, 20, 0, 0));

        box.getChildren().add(promo1);
        VBox.setMargin(promo1, new Insets(0, 0, 10, 0));

        return box;
    }

    /**
     * Unlike the other long versions, this one adds no getVsTitle header after the intro. The
     * comparison row therefore appears without the base/Pro column headings.
     */
    public static VBox getWarningBodyProUpgradePluginInfo(boolean isShortVersion) {

        VBox box = new VBox();

        if (!isShortVersion) {

            Label lbl = new Label(Messages.getString("Upgrades.warning_need_pro_for_plugins"));
            lbl.setWrapText(true);
            JavaFXUtils.setNodeExactWidth(lbl, 400);
            lbl.getStyleClass().add("bodyText");
            box.getChildren().add(lbl);
            VBox.setMargin(lbl, new Insets(20, 20, 10, 20));
        }

        Image promoBgColor = new Image("/resources/upgrade_promo_pro_plugins.png");
        ImageView promoIcon = new ImageView(promoBgColor);
        box.getChildren().add(promoIcon);
        VBox.setMargin(promoIcon, new Insets(20, 20, 10, 20));


        // add upgrade vs non-upgrade details.
        BorderPane promo1 = new BorderPane();
        Label lblBgColorBase = new Label(Messages.getString("Upgrades.label_no_plugins"));
        lblBgColorBase.getStyleClass().add("baseVsTextDetail");
        promo1.setLeft(lblBgColorBase);
        BorderPane.setMargin(lblBgColorBase, new Insets(0, 0, 0, 20));
        Label lblBgColorPro = new Label(Messages.getString("Upgrades.label_access_to_plugins"));
        lblBgColorPro.getStyleClass().add("baseVsTextDetail");
        JavaFXUtils.setNodeExactWidth(lblBgColorPro, 200);
        promo1.setRight(lblBgColorPro);
        BorderPane.setMargin(lblBgColorPro, new Insets(0, 20, 0, 0));

        box.getChildren().add(promo1);
        VBox.setMargin(promo1, new Insets(0, 0, 10, 0));

        return box;
    }

    /**
     * Same single-row layout for the grid-size feature. The left and right labels come from the
     * grid_4_2 and grid_up_to_110 keys.
     */
    public static VBox getWarningBodyProUpgradeGridSizeInfo(boolean isShortVersion) {

        VBox box = new VBox();

        if (!isShortVersion) {

            Label lbl = new Label(Messages.getString("Upgrades.warning_pro_grid_size"));
            lbl.setWrapText(true);
            JavaFXUtils.setNodeExactWidth(lbl, 400);
            lbl.getStyleClass().add("bodyText");
            box.getChildren().add(lbl);
            VBox.setMargin(lbl, new Insets(20, 20, 10, 20));

            box.getChildren().add(getVsTitle());
        }

        Image promoBgColor = new Image("/resources/upgrade_promo_pro_background_gridsize.png");
        ImageView promoIcon = new ImageView(promoBgColor);
        box.getChildren().add(promoIcon);
        VBox.setMargin(promoIcon, new Insets(20, 20, 10, 20));


        // add upgrade vs non-upgrade details.
        BorderPane promo1 = new BorderPane();
        Label lblBgColorBase = new Label(Messages.getString("Upgrades.grid_4_2"));
        lblBgColorBase.getStyleClass().add("baseVsTextDetail");
        promo1.setLeft(lblBgColorBase);
        BorderPane.setMargin(lblBgColorBase, new Insets(0, 0, 0, 20));
        Label lblBgColorPro = new Label(Messages.getString("Upgrades.grid_up_to_110"));
        lblBgColorPro.getStyleClass().add("baseVsTextDetail");
        JavaFXUtils.setNodeExactWidth(lblBgColorPro, 200);
        promo1.setRight(lblBgColorPro);
        BorderPane.setMargin(lblBgColorPro, new Insets(0, 20, 0, 0));

        box.getChildren().add(promo1);
        VBox.setMargin(promo1, new Insets(0, 0, 10, 0));

        return box;
    }

    /**
     * Same single-row layout for the page limit. Its intro text uses the same key as the body
     * string for sub id 13.
     */
    public static VBox getWarningBodyProUpgradeMultiplePageInfo(boolean isShortVersion) {

        VBox box = new VBox();

        if (!isShortVersion) {

            Label lbl = new Label(Messages.getString("Upgrades.warning_need_pro_for_more_than_two_page"));
            lbl.setWrapText(true);
            JavaFXUtils.setNodeExactWidth(lbl, 400);
            lbl.getStyleClass().add("bodyText");
            box.getChildren().add(lbl);
            VBox.setMargin(lbl, new Insets(20, 20, 10, 20));

            box.getChildren().add(getVsTitle());
        }


        Image promoBgColor = new Image("/resources/upgrade_promo_pro_multiple_pages.png");
        ImageView promoIcon = new ImageView(promoBgColor);
        box.getChildren().add(promoIcon);
        VBox.setMargin(promoIcon, new Insets(20, 20, 10, 20));


        // add upgrade vs non-upgrade details.
        BorderPane promo1 = new BorderPane();
        Label lblBgColorBase = new Label(Messages.getString("Upgrades.label_only_two_pages"));
        lblBgColorBase.getStyleClass().add("baseVsTextDetail");
        promo1.setLeft(lblBgColorBase);
        BorderPane.setMargin(lblBgColorBase, new Insets(0, 0, 0, 20));
        Label lblBgColorPro = new Label(Messages.getString("Upgrades.label_unlimited_pages"));
        lblBgColorPro.getStyleClass().add("baseVsTextDetail");
        JavaFXUtils.setNodeExactWidth(lblBgColorPro, 200);
        promo1.setRight(lblBgColorPro);
        BorderPane.setMargin(lblBgColorPro, new Insets(0, 20, 0, 0));

        box.getChildren().add(promo1);
        VBox.setMargin(promo1, new Insets(0, 0, 10, 0));

        return box;
    }

    /**
     * Same single-row layout for remote control, sub id 15. The intro uses the same key as
     * getBodyStringForUpgradeId for that sub id.
     */
    public static VBox getWarningBodyProUpgradeRemoteObsInfo(boolean isShortVersion) {

        VBox box = new VBox();

        if (!isShortVersion) {

            Label lbl = new Label(Messages.getString("OBS.need_pro_upgrade_for_remote_control"));
            lbl.setWrapText(true);
            JavaFXUtils.setNodeExactWidth(lbl, 400);
            lbl.getStyleClass().add("bodyText");
            box.getChildren().add(lbl);
            VBox.setMargin(lbl, new Insets(20, 20, 10, 20));

            box.getChildren().add(getVsTitle());
        }

        Image promoBgColor = new Image("/resources/upgrade_promo_pro_remote_obs.png");
        ImageView promoIcon = new ImageView(promoBgColor);
        box.getChildren().add(promoIcon);
        VBox.setMargin(promoIcon, new Insets(20, 20, 10, 20));


        // add upgrade vs non-upgrade details.
        BorderPane promo1 = new BorderPane();
        Label lblBgColorBase = new Label(Messages.getString("Upgrades.label_obs_only_on_same_machine"));
        lblBgColorBase.getStyleClass().add("baseVsTextDetail");
        promo1.setLeft(lblBgColorBase);
        BorderPane.setMargin(lblBgColorBase, new Insets(0, 0, 0, 20));
        Label lblBgColorPro = new Label(Messages.getString("Upgrades.label_obs_remote_access"));
        lblBgColorPro.getStyleClass().add("baseVsTextDetail");
        JavaFXUtils.setNodeExactWidth(lblBgColorPro, 200);
        promo1.setRight(lblBgColorPro);
        BorderPane.setMargin(lblBgColorPro, new Insets(0, 20, 0, 0));

        box.getChildren().add(promo1);
        VBox.setMargin(promo1, new Insets(0, 0, 10, 0));

        return box;
    }

    /**
     * Builds a text-only block with a title and two paragraphs describing further Pro features.
     * The title gets a 25 top margin to separate it from whatever panel sits above it.
     */
    public static VBox getProLeftOverList() {

        VBox list = new VBox();

        Label title = new Label(Messages.getString("Upgrades.pro_description_and_more_title"));
        title.setWrapText(true);
        JavaFXUtils.setNodeExactWidth(title, 400);
        title.getStyleClass().add("headerTitle");
        list.getChildren().add(title);
        VBox.setMargin(title, new Insets(25, 20, 5, 20));

        Label lbl = new Label(Messages.getString("Upgrades.pro_description_test_buttons"));
        lbl.setWrapText(true);
        JavaFXUtils.setNodeExactWidth(lbl, 400);
        lbl.getStyleClass().add("bodyText");
        list.getChildren().add(lbl);
        VBox.setMargin(lbl, new Insets(5, 20, 5, 20));

        Label lblGlobalEvents = new Label(Messages.getString("Upgrades.pro_description_global_events"));
        lblGlobalEvents.setWrapText(true);
        JavaFXUtils.setNodeExactWidth(lblGlobalEvents, 400);
        lblGlobalEvents.getStyleClass().add("bodyText");
        list.getChildren().add(lblGlobalEvents);
        VBox.setMargin(lblGlobalEvents, new Insets(5, 20, 5, 20));

        return list;
    }

    /**
     * Returns what newInstance produces from the registered model, never the stored model itself.
     * It returns null for ids that were never registered, and for every id before initUpgrades has
     * run.
     */
    public static BaseUpgradeModel getUpgradeModel(int upgradeId) {
        if (upgrades.containsKey(upgradeId)) {
            return upgrades.get(upgradeId).newInstance();
        } else {
            return null;
        }
    }

    /**
     * Matches titles case-insensitively and returns newInstance of the first match in map
     * iteration order. It returns null when nothing matches, which includes a null argument
     * (equalsIgnoreCase(null) is false) and "No Upgrade", unless a model happens to use that
     * title.
     */
    public static BaseUpgradeModel getUpgradeModel(String newValue) {
        for (Integer upgradeId : upgrades.keySet()) {
            if (upgrades.get(upgradeId).getTitle().equalsIgnoreCase(newValue)) {
                return upgrades.get(upgradeId).newInstance();
            }
        }
        return null;
    }

    /**
     * The first registration for an id wins, and later calls with the same id are silently
     * ignored. Replacing a model therefore needs the map cleared first, which is what initUpgrades
     * does.
     */
    public static void registerUpgrade(int id, BaseUpgradeModel model) {
        BaseUpgradeModel storedModel = upgrades.get(id);
        if (storedModel == null) {
            upgrades.put(id, model);
        }
    }

    /**
     * Items are appended, not replaced: "No Upgrade" always comes first, followed by the title of
     * every registered model that reports options for the given section. Calling this twice on the
     * same box duplicates entries, so a caller refilling it must clear the items first.
     */
    public static void fillGraphicsUpdateList(ComboBox<String> selectionBox, int forGraphicUpgradeApplicationSection) {
        selectionBox.getItems().add("No Upgrade");
        for (Integer upgradeId: upgrades.keySet()) {
            boolean shouldAdd = upgrades.get(upgradeId).hasOptionsForApplicationSection(forGraphicUpgradeApplicationSection);
            if (shouldAdd) {
                selectionBox.getItems().add(upgrades.get(upgradeId).getTitle());
            }
        }
    }

    /**
     * Clearing first makes re-initialising possible. Without it, registerUpgrade would keep any
     * model already stored under these ids and ignore the new ones.
     */
    public static void initUpgrades() {
        upgrades.clear();

        registerUpgrade(UPGRADE_ID_GRAPHICS_EDGES, new EdgeGraphicsUpgradeModel());
        registerUpgrade(UPGRADE_ID_GRAPHICS_RGB, new RgbGraphicsUpgradeModel());
        registerUpgrade(UPGRADE_ID_GRAPHICS_RETRO_LC, new RetroSciFiGraphicsUpgradeModel());
    }

    /**
     * Reads the title straight from the stored model, without newInstance. It returns the literal
     * "error" for unregistered ids, so a caller cannot tell a missing model from a model actually
     * titled that.
     */
    public static String getGraphicsUpgradeTitleById(int id) {
        if (upgrades.containsKey(id)) {
            return upgrades.get(id).getTitle();
        } else {
            return "error";
        }
    }

    /**
     * Does nothing if Pro is active this session or has been used before; both checks must fail
     * for the notice to be posted. For example, {"A","B"} gives a message of the localized text, a
     * blank line, then "A" and "B" on separate lines. An empty array leaves just the text and two
     * newlines, and a null array makes String.join throw NullPointerException.
     */
    public static void showActionNotExecutedBecauseNoPro(String[] actionNames) {
        if (!MultiConnectionManager.get().hasProThisSession() && !MultiConnectionManager.get().hasBeenUsingProInThePast()) {
            // A single Date is used for both created and last-updated, so a new notification's two
            // timestamps are equal.
            Date today = new Date();
            Notification notification = new Notification();
            notification.setId("ACTION_REQUIRES_PRO");
            notification.setTitle(Messages.getString("Upgrades.warning_need_pro_title"));
            notification.setMessage(Messages.getString("Upgrades.msg_actions_cannot_be_run_without_pro") + "\n\n" + String.join("\n", actionNames));
            notification.setDateCreated(today);
            notification.setDateLastUpdated(today);
            notification.setImportanceLevel(2);
            notification.setRead(false);
            notification.setPinnedToTop(false);
            // The fixed id and origin are set on every such notification.
            notification.setOriginId("TP");
            NotificationManager.get().addNotification(notification);
            // Only on macOS is the system also asked to draw attention to the application, so the
            // user notices the new notification.
            if (OSUtils.isMacOs()) {
                MacOs.requestAttention();
            }
        }
    }
}
