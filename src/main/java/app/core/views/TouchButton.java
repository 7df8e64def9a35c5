/*
 * Draws one grid button from stacked JavaFX nodes: a styled background pane, an icon, a title
 * text, and a top selector box that carries the hover and selection borders and the content
 * counter badges. One setVisualsFrom variant previews a settings theme with placeholder text. The
 * other renders a TouchObject, adding graphics upgrades, selection, hover and drag highlighting
 * and an icon loaded later. Both derive corner radius, font size, text offsets and text box height
 * from the button's pixel size, and they record the width so setTempFont and setTempFontSize can
 * amend the text style afterwards. The counts must be set by updateCounters or the TouchObject
 * render before a hover can show badges.
 */
package app.core.views;

import app.core.fonts.FontApi;
import app.core.fonts.TPFont;
import app.core.objects.TouchObject;
import app.core.timeline.TimeLineManager;
import app.core.utilities.Pref;
import app.section.settings.SettingPremadeControlThemeButton;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.model.EdgeGraphicsUpgradeModel;
import app.upgrades.model.RetroSciFiGraphicsUpgradeModel;
import app.upgrades.model.RgbGraphicsUpgradeModel;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.Color;
import java.io.File;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

public class TouchButton extends BaseControlView {
  private StackPane background;
  private Text buttonText;
  private HBox selector;
  private ImageView icon;
  private Label actionCounter;
  private Label eventsCounter;
  private Label onHoldCounter;
  
  private String bgCss = "";

  private int gridIndex;
  
  /**
   * Read once when the instance is created, so a later preference change does not affect existing
   * buttons; when false, the hover handlers never show badges.
   */
  boolean showContentCounters = Pref.get().shouldShowButtonContentCounters();
  /**
   * Badge counts used by showContentCounters. They are filled by updateCounters or the TouchObject
   * setVisualsFrom and stay zero until then, and a zero count shows no badge.
   */
  int contentActionsCount = 0;
  int contentEventsCount = 0;
  int contentOnHoldCount = 0;
  boolean isSelected = false;
  /**
   * Button width remembered from the last setVisualsFrom call so setTempFontSize can recompute the
   * base font size; the initial 100 gives a 12 px base.
   */
  private int tempButtonWidth = 100;

  public TouchButton() {
    background = new StackPane();
    buttonText = new Text();
    selector = new HBox();
    icon = new ImageView();
    // Children are added in this order so later nodes draw over earlier ones: the selector,
    // holding borders and badges, ends up above text, icon and background.
    getChildren().add(background);
    getChildren().add(icon);
    getChildren().add(buttonText);
    getChildren().add(selector);

    if(showContentCounters) {
      // Clears the still empty selector, since badges are only built on hover, and anchors them to
      // the top right corner.
      showContentCounters(false);
      selector.setAlignment(Pos.TOP_RIGHT);

    }
  }

  @Override
  public double getButtonWidth() {
    return selector.getPrefWidth();
  }

  @Override
  public double getButtonHeight() {
    return selector.getPrefHeight();
  }

  public void setVisualsFrom(SettingPremadeControlThemeButton theme, int w, int h) {
    if(theme != null) {
      int rawSizeWidth = w;
      int rawSizeHeight = h;
      tempButtonWidth = w;

      int smallestSizeForImage = rawSizeWidth > rawSizeHeight ? rawSizeHeight : rawSizeWidth;
      // Radius is 8 percent of the shorter side, floored at 1: a 150 by 100 button gets 8 px,
      // while a 10 px side gives 0.8, truncated to 0 and raised to 1.
      int radius = (int) (smallestSizeForImage * 0.08f);
      if(radius < 1) {
        radius = 1;
      }
      // Offsets are percentages of the button size: an offset of 10 on a 100 px tall button gives
      // 10 px, later used as margin on both opposite sides and added twice to the text height.
      double textVerticalOffset = rawSizeHeight * 0.01f * theme.getTextVerticalOffset();
      double textHorizontalOffset = rawSizeWidth * 0.01f * theme.getTextHorizontalOffset();
      //set background

      String bgStartColor = ColorUtil.colorWithAlphaToRgbaHex(new Color(theme.getBackgroundColor1()));
      String bgEndColor = ColorUtil.colorWithAlphaToRgbaHex(new Color(theme.getBackgroundColor2()));
      JavaFXUtils.setControlSize(background, rawSizeWidth, rawSizeHeight);
      JavaFXUtils.setControlSize(selector, rawSizeWidth, rawSizeHeight);

      if (theme.getRoundedCorners()) {
        bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStartColor + ", " + bgEndColor
            + ");-fx-background-radius: " + radius + "px;";
      } else {
        bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStartColor + ", " + bgEndColor
            + ");";
      }
      // An invisible background overrides either gradient, whatever the rounded corner setting.
      if (!theme.isBackgroundVisible()) {
        bgCss = "-fx-background-color: transparent;";

      }

      background.setStyle(bgCss);
      icon.setImage(null);


      // Theme previews always render this fixed placeholder, so the empty title branch below is
      // not taken here.
      String title = "Title";

      //set text position and style
      String textCss = "";
      if (title == null || title.trim().isEmpty()) {

      } else {
        buttonText.setFill(ColorUtil.convertAwtColorToJavaFXColor(new Color(theme.getTextColor())));
         buttonText.setWrappingWidth(rawSizeWidth);

        // Font size is 12 percent of the width, scaled by the theme text size over 12: width 100
        // gives 12, and a text size of 18 then gives 18.
        double fontSize = (double) rawSizeWidth / (double) 1 * 0.12;

        if (theme.getTextSize() != -1) {
          fontSize = fontSize * (theme.getTextSize() / 12f);
        }
        textCss += "-fx-font-size:" + fontSize + ";";

        double height = 0;
        //fonttype
        if (!theme.getTextFontFamily().equalsIgnoreCase("default")) {
          TPFont font = FontApi.getFontByFamilyName(theme.getTextFontFamily());
          if (font != null) {
            textCss += "-fx-font-family: '" + font.getFullName() + "';";
            height = Math.ceil(Tools.getTextHeight(title, rawSizeWidth - textHorizontalOffset, font.getFullName(), fontSize));
            double lineSpacing = font.getLineExtraSpacing(fontSize);
            buttonText.setLineSpacing(-lineSpacing);

          } else {
            textCss += "-fx-font-family: '" + FontApi.translateFontSimpleNameToCssName(theme.getTextFontFamily())
                + "';";

            height = Tools.getTextHeight(title, rawSizeWidth - 16,
                FontApi.translateFontSimpleNameToCssName(theme.getTextFontFamily()), fontSize);
          }
        } else {
          textCss += "-fx-font-family: 'Roboto', Arial, sans-serif;";
          height = Math.ceil(Tools.getTextHeight(title, rawSizeWidth - 8, "Roboto", fontSize));
        }
        height += 2*textVerticalOffset;

        JavaFXUtils.setNodeExactWidth(buttonText, rawSizeWidth);
        // Pads the measured height by 4 px and 4 percent, capped at the button height: measured 50
        // gives (50 + 4) * 1.04 = 56, so a 50 px button gets a 50 px text box and a 60 px button a
        // 56 px one.
        int diff = (int)((height + 4) * 1.04) - rawSizeHeight;
        if(diff > 0){
          float halfDiff = (float)diff *0.5f;

          JavaFXUtils.setNodeExactHeight(buttonText, Math.min((int) ((height + 4) * 1.04), rawSizeHeight));

        } else {
          JavaFXUtils.setNodeExactHeight(buttonText, (int) ((height + 4) * 1.04));
        }
      }


      // Visual bounds make layout follow the drawn glyphs rather than the font's full line box.
      buttonText.setBoundsType(TextBoundsType.VISUAL);
      buttonText.setText(title);

      buttonText.setWrappingWidth(rawSizeWidth);
      positionTextInButton(theme.getTextAlignment(), theme.getTextPosition(),
          textVerticalOffset , textHorizontalOffset, rawSizeWidth);

      buttonText.setStyle(textCss);


      // Text position 3 lifts the icon by a bottom margin of 17 percent of the height, and 1
      // lowers it with a top margin, leaving room for the title; any other value centres it.
      if (theme.getTextPosition() == 3) {
        StackPane.setMargin(icon, new Insets(0, 0, rawSizeHeight * 0.17, 0));
      } else if (theme.getTextPosition() == 1) {
        StackPane.setMargin(icon, new Insets(rawSizeHeight * 0.17, 0, 0, 0));
      } else {
        StackPane.setMargin(icon, new Insets(0, 0, 0, 0));
      }

    }
  }

  /**
   * Refreshes only the badge counts. On-hold counts one for each non-null hold action and hold
   * change-visual action, so it ranges from 0 to 2, and visible badges are rebuilt only on the
   * next hover.
   */
  public void updateCounters(TouchObject touchObject){
    this.contentActionsCount = touchObject.getActions().size();
    this.contentEventsCount = touchObject.getEvents().size();
    contentOnHoldCount = 0;
    if(touchObject.getHoldAction() != null)contentOnHoldCount++;
    if(touchObject.getHoldChangeVisualAction() != null)contentOnHoldCount++;

  }

  @Override
  public void setVisualsFrom(TouchObject touchObject, int buttonSizeWidth, int buttonSizeHeight, int x,
                             int y, final boolean isDynamic, double factor, int buttonSizeSingleColumnWidth, float pageButtonMargin) {
    // A null object leaves the view untouched; counts are taken first so later hover badges
    // reflect this object.
    if(touchObject != null) {
      this.contentActionsCount = touchObject.getActions().size();
      this.contentEventsCount = touchObject.getEvents().size();
      contentOnHoldCount = 0;
      if(touchObject.getHoldAction() != null)contentOnHoldCount++;
      if(touchObject.getHoldChangeVisualAction() != null)contentOnHoldCount++;



      BaseUpgradeModel currentUpgrade = null;
      // Only ids above 100 are looked up as graphics upgrades, and the returned model is used
      // without a null check. It is loaded with the object's stored upgrade data before its option
      // is read.
      if (touchObject.getGraphicsUpgradeId() > 100) {
        currentUpgrade = UpgradeApi.getUpgradeModel(touchObject.getGraphicsUpgradeId());
        currentUpgrade.loadData(touchObject.getGraphicsUpgradeData());
      }


      this.isUndefined = touchObject.isUndefined();
      int rawSizeWidth = buttonSizeWidth;
      int rawSizeHeight = buttonSizeHeight;
      tempButtonWidth = buttonSizeWidth; //keep this for font size changes

      int smallestSizeForImage = rawSizeWidth > rawSizeHeight ? rawSizeHeight : rawSizeWidth;
      // Same radius rule as the theme preview: 8 percent of the shorter side, at least 1 px.
      int radius = (int) (smallestSizeForImage * 0.08f);
      if(radius < 1) {
        radius = 1;
      }
      double textVerticalOffset = rawSizeHeight * 0.01f * touchObject.getTextOffset();
      double textHorizontalOffset = rawSizeWidth * 0.01f * touchObject.getTextHorizontalOffset();
      //set background

      String bgStartColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getBackgroundColor());
      String bgEndColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getBackgroundEndColor());
      JavaFXUtils.setControlSize(background, rawSizeWidth, rawSizeHeight);
      JavaFXUtils.setControlSize(selector, rawSizeWidth, rawSizeHeight);


      isSelected = touchObject.isSelected();
      String selectorStyleBase = "";
      String borderColor = "transparent";
      // A selected button gets a 3 px border, white by default or the alternate colour when the
      // background is close to white so the border stays visible; unselected buttons get an empty
      // base style.
      if(isSelected){
        //choose white or grey depending on the background color
        borderColor = "white";
        if(ColorUtil.isCloseProximityToWhite(touchObject.getBackgroundColor())){
          borderColor = "#A6ACAF";
        }
        selectorStyleBase = "-fx-border-color: " + borderColor + ";-fx-border-width: 3px;";
      }
      //mouseover
      String selectionColor = "#FFFFFF";
      // The hover and drag highlight follows the same contrast rule, whether or not the button is
      // selected.
      if(ColorUtil.isCloseProximityToWhite(touchObject.getBackgroundColor())){
        selectionColor = "#A6ACAF";
      }
      final String selectorStyle = "-fx-border-color: " + selectionColor + ";-fx-border-width: 3px;";

      // With an upgrade, the plain gradient, rounded corner and transparency rules below are
      // skipped. An upgrade whose id matches no branch, or whose option is null, leaves the
      // background with the style from the previous call.
      if (currentUpgrade != null) {
        if (currentUpgrade.getId() == 101 && currentUpgrade.getCurrentOption() != null) { // 101 -> edge graphics upgrade
          bgCss = EdgeGraphicsUpgradeModel
              .getBackgroundCssForOption(currentUpgrade.getCurrentOption(),touchObject, rawSizeWidth, rawSizeHeight, bgStartColor, bgEndColor,
                  touchObject.getBackgroundDirection(), touchObject.isBackgroundTransparent(), smallestSizeForImage * 0.5);
          background.setStyle(bgCss);
          // The kM setting is a percentage of the shorter side: 5 on a 200 by 100 button gives 5
          // px, shrinking the background to 190 by 90 while the selector keeps the full size.
          int margin = currentUpgrade.getCurrentOption().getSettingsValue("kM", 0);
          margin = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * margin);
          if (margin > 0) {
            JavaFXUtils
                .setControlSize(background, rawSizeWidth - margin * 2, rawSizeHeight - margin * 2);

          }
        } else if (currentUpgrade.getId() == 201 && currentUpgrade.getCurrentOption() != null) {
          // The RGB model is handed the background pane and this view and starts an animation on
          // them; no CSS string is stored in bgCss for this branch.
          RgbGraphicsUpgradeModel.createAndStartRgbAnimation(currentUpgrade.getCurrentOption(),
              background, rawSizeWidth, rawSizeHeight, this, touchObject.isBackgroundTransparent(),
              bgStartColor, bgEndColor, touchObject.getBackgroundDirection());
          int margin = currentUpgrade.getCurrentOption().getSettingsValue("kM", 0);
          margin = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * margin);
          if (margin > 0) {
            JavaFXUtils
                .setControlSize(background, rawSizeWidth - margin * 2, rawSizeHeight - margin * 2);

          }
        } else if(currentUpgrade.getId() == 501  && currentUpgrade.getCurrentOption() != null){
          // The retro model builds its CSS from the column and row span and the page margin, and
          // is also given the background pane.
          bgCss = RetroSciFiGraphicsUpgradeModel
              .getBackgroundCssForOption(currentUpgrade.getCurrentOption(), rawSizeWidth, rawSizeHeight, touchObject.getSpanColumns(),
                  touchObject.getSpanRows(), pageButtonMargin, background);
          background.setStyle(bgCss);
        }
      } else {
        if (touchObject.hasRoundedCorners()) {
          // Direction 2 runs the gradient left to right, 3 diagonally towards the bottom right,
          // and anything else top to bottom; rounded corners add the computed radius.
          if(touchObject.getBackgroundDirection() == 2){
            bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgStartColor + ", " + bgEndColor
                + ");-fx-background-radius: " + radius + "px;";
          } else if(touchObject.getBackgroundDirection() == 3){
            bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgStartColor + ", " + bgEndColor
                + ");-fx-background-radius: " + radius + "px;";
          } else{
            bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStartColor + ", " + bgEndColor
                + ");-fx-background-radius: " + radius + "px;";
          }
        } else {
            if(touchObject.getBackgroundDirection() == 2){
              bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgStartColor + ", " + bgEndColor
                  + ");";
            } else if(touchObject.getBackgroundDirection() == 3){
              bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgStartColor + ", " + bgEndColor
                  + ");";
            } else {
              bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStartColor + ", " + bgEndColor
                  + ");";
            }
        }

        if (touchObject.isBackgroundTransparent()) {
          // Transparency replaces the gradient with a 3 px border in the selection colour, which
          // stays transparent when the button is not selected.
          bgCss = "-fx-background-color: transparent;-fx-border-width: 3px;-fx-border-color: "+borderColor+";";

        }

        background.setStyle(bgCss);
      }

      selector.setStyle(selectorStyleBase);
      // The handlers capture these final strings, so each call installs fresh handlers with the
      // current colours. Hover handlers are set only for dynamic buttons, while drag highlighting
      // is always set.
      final String selectorBase = selectorStyleBase;
      if(isDynamic) {
        setOnMouseEntered(new EventHandler<MouseEvent>() {
          @Override
          public void handle(MouseEvent mouseEvent) {
            selector.setStyle(selectorStyle);
            if(showContentCounters) {
              showContentCounters(true);
            }

          }
        });

        setOnMouseExited(new EventHandler<MouseEvent>() {
          @Override
          public void handle(MouseEvent mouseEvent) {
            selector.setStyle(selectorBase);
            if(showContentCounters) {
              showContentCounters(false);
            }
          }
        });

      }
      setOnDragEntered(event -> {
        selector.setStyle(selectorStyle);
      });

      setOnDragExited(event -> {
        selector.setStyle(selectorBase);
      });

      //set the icon
      if (!Tools.isNullOrEmpty(touchObject.getImageName())) {
        // The icon is loaded later on the JavaFX application thread, and an existing altered icon
        // file takes precedence over the original image path.
        Platform.runLater(new Runnable() {
          @Override
          public void run() {
            File file = new File(touchObject.getImagePath());
            File editedImage = touchObject.getAlteredIconFile();
            if(editedImage.exists()) {
              file = editedImage;
            }

            // Requests the image scaled to fit 128 by 128 with preserved ratio, smoothing and
            // background loading, so it may still be loading when it is set on the view.
            Image image = new Image(file.toURI().toString(), 128, 128, true, true, true);

            icon.setImage(image);
            icon.setCache(true);
            icon.setCacheHint(CacheHint.SPEED);

            // A stretched icon fills the shorter side, otherwise two thirds of it: a 90 px side
            // gives 90 px or about 60 px.
            if (touchObject.isIconStretched()) {
              icon.setFitWidth(smallestSizeForImage);
              icon.setFitHeight(smallestSizeForImage);
            } else {
              icon.setFitWidth(smallestSizeForImage * 0.67);
              icon.setFitHeight(smallestSizeForImage * 0.67);
            }
            file = null;
            image = null;
            editedImage = null;
          }
        });
      } else {
        // Without an image name any earlier icon is cleared, so a reused view does not keep a
        // stale picture.
        icon.setImage(null);
      }

      String title = touchObject.getTitle();

      //set text position and style
      String textCss = "";
      if(title == null || title.trim().isEmpty()){

      } else {
        buttonText.setFill(ColorUtil.convertAwtColorToJavaFXColor(touchObject.getTextColor()));
            buttonText.setWrappingWidth(rawSizeWidth);


        // Base size is 12 percent of the width per column, with integer division first: 205 px
        // over 2 columns gives 102 * 0.12 = 12.24. With the default text size a span of 2
        // multiplies that back by 2; otherwise the text size over 12 scales the per-column value.
        double fontSize = rawSizeWidth / touchObject.getSpanColumns() * 0.12;

        if(touchObject.getTextSize() == -1){
          //scale with the column span
          if(touchObject.getSpanColumns() > 1){
            fontSize = fontSize * (double) touchObject.getSpanColumns();
          }
        } else {
          fontSize = fontSize * (touchObject.getTextSize() / 12f);
        }
        textCss += "-fx-font-size:" + fontSize + ";";

        double height = 0;
        //fonttype
        if(!touchObject.getFontFamily().equalsIgnoreCase("default")){
          TPFont font = FontApi.getFontByFamilyName(touchObject.getFontFamily());
          if(font != null) {
            textCss += "-fx-font-family: '" + font.getFullName() + "';";
            height = Math.ceil(Tools.getTextHeight(title, rawSizeWidth-textHorizontalOffset, font.getFullName(), fontSize));
            double lineSpacing = font.getLineExtraSpacing(fontSize);
            buttonText.setLineSpacing(-lineSpacing);

          } else {
            textCss += "-fx-font-family: '" + FontApi.translateFontSimpleNameToCssName(touchObject.getFontFamily()) + "';";
            height = Tools.getTextHeight(title, rawSizeWidth-16, FontApi.translateFontSimpleNameToCssName(touchObject.getFontFamily()), fontSize);
          }
        } else {
          textCss += "-fx-font-family: 'Roboto', Arial, sans-serif;";
          height = Math.ceil(Tools.getTextHeight(title, rawSizeWidth-8, "Roboto", fontSize));
        }
        height += 2*textVerticalOffset;

        JavaFXUtils.setNodeExactWidth(buttonText, rawSizeWidth);
        // Same padding and cap as the theme preview: the text box gets the padded height, limited
        // to the button height.
        int diff = (int)((height + 4) * 1.04) - rawSizeHeight;
        if(diff > 0){
          float halfDiff = (float)diff *0.5f;

          JavaFXUtils.setNodeExactHeight(buttonText, Math.min((int) ((height + 4) * 1.04), rawSizeHeight));

        } else {
          JavaFXUtils.setNodeExactHeight(buttonText, (int) ((height + 4) * 1.04));
        }
      }


      buttonText.setBoundsType(TextBoundsType.VISUAL);
      buttonText.setText(title);

      buttonText.setWrappingWidth(rawSizeWidth);
      positionTextInButton(touchObject.getTextAlignment(), touchObject.getTextPosition(),
          textVerticalOffset , textHorizontalOffset, rawSizeWidth);
      // For option 4 of the edge upgrade, text not at position 2 gets a background filled with the
      // kC setting, defaulting to #ffffffff. This is appended before the style is applied below.
      if (currentUpgrade != null && currentUpgrade.getId() == 101
          && currentUpgrade.getCurrentOption() != null) {
        if (currentUpgrade.getCurrentOption().getId() == 4
            && touchObject.getTextPosition() != 2) { // 101 -> edge graphics upgrade
          String color = currentUpgrade.getCurrentOption().getSettingsValue("kC", "#ffffffff");
          textCss += "-fx-background-color: " + color + ";";
        }
      }

      buttonText.setStyle(textCss);


      // When the text is at the top or bottom, a stretched icon keeps whatever margin it already
      // had; only other positions reset the margin to zero.
      if(touchObject.getTextPosition() == 3){
        //text is in the bottom
        if(!touchObject.isIconStretched()) {
          StackPane.setMargin(icon, new Insets(0, 0, rawSizeHeight * 0.17, 0));
        }
      } else if(touchObject.getTextPosition() == 1){
        //text is in the top
        if(!touchObject.isIconStretched()) {
          StackPane.setMargin(icon, new Insets(rawSizeHeight * 0.17, 0, 0, 0));
        }
      } else {
        StackPane.setMargin(icon, new Insets(0, 0, 0, 0));
      }



    }
  }

  //shows the action, event and on-hold counters, or removes them
  protected void showContentCounters(boolean isVisible){
    // Hiding removes every child of the selector, so each show builds new labels. Only counts
    // above zero get a badge, added in the order actions, events, on-hold.
    if(!isVisible){
      selector.getChildren().clear();
    } else {
      if (contentActionsCount > 0) {
        actionCounter = new Label("" + contentActionsCount);
            actionCounter.setStyle("-fx-text-fill: #ffffff;" +
                "-fx-background-color: " + "#2278d5" + ";" +
                "-fx-background-radius: 7;" +
                "-fx-font-size: 10;" +
                "-fx-alignment: center;" +
                "-fx-padding: 0 5 0 5;");
            selector.getChildren().add(actionCounter);
            HBox.setMargin(actionCounter, new Insets(2,2,0,0));
          }
          if (contentEventsCount > 0) {
            eventsCounter = new Label("" + contentEventsCount);
            eventsCounter.setStyle("-fx-text-fill: #ffffff;" +
                "-fx-background-color: " + "#7cab2e" + ";" +
                "-fx-background-radius: 7;" +
                "-fx-font-size: 10;" +
                "-fx-alignment: center;" +
                "-fx-padding: 0 5 0 5;");
            selector.getChildren().add(eventsCounter);
            HBox.setMargin(eventsCounter, new Insets(2,2,0,0));

          }
          if (contentOnHoldCount > 0) {
            onHoldCounter = new Label("" + contentOnHoldCount);
            onHoldCounter.setStyle("-fx-text-fill: #ffffff;" +
                "-fx-background-color: " + "#b59e01" + ";" +
                "-fx-background-radius: 7;" +
                "-fx-font-size: 10;" +
                "-fx-alignment: center;" +
                "-fx-padding: 0 5 0 5;");
            selector.getChildren().add(onHoldCounter);
            HBox.setMargin(onHoldCounter, new Insets(2, 2, 0, 0));
          }
    }

  }



  private void positionTextInButton(int textAlignment, int textPosition,
                                    double textOffset, double textHorizontalOffset,  int width) {
    // Lines are always centred within the text block; alignment and position only choose where the
    // block sits in the button.
    buttonText.setTextAlignment(TextAlignment.CENTER);
    Pos align = getTextLocation(textAlignment , textPosition);
    StackPane.setAlignment(buttonText, align);
    // The vertical offset becomes the top and bottom margins and the horizontal offset the left
    // and right ones, so a nonzero offset narrows the area on both sides.
    StackPane.setMargin(buttonText, new Insets(textOffset, textHorizontalOffset, textOffset, textHorizontalOffset));

  }

  // hor: 4 = left, 6 = right, otherwise center; vert: 1 = top, 3 = bottom, otherwise center
  private Pos getTextLocation(int hor, int vert){
    if(hor == 4){
      if (vert == 1) {
        return Pos.TOP_LEFT;
      } else if (vert == 3) {
        return Pos.BOTTOM_LEFT;
      }
      return Pos.CENTER_LEFT;

    } else if(hor == 6){
      if(vert == 1){
        return Pos.TOP_RIGHT;
      } else if(vert == 3){
        return Pos.BOTTOM_RIGHT;
      }
      return Pos.CENTER_RIGHT;



    } else {
      if(vert == 1){
        return Pos.TOP_CENTER;
      } else if(vert == 3){
        return Pos.BOTTOM_CENTER;
      }
      return Pos.CENTER;
    }
  }



  public int getIndex(){
    return gridIndex;
  }

  public void setGridIndex(int index){
    this.gridIndex = index;
  }

  @Override
  public void destroy() {
    // Drops the icon image and clears the pointer handlers this view may have been given.
    super.destroy();
    icon.setImage(null);

    //remove event handlers
    setOnMouseDragged(null);
    setOnMousePressed(null);
    setOnMouseReleased(null);
    setOnMouseEntered(null);
    setOnMouseExited(null);
  }

  @Override
  public boolean isUndefined(){
    return isUndefined;
  }

  public void clearImage(){
    this.icon.setImage(null);
  }

  public String getText() {
    return buttonText.getText();
  }

  @Override
  public void toDefault() {
    // Resets the shown content and stops timelines registered for this grid position; styles,
    // counters and handlers are kept.
    clearImage();
    buttonText.setText("");
    TimeLineManager.getInstance().stopAllButtonTimelines(gridX, gridY);
  }

  /**
   * Appends a font family to the current inline style rather than replacing it, so repeated calls
   * lengthen the string. An unknown font name leaves the style unchanged, while default adds the
   * Roboto fallback stack.
   */
  public void setTempFont(String fontname){
    String oldTextStyle = buttonText.getStyle();
    if (!fontname.equalsIgnoreCase("default")) {
      TPFont font = FontApi.getFontByFamilyName(fontname);
      if(font != null) {
        oldTextStyle += "-fx-font-family: '" + font.getFullName() + "';";

      } else {
        return;
      }
    } else {
      oldTextStyle += "-fx-font-family: 'Roboto', Arial, sans-serif;";
    }

    buttonText.setStyle(oldTextStyle);
  }

  public void setTempFontSize(int val){
    String oldTextStyle = buttonText.getStyle();
    // Recomputes the base size from the remembered width, ignoring any column span: width 100 with
    // value 18 gives 12 * 1.5 = 18, and -1 keeps 12.
    double fontSize = (double)tempButtonWidth / (double)1 * 0.12;
    if(val != -1){
      fontSize = fontSize * (val/12f);
    }
    oldTextStyle += "-fx-font-size:" + fontSize + ";";
    buttonText.setStyle(oldTextStyle);
  }
}
