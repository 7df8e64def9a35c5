/*
 * Renders one dial-style button as a stack of layers: a styled background pane, a background
 * image, a canvas for drawn dials, an indicator image, the title text and a top "selector" box
 * that carries the hover or selection border and the content counter badges. setVisualsFrom is the
 * entry point that reads every setting from a TouchObject, computes sizes and CSS, installs hover
 * and drag handlers, schedules image loading on the FX thread, lays out the text and then draws
 * the dial. Drawing runs from processFlatColorDials to one of four createFlatColorStyle methods,
 * which mostly end in addIndicator. The three content counts are shared state written by
 * updateCounters or setVisualsFrom and read by showContentCounters when the pointer enters the
 * button. destroy, clearImage and toDefault release the images, the canvas drawing and the
 * handlers again.
 */
package app.core.tpcontrols.dial;

import app.core.fonts.FontApi;
import app.core.fonts.TPFont;
import app.core.objects.TouchObject;
import app.core.timeline.TimeLineManager;
import app.core.utilities.Pref;
import app.core.views.BaseControlView;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.model.EdgeGraphicsUpgradeModel;
import app.upgrades.model.RetroSciFiGraphicsUpgradeModel;
import app.upgrades.model.RgbGraphicsUpgradeModel;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.StringUtils;
import app.utils.Tools;

import java.io.File;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

/**
 * Dial View - layout for dial button
 */
public class DialView extends BaseControlView {

  /**
   * Layer nodes; their z-order is fixed by the order in which the constructor adds them to the
   * children list.
   */
  private StackPane   	  background;
  private Text            buttonText;
  private HBox            selector;
  private Canvas          canvas;
  private ImageView       backgroundImage, indicatorImage;

  /**
   * Badge labels are recreated on every showContentCounters(true), so these fields only point at
   * the most recent instances.
   */
  private Label             actionCounter, eventsCounter, connectorCounter;
  /**
   * Last background CSS computed by setVisualsFrom; the upgrade 201 path leaves it as it was.
   */
  private String            bgCss = "";
  private int               gridIndex;
  /**
   * Read once from Pref when the view is built, so a later change to the preference does not reach
   * views that already exist.
   */
  boolean                   showContentCounters = Pref.get().shouldShowButtonContentCounters();
  /**
   * Counts are cached here so the hover handler can build badges without going back to the
   * TouchObject.
   */
  int                       contentActionsCount = 0;
  int                       contentEventsCount = 0;
  int                       contentConnectorCount = 0;
  boolean 			isSelected = false;

  /**
   * Children are added from back to front: the background sits at the bottom and the selector on
   * top, so its border and badges are drawn over the text, images and canvas.
   */
  public DialView() {
	background      = new StackPane();
	buttonText 	  = new Text();
	selector        = new HBox();
	canvas 		  = new Canvas();
	backgroundImage = new ImageView();
	indicatorImage  = new ImageView();
	getChildren().add(background);
    getChildren().add(backgroundImage);
    getChildren().add(canvas);
    getChildren().add(indicatorImage);
    getChildren().add(buttonText);
    getChildren().add(selector);

    // Counters start hidden and appear only on hover; the top-right alignment puts the badges in
    // the corner of the button.
    if (showContentCounters) {
      showContentCounters(false);
      selector.setAlignment(Pos.TOP_RIGHT);
    }
  }

  @Override
  public double getButtonWidth() {
    // Reads the selector's preferred width rather than this node's own bounds; setVisualsFrom
    // sizes the selector to the full button size.
    return selector.getPrefWidth();
  }

  @Override
  public double getButtonHeight() {
    // Same source as getButtonWidth, but for the height.
    return selector.getPrefHeight();
  }

  /**
   * Only refreshes the cached counts and does not rebuild any badges; the new numbers show the
   * next time the pointer enters and showContentCounters(true) runs.
   */
  public void updateCounters(TouchObject touchObject) {
    contentActionsCount = touchObject.getActions().size();
    contentEventsCount = touchObject.getEvents().size();
    contentConnectorCount = touchObject.getConnectors().size();
  }

  @Override
  public void setVisualsFrom(final TouchObject touchObject, int buttonSizeWidth, int buttonSizeHeight, int x, int y, boolean isDynamic, double factor, int buttonSizeSingleColumnWidth, float pageButtonMargin) {
	if (touchObject != null) {
	  contentActionsCount = touchObject.getActions().size();
      contentEventsCount = touchObject.getEvents().size();
      contentConnectorCount = touchObject.getConnectors().size();

	  // check if a graphics upgrade is used
	  BaseUpgradeModel currentUpgrade = null;
      // Only ids above 100 select an upgrade model, and the model is loaded with the object's
      // stored upgrade data before any CSS is derived from its current option.
      if (touchObject.getGraphicsUpgradeId() > 100) {
        currentUpgrade = UpgradeApi.getUpgradeModel(touchObject.getGraphicsUpgradeId());
        currentUpgrade.loadData(touchObject.getGraphicsUpgradeData());
      }

      isUndefined = touchObject.isUndefined();

      int rawSizeWidth = buttonSizeWidth;
      int rawSizeHeight = buttonSizeHeight;
      // Size for processing of images (use shortest side)
      int smallestSizeForImage = rawSizeWidth > rawSizeHeight ? rawSizeHeight : rawSizeWidth;
      int radius = (int)(smallestSizeForImage * 0.08f);
      // Very small buttons would round down to 0, for example 10px gives 0.8 and then 0, so the
      // radius is clamped to 1px.
      if (radius < 1) {
        radius = 1;
      }
      
      // Offsets are percentages of the button size. Example: a height of 80 and a text offset of
      // 10 give 80*0.01*10 = 8px of margin above and below the text.
      double textVerticalOffset = rawSizeHeight * 0.01f * touchObject.getTextOffset();
      double textHorizontalOffset = rawSizeWidth * 0.01f * touchObject.getTextHorizontalOffset();
      
      // Both gradient stops are turned into RGBA hex strings so they can be put straight into the
      // CSS linear-gradient expressions below.
      final String bgStartColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getBackgroundColor());
      final String bgEndColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getBackgroundEndColor());
      
      // Prepare main control size
      JavaFXUtils.setControlSize(background, rawSizeWidth, rawSizeHeight);
      JavaFXUtils.setControlSize(selector, rawSizeWidth, rawSizeHeight);

      // The selected state gets a permanent 3px border. It is white, or a fixed alternative color
      // when the background is close to white, so the border stays visible.
      isSelected = touchObject.isSelected();
      String selectorStyleBase = "";
      String borderColor = "transparent";
      if (isSelected) {
        borderColor = "white";
        if (ColorUtil.isCloseProximityToWhite(touchObject.getBackgroundColor())) {
          borderColor = "#A6ACAF";
        }
        selectorStyleBase = "-fx-border-color: " + borderColor + ";-fx-border-width: 3px;";
      }

      // The hover border uses the same near-white rule as the selection border, but it is only
      // applied while the pointer or a drag is over the button.
      String selectionColor = "#FFFFFF";
      if (ColorUtil.isCloseProximityToWhite(touchObject.getBackgroundColor())) {
        selectionColor = "#A6ACAF";
      }
      // styling on hover
      final String selectorStyle = "-fx-border-color: " + selectionColor + ";-fx-border-width: 3px;";
      
      // if there is some upgrade used, prepare CSS for it
      if (currentUpgrade != null) {
        // Upgrade 101 builds the background from its current option and is passed half the shorter
        // side for its shape calculations.
        if (currentUpgrade.getId() == 101 && currentUpgrade.getCurrentOption() != null) {
          bgCss = EdgeGraphicsUpgradeModel.getBackgroundCssForOption(currentUpgrade.getCurrentOption(), touchObject, rawSizeWidth, rawSizeHeight, bgStartColor, bgEndColor, touchObject.getBackgroundDirection(), touchObject.isBackgroundTransparent(), (double) smallestSizeForImage * 0.5);
          background.setStyle(bgCss);

          // set margins for button (if needed)
          int margin = currentUpgrade.getCurrentOption().getSettingsValue("kM", 0);
	      margin = (int)(Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * margin);
	      if (margin > 0) {
	    	JavaFXUtils.setControlSize(background, rawSizeWidth - margin * 2, rawSizeHeight - margin * 2);
	      }

        } else if (currentUpgrade.getId() == 201 && currentUpgrade.getCurrentOption() != null) {
          // Upgrade 201 hands the background node to an animation instead of setting CSS here. The
          // margin rule that follows is the same as for 101.
          RgbGraphicsUpgradeModel.createAndStartRgbAnimation(currentUpgrade.getCurrentOption(), background, rawSizeWidth, rawSizeHeight, this, touchObject.isBackgroundTransparent(), bgStartColor, bgEndColor, touchObject.getBackgroundDirection());
          // Check margin settings (if used)
          int margin = currentUpgrade.getCurrentOption().getSettingsValue("kM", 0);
	      margin = (int)(Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * margin);
	      if (margin > 0) {
	    	JavaFXUtils.setControlSize(background, rawSizeWidth - margin * 2, rawSizeHeight - margin * 2);
	      }
        } else if (currentUpgrade.getId() == 501 && currentUpgrade.getCurrentOption() != null) {
          // Upgrade 501 derives its CSS from the span and the page margin and applies no kM
          // margin. Any other upgrade id, or an upgrade with no current option, leaves the
          // background style untouched.
          bgCss = RetroSciFiGraphicsUpgradeModel.getBackgroundCssForOption(currentUpgrade.getCurrentOption(), rawSizeWidth, rawSizeHeight, touchObject.getSpanColumns(), touchObject.getSpanRows(), pageButtonMargin, background);
          background.setStyle(bgCss);
        }

      } else {
        // otherwise prepare normal styling of the button - depends if rounded corner option is applied.
        if (touchObject.hasRoundedCorners()) {
          // Direction 2 runs the gradient left to right, 3 runs it diagonally from top-left to
          // bottom-right, and every other value runs it top to bottom. This branch also adds the
          // corner radius computed above.
          if (touchObject.getBackgroundDirection() == 2) {
            bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgStartColor + ", " + bgEndColor + ");-fx-background-radius: " + radius + "px;";
          } else if (touchObject.getBackgroundDirection() == 3) {
            bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgStartColor + ", " + bgEndColor + ");-fx-background-radius: " + radius + "px;";
          } else {
            bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStartColor + ", " + bgEndColor + ");-fx-background-radius: " + radius + "px;";
          }
        } else {
          // prepare CSS with no rounded corner option applied
          if (touchObject.getBackgroundDirection() == 2) {
            // Same three gradient directions as above, but without a background radius, so the
            // corners stay square.
            bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgStartColor + ", " + bgEndColor + ");";
          } else if (touchObject.getBackgroundDirection() == 3) {
            bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgStartColor + ", " + bgEndColor + ");";
          } else {
            bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStartColor + ", " + bgEndColor + ");";
          }
        }
        // background is not a plain color, keep it transparent with a border only
        if (touchObject.getDialBackgroundType() != 1) {
          bgCss = "-fx-background-color: transparent;-fx-border-width: 3px;-fx-border-color: " + borderColor + ";";
        }        
        // Only the non-upgrade path reaches this call; each upgrade branch above applies its own
        // background styling instead.
        background.setStyle(bgCss);
      }

      // based on default selection status, update style
      selector.setStyle(selectorStyleBase);
      
      // A final copy of the base style lets the handlers below restore it on exit.
      final String selectorBase = selectorStyleBase;
      // Apply events on hover and exit
      if (isDynamic) {
        setOnMouseEntered(new EventHandler<MouseEvent>() {
		  @Override
		  public void handle(MouseEvent mouseEvent) {
		    selector.setStyle(selectorStyle);
		    if (showContentCounters) {
		      showContentCounters(true);
            }
		  }
	    });
	    setOnMouseExited(new EventHandler<MouseEvent>() {
		  @Override
		  public void handle(MouseEvent mouseEvent) {
		    selector.setStyle(selectorBase);
		    if (showContentCounters) {
              showContentCounters(false);
            }
		  }
	    });
      }

      // Also support Drag and drop of the button
      setOnDragEntered((DragEvent event) -> {
        selector.setStyle(selectorStyle);
      });
      setOnDragExited((DragEvent event) -> {
        selector.setStyle(selectorBase);
      });
      
      // prepare background image if it is used
      if (touchObject.getDialBackgroundType() == 2) {
        if (!Tools.isNullOrEmpty(touchObject.getDialBackgroundImage().getFilename())) {
          // load image later on the FX thread, it does not matter if it is not immediate
          javafx.application.Platform.runLater( new Runnable() {
            @Override public void run() {
              // load image
              File file = new File(touchObject.getDialBackgroundImage().getAvailableImagePath());
              // The image is decoded into a 256x256 box with its aspect ratio kept, smooth scaling
              // and loading in the background; the fit sizes below then scale that decoded image.
              Image image = new Image(file.toURI().toString(), 256, 256, true, true, true);
              backgroundImage.setImage(image);
              backgroundImage.setCache(true);
              backgroundImage.setCacheHint(CacheHint.SPEED);

              // stretch icon through the background?
              if (touchObject.isIconStretched()) {
                // A stretched icon fills the shorter side, for example 80px. Otherwise it is
                // reduced to 67% of it, so 80 becomes 53.6px.
                backgroundImage.setFitWidth(smallestSizeForImage);
                backgroundImage.setFitHeight(smallestSizeForImage);
              } else {
                // scale the image to lower size
                backgroundImage.setFitWidth(smallestSizeForImage * 0.67);
                backgroundImage.setFitHeight(smallestSizeForImage * 0.67);
              }
              file = null;
              image = null;
            }
          });
        } else {
          backgroundImage.setImage(null);
        }
      } else {
        backgroundImage.setImage(null);
      }

      // The indicator image is only used in single-image indicator mode; in every other case it is
      // unloaded.
      if (touchObject.isSingleImageIndicatorMode()) {
        if (!Tools.isNullOrEmpty(touchObject.getDialIndicatorImage().getFilename())) {
          // load image later on the FX thread, it does not matter if it is not immediate
          javafx.application.Platform.runLater( new Runnable() {
            @Override public void run() {

              // The size is 1.0 for a stretched icon or 0.67 otherwise, times the percentage scale
              // value. Example: 0.67*150*0.01 = 1.005, so a shorter side of 80 gives about 80.4px.
              double scaleBase = (touchObject.isIconStretched() ? 1.0 : 0.67);
              double scale = scaleBase * (double)touchObject.getDialRotatorImageScaleValue() * 0.01;

              // load image
              File file = new File(touchObject.getDialIndicatorImage().getAvailableImagePath());
              // The indicator is decoded into a smaller 128x128 box than the background image.
              Image image = new Image(file.toURI().toString(), 128, 128, true, true, true);
              indicatorImage.setImage(image);
              indicatorImage.setCache(true);
              indicatorImage.setCacheHint(CacheHint.SPEED);
              indicatorImage.setFitWidth(smallestSizeForImage * scale);
              indicatorImage.setFitHeight(smallestSizeForImage * scale);
              file = null;
              image = null;
            }
          });
        } else {
          indicatorImage.setImage(null);
        }
      } else {
        // no indicator image is available, unload for memory optimization (in case it was used in the past)
        indicatorImage.setImage(null);
      }
      
      // prepare button text, apply settings
      String title = touchObject.getTitle();
      // Font CSS is only built for a non-blank title. Otherwise textCss stays empty, and the
      // setStyle call below clears any font left from an earlier call.
      String textCss = "";
      if (title != null && !title.trim().isEmpty()) {
        buttonText.setFill(ColorUtil.convertAwtColorToJavaFXColor(touchObject.getTextColor()));
        buttonText.setWrappingWidth(rawSizeWidth);
        
        // The base size is 12% of one column's width. Example: width 240 and span 2 give 120*0.12
        // = 14.4.
        double fontSize = rawSizeWidth / touchObject.getSpanColumns() * 0.12;
        // A text size of -1 means automatic: multi-column buttons scale back up by the span, so
        // 14.4*2 = 28.8. Any other value is read relative to 12, so a size of 18 gives 14.4*1.5 =
        // 21.6.
        if (touchObject.getTextSize() == -1) {
          if (touchObject.getSpanColumns() > 1) {
            fontSize *= touchObject.getSpanColumns();
          }
        } else {
          fontSize *= (touchObject.getTextSize() / 12.0f);
        }

        textCss += "-fx-font-size:" + fontSize + ";";

        // prepare buttons text font
        double height = 0;
        // "default" (any case) selects the Roboto stack. Other names are first looked up as a
        // TPFont; if that fails, the name is translated to a CSS name. Each path measures the text
        // height against a slightly different usable width.
        if (!touchObject.getFontFamily().equalsIgnoreCase("default")) {
          TPFont font = FontApi.getFontByFamilyName(touchObject.getFontFamily());
          // font type is found, prepare CSS including custom line spacing
          if (font != null) {
            textCss += "-fx-font-family: '" + font.getFullName() + "';";
            height = Math.ceil(Tools.getTextHeight(title, rawSizeWidth - textHorizontalOffset, font.getFullName(), fontSize));
            double lineSpacing = font.getLineExtraSpacing(fontSize);
            // The font's extra line spacing is applied as a negative value to tighten the gap
            // between wrapped lines.
            buttonText.setLineSpacing(-lineSpacing);
          } else {
            // font type is not found, use the CSS name of the font family
            textCss += "-fx-font-family: '" + FontApi.translateFontSimpleNameToCssName(touchObject.getFontFamily()) + "';";
            height = Tools.getTextHeight(title, rawSizeWidth - 16, FontApi.translateFontSimpleNameToCssName(touchObject.getFontFamily()), fontSize);
          }

        } else {
          // just use some supported font (Roboto)
          textCss += "-fx-font-family: 'Roboto', Arial, sans-serif;";
          height = Math.ceil(Tools.getTextHeight(title, rawSizeWidth - 8, "Roboto", fontSize));
        }

        // The vertical offset is added twice because positionTextInButton puts it as a margin both
        // above and below the text.
        height += textVerticalOffset * 2.0;

        JavaFXUtils.setNodeExactWidth(buttonText, rawSizeWidth);
        // The height is padded by 4px and then by 4%. Example: 40 gives (int)(44*1.04) = 45, and
        // with a button height of 80 diff is -35, so the text is 45px high. A measured 100 gives
        // 108, which is above 80, so the first branch clamps it to 80.
        int diff = ((int)((height + 4.0) * 1.04) - rawSizeHeight);
        if (diff > 0) {
          float halfDiff = diff * 0.5f;
          JavaFXUtils.setNodeExactHeight(buttonText, Math.min(((int)((height + 4.0) * 1.04)), rawSizeHeight));
        } else {  
          JavaFXUtils.setNodeExactHeight(buttonText, ((int)((height + 4.0) * 1.04)));
        }
      }

      // With visual bounds, layout uses the glyph outlines rather than the font's line metrics,
      // which affects how the text centers vertically.
      buttonText.setBoundsType(TextBoundsType.VISUAL);
      buttonText.setText(title);
      buttonText.setWrappingWidth(rawSizeWidth);
      positionTextInButton(touchObject.getTextAlignment(), touchObject.getTextPosition(), textVerticalOffset, textHorizontalOffset, rawSizeWidth);

      // Any custom styling options
      if (currentUpgrade != null && currentUpgrade.getId() == 101 && currentUpgrade.getCurrentOption() != null && currentUpgrade.getCurrentOption().getId() == 4 && touchObject.getTextPosition() != 2) {
        String color = currentUpgrade.getCurrentOption().getSettingsValue("kC", "#ffffffff");
        textCss += "-fx-background-color: " + color + ";";
      }
      buttonText.setStyle(textCss);

      // also prepare image indicator if it is used (prepare image size, if text is used in button and we need to align image to it, scale image to not touch text)
	  double finalImageSize = smallestSizeForImage;
      if (touchObject.getTextPosition() == 3) {
        if (touchObject.isIconStretched() == false) {
          // put icon to the remaining space on top
          StackPane.setMargin(backgroundImage, new Insets(0, 0, rawSizeHeight * 0.17, 0));
          StackPane.setMargin(canvas, new Insets(0, 0, rawSizeHeight * 0.17, 0));
          finalImageSize *= 0.67;
        }
      } else if (touchObject.getTextPosition() == 1) {
        if (touchObject.isIconStretched() == false) {
          // put icon to the remaining space below text
          StackPane.setMargin(backgroundImage, new Insets(rawSizeHeight * 0.17, 0, 0, 0));
          StackPane.setMargin(canvas, new Insets(rawSizeHeight * 0.17, 0, 0, 0));
          finalImageSize *= 0.67;
        }
      } else {
          StackPane.setMargin(backgroundImage, new Insets(0, 0, 0, 0));
          StackPane.setMargin(canvas, new Insets(0, 0, 0, 0));
      }
      
      // process flat color dial style, or use image
      if (touchObject.getDialStyle() == 0) {
        processFlatColorDials(finalImageSize, touchObject);
      } else {
        // image based dial
        processImageDials(finalImageSize, touchObject);
      }
      
      canvas.setVisible(touchObject.getDialStyle() == 0);
    }
  } 

  /**
   * Prepare new flat colors outputs - themes
   * @param imageSize
   * @param settings 
   */
  private void processFlatColorDials(double imageSize, TouchObject settings) {
    // The dial scale is a percentage string, with 100 passed as the fallback. Example: "80"
    // shrinks a 53.6px size to 42.88px.
    double scaleFactor = (double) StringUtils.toInt(settings.getDialScale(), 100) * 0.01;
    imageSize *= scaleFactor;
    // Resizing and then clearing keeps an earlier drawing from showing through. Stroke settings
    // such as the line cap stay on the GraphicsContext between calls, so each style sets what it
    // relies on.
    canvas.setWidth(imageSize);
    canvas.setHeight(imageSize);
    GraphicsContext gc = canvas.getGraphicsContext2D();
    gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

    // Themes outside 0 to 3 leave the canvas cleared but empty.
    switch (settings.getDialFlatTheme()) {
      case 0:
        createFlatColorStyle1(gc, imageSize, settings);
        break;
      case 1:
        createFlatColorStyle2(gc, imageSize, settings);
        break;
      case 2:
        createFlatColorStyle3(gc, imageSize, settings);
        break;
      case 3:
        createFlatColorStyle4(gc, imageSize, settings);
        break;
    }
  }

  /**
   * Generate style 4 flat dials
   * @param gc
   * @param imageSize
   * @param settings 
   */
  private void createFlatColorStyle4(GraphicsContext gc, double imageSize, TouchObject settings) {
    // The thickness is a percentage of the dial size, 10 by default, so a 100px dial gets a 10px
    // ring.
    double thicknessFactor = StringUtils.toDouble(settings.getDialRotatorThickness(), 10.0) * 0.01;
    
    // Dial type 0 draws no ring here; only the indicator is drawn, sized by the ring thickness.
    if (settings.getDialType() == 0) {
      double ringThickness = imageSize * thicknessFactor;
      gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor2()));
      gc.setLineWidth(ringThickness);
      addIndicator(gc, imageSize, settings, ringThickness);
    } else {
      // Ring with dashes
      double ringThickness = imageSize * thicknessFactor;
      double offset = ringThickness / 2.0;
      double angleOffset = getDoubleFromString(settings.getDialRotatorAngleOffset(), 0.0);
      double maxAngle = getDoubleFromString(settings.getDialMaxRotation(), 360.0);
      int dashCount = (int)getDoubleFromString(settings.getDialStepCount(), 10.0);
      
      // calculate size to space dashes along arc, keep length of dash equal to space between them
      double radius = (imageSize - ringThickness) / 2.0; // Radius available for dashes
      double arcLength = 2 * Math.PI * radius * (maxAngle / 360.0); // Length of the arc
      double dashSize = arcLength / (dashCount * 2 - 1); // Length of a dash and its corresponding gap

      // special handling for 360 angle
      if (maxAngle > 359) {
        dashSize = arcLength / (dashCount * 2); 
      }
      
      gc.setLineWidth(ringThickness);
      gc.setLineCap(StrokeLineCap.BUTT);
      gc.setLineDashes(dashSize, dashSize);

      gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor1()));

      // The lit part covers half the range. For an odd dash count, dashSize is subtracted from
      // that half; a full circle always uses 180. Example: 270 with 10 dashes gives 135.
      double partAngle = (dashCount % 2) == 1 ? (maxAngle * 0.5) - dashSize : (maxAngle * 0.5);
      if (maxAngle > 359) {
        partAngle = 180; 
      }    

      // JavaFX arc angles count counterclockwise from 3 o'clock, so 90 minus the offset starts at
      // 12 o'clock shifted by the offset, and the negative extent draws clockwise.
      gc.strokeArc(offset, offset, imageSize - ringThickness, imageSize - ringThickness, 90 + -angleOffset, -partAngle, ArcType.OPEN);

      // Clearing the dash pattern keeps later strokes on this context solid.
      gc.setLineDashes(null);
    }
  }
  
  /**
   * Generate style 3 flat dials
   * @param gc
   * @param imageSize
   * @param settings 
   */
  private void createFlatColorStyle3(GraphicsContext gc, double imageSize, TouchObject settings) {
    // Same thickness rule as style 4.
    double thicknessFactor = StringUtils.toDouble(settings.getDialRotatorThickness(), 10.0) * 0.01;
    if (settings.getDialType() == 0) {
      double ringThickness = imageSize * thicknessFactor;
      double offset = ringThickness / 2.0;
      double angleOffset = getDoubleFromString(settings.getDialRotatorAngleOffset(), 0.0);
      double maxAngle = getDoubleFromString(settings.getDialMaxRotation(), 360.0);
      gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor2()));
      gc.setLineWidth(ringThickness);
      // Type 0 draws a complete ring of 360 degrees whatever the max rotation, then a center disc
      // inset by 15% with a 70% diameter, then the indicator over both.
      gc.strokeArc(offset, offset, imageSize - ringThickness, imageSize - ringThickness, 0, 360, ArcType.OPEN);       
      gc.setFill(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor3()));
      gc.fillOval(imageSize * 0.15, imageSize * 0.15, imageSize * 0.7, imageSize * 0.7);   
      addIndicator(gc, imageSize, settings, ringThickness);
    } else {
      // Ring with dashes
      double ringThickness = imageSize * thicknessFactor;
      double offset = ringThickness / 2.0;
      double angleOffset = getDoubleFromString(settings.getDialRotatorAngleOffset(), 0.0);
      double maxAngle = getDoubleFromString(settings.getDialMaxRotation(), 360.0);
      int dashCount = (int)getDoubleFromString(settings.getDialStepCount(), 10.0);
      
      // calculate size to space dashes along arc, keep length of dash equal to space between them
      double radius = (imageSize - ringThickness) / 2.0; // Radius available for dashes
      double arcLength = 2 * Math.PI * radius * (maxAngle / 360.0); // Length of the arc
      double dashSize = arcLength / (dashCount * 2 - 1); // Length of a dash and its corresponding gap

      // special handling for 360 angle
      if (maxAngle > 359) {
        dashSize = arcLength / (dashCount * 2); 
      }
      
      // The full range is drawn first in color 1. The lit part is then drawn over it in color 2
      // with the same dash pattern and the same start, so the dashes line up exactly.
      gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor1()));
      gc.setLineWidth(ringThickness);
      gc.setLineCap(StrokeLineCap.BUTT);
      gc.setLineDashes(dashSize, dashSize);

      gc.strokeArc(offset, offset, imageSize - ringThickness, imageSize - ringThickness, 90 + -angleOffset, -maxAngle, ArcType.OPEN);
      
      gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor2()));

      double partAngle = (dashCount % 2) == 1 ? (maxAngle * 0.5) - dashSize : (maxAngle * 0.5);
      if (maxAngle > 359) {
        partAngle = 180; 
      }    

      gc.strokeArc(offset, offset, imageSize - ringThickness, imageSize - ringThickness, 90 + -angleOffset, -partAngle, ArcType.OPEN);      
      gc.setLineDashes(null);
      // The disc is filled after the dash pattern is cleared and covers the inner area inside the
      // ring.
      gc.setFill(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor3()));
      gc.fillOval(imageSize * 0.15, imageSize * 0.15, imageSize * 0.7, imageSize * 0.7);
    }
  }
  
  /**
   * Generate style 2 flat dials
   * @param gc
   * @param imageSize
   * @param settings 
   */
  private void createFlatColorStyle2(GraphicsContext gc, double imageSize, TouchObject settings) {
    double thicknessFactor = StringUtils.toDouble(settings.getDialRotatorThickness(), 10.0) * 0.01;
    if (settings.getDialType() == 0) {
      // Full circle
      double ringThickness = imageSize * thicknessFactor;
      double offset = ringThickness / 2.0;
      double angleOffset = getDoubleFromString(settings.getDialRotatorAngleOffset(), 0.0);
      double maxAngle = getDoubleFromString(settings.getDialMaxRotation(), 360.0);
      // Indicator style 5 uses a rounded bar, so the ring gets rounded ends to match; every other
      // style gets flat ends.
      int barStyle = settings.getDialRotatorIndicatorStyle();
      if (barStyle == 5) {
        gc.setLineCap(StrokeLineCap.ROUND);
      } else {
        gc.setLineCap(StrokeLineCap.BUTT);
      }
      gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor2()));
      gc.setLineWidth(ringThickness);
      // Unlike style 3, the ring only spans the max rotation from the start angle, for example 270
      // degrees clockwise from 12 o'clock.
      gc.strokeArc(offset, offset, imageSize - ringThickness, imageSize - ringThickness, 90 + -angleOffset, -maxAngle, ArcType.OPEN);
      addIndicator(gc, imageSize, settings, ringThickness);
    } else {
      // Ring with dashes
      double ringThickness = imageSize * thicknessFactor;
      double offset = ringThickness / 2.0;
      double angleOffset = getDoubleFromString(settings.getDialRotatorAngleOffset(), 0.0);
      double maxAngle = getDoubleFromString(settings.getDialMaxRotation(), 360.0);
      int dashCount = (int)getDoubleFromString(settings.getDialStepCount(), 10.0);
      
      // calculate size to space dashes along arc, keep length of dash equal to space between them
      double radius = (imageSize - ringThickness) / 2.0; // Radius available for dashes
      double arcLength = 2 * Math.PI * radius * (maxAngle / 360.0); // Length of the arc
      double dashSize = arcLength / (dashCount * 2 - 1); // Length of a dash and its corresponding gap

      // special handling for 360 angle
      if (maxAngle > 359) {
        dashSize = arcLength / (dashCount * 2); 
      }
      
      // The colors are the reverse of style 3: the full range in color 2 and the lit half in color
      // 1 drawn over it.
      gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor2()));
      gc.setLineWidth(ringThickness);
      gc.setLineCap(StrokeLineCap.BUTT);
      gc.setLineDashes(dashSize, dashSize);

      gc.strokeArc(offset, offset, imageSize - ringThickness, imageSize - ringThickness, 90 + -angleOffset, -maxAngle, ArcType.OPEN);
      
      gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor1()));

      double partAngle = (dashCount % 2) == 1 ? (maxAngle * 0.5) - dashSize : (maxAngle * 0.5);
      if (maxAngle > 359) {
        partAngle = 180; 
      }    

      gc.strokeArc(offset, offset, imageSize - ringThickness, imageSize - ringThickness, 90 + -angleOffset, -partAngle, ArcType.OPEN);      
      
      gc.setLineDashes(null);
    }
  }
  
  /**
   * Calculate number of entries to set up for segmented option.
   * @param fromValue
   * @param toValue
   * @return 
   */
  public int calculateSteps(String fromValue, String toValue) {
    // Returns the number of smallest increments between the two values. Example: "0" to "10" gives
    // 10. Both strings must be non-null numbers; a non-numeric string throws
    // NumberFormatException, and the result is negative when toValue is smaller.
    if (!fromValue.contains(".") && !toValue.contains(".")) {
      // Handle whole numbers directly
      int from = Integer.parseInt(fromValue);
      int to = Integer.parseInt(toValue);
      return to - from;
    } else {
      // Handle floating-point numbers
      int precision = Math.max(getDecimalPlaces(fromValue), getDecimalPlaces(toValue));
      double multiplier = Math.pow(10, precision);
      // Rounding absorbs binary floating-point error, for example 2.25*100 may not come out
      // exactly 225.
      int from = (int) Math.round(Double.parseDouble(fromValue) * multiplier);
      int to = (int) Math.round(Double.parseDouble(toValue) * multiplier);
      return to - from;
    }
  }

  /**
   * Get number of decimal places in the string
   * @param number
   * @return 
   */  
  private int getDecimalPlaces(String number) {
    // Counts every character after the first '.', trailing zeros included, so "2.250" gives 3.
    int decimalIndex = number.indexOf('.');
    if (decimalIndex == -1) {
      return 0; // No decimal point
    }
    return number.length() - decimalIndex - 1; // Number of digits after decimal point
  }

  /**
   * Return double value from string and if it fail return default value.
   * @param val
   * @param defaultValue
   * @return 
   */
  private double getDoubleFromString(String val, double defaultValue) {
    // Null, blank and unparsable strings all fall back to the default; any exception from parsing
    // is swallowed.
    if (val != null && !val.isBlank()) {
      try {
        return Double.parseDouble(val);
      } catch (Exception ex) {}
    }
    return defaultValue;
  }
  
  /**
   * Style 1 draws either a filled disc with an indicator or a ring of short ticks with a center
   * disc. Its thickness rule is the same as the other styles.
   */
  private void createFlatColorStyle1(GraphicsContext gc, double imageSize, TouchObject settings) {
    double thicknessFactor = StringUtils.toDouble(settings.getDialRotatorThickness(), 10.0) * 0.01;

    if (settings.getDialType() == 0) {
      // Full circle with indicator
      gc.setFill(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor2()));
      // The disc fills the whole canvas; the indicator is then drawn on top with a thickness of
      // imageSize*factor.
      gc.fillOval(0, 0, imageSize, imageSize);
      addIndicator(gc, imageSize, settings, imageSize * thicknessFactor);
    } else {
      // Ring with dashes
      double ringThickness = imageSize * thicknessFactor;
      double offset = ringThickness / 2.0;
      double angleOffset = getDoubleFromString(settings.getDialRotatorAngleOffset(), 0.0);
      double maxAngle = getDoubleFromString(settings.getDialMaxRotation(), 360.0);
      int dashCount = (int)getDoubleFromString(settings.getDialStepCount(), 10.0);
      
      // calculate size to space dashes along arc
      double radius = (imageSize - ringThickness) / 2.0; // Radius available for dashes
      double arcLength = 2 * Math.PI * radius * (maxAngle / 360.0); // Length of the arc
      
      gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor2()));
      gc.setLineWidth(ringThickness);
      gc.setLineCap(StrokeLineCap.BUTT);
      // Ticks are a fixed 2px long, and the gap spreads dashCount ticks over the arc. Example: an
      // arc of 212.06 with 10 ticks leaves 192.06 for 9 gaps of about 21.34. A full circle divides
      // by 10 so the last gap closes the loop.
      double dashLength = 2.0;
      double totalDashLength = dashLength * dashCount;
      double gapLength = (arcLength - totalDashLength) / (dashCount - 1);
      if (maxAngle > 359) {
        // angle is really 360, lets keep consistent spacing as in all other cases
        gapLength = (arcLength - totalDashLength) / (dashCount);
      }

      gc.setLineDashes(dashLength, gapLength);

      gc.strokeArc(offset, offset, imageSize - ringThickness, imageSize - ringThickness, 90 + -angleOffset, -maxAngle, ArcType.OPEN);
            
      gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor1()));
      gc.setLineWidth(ringThickness);
      gc.setLineCap(StrokeLineCap.BUTT);

      gc.setLineDashes(dashLength, gapLength);
      // dashSize is only used to derive the lit angle with the same formula as the other styles;
      // here the full circle still uses the half angle, since partAngle is not forced to 180.
      double dashSize = arcLength / (dashCount * 2 - 1);
      double partAngle = (dashCount % 2) == 1 ? (maxAngle * 0.5) - dashSize : (maxAngle * 0.5);

      gc.strokeArc(offset, offset, imageSize - ringThickness, imageSize - ringThickness, 90 + -angleOffset, -partAngle, ArcType.OPEN);
      gc.setLineDashes(null);

      gc.setFill(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor3()));
      // The disc is inset by 5% and drawn last, so it covers the inner part of each tick. Example:
      // a 100px dial with a 10px ring leaves only the outer 5px of each tick visible.
      gc.fillOval(imageSize * 0.05, imageSize * 0.05, imageSize * 0.9, imageSize * 0.9);

    }
  }

  /**
   * Generate indicator based on style settings.
   * @param gc
   * @param imageSize
   * @param settings
   * @param thickness 
   */
  private void addIndicator(GraphicsContext gc, double imageSize, TouchObject settings, double thickness) {
    // Only the bar styles 4 and 5 use the offset and the max angle; every other indicator is
    // always drawn at the top center of the canvas, whatever the offset.
    double angleOffset = getDoubleFromString(settings.getDialRotatorAngleOffset(), 0.0);
    double maxAngle = getDoubleFromString(settings.getDialMaxRotation(), 360.0);
    // based on setting, draw the indicator
    switch (settings.getDialRotatorIndicatorStyle()) {
      case 1:
        // Draw the dot at the current pointer position
        double dotSize = thickness; 
        gc.setFill(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor1()));
        gc.fillOval(imageSize * 0.5 - dotSize * 0.5, 0, dotSize, dotSize);
        break;
      case 2:
        gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor1()));
        double circleSize = thickness;
        // The small ring's stroke is a quarter of its size and is inset by half the stroke, so it
        // stays inside a box of thickness x thickness at the top center.
        double ringThickness = circleSize * 0.25;
        double offset = ringThickness / 2.0;
        gc.setLineWidth(ringThickness);
        gc.strokeArc(offset + (imageSize * 0.5 - circleSize * 0.5), offset, circleSize - ringThickness, circleSize - ringThickness, 0, 360, ArcType.OPEN);
        break;
      case 3:
        // Draw a triangle
        double triangleSize = thickness;
        // The triangle's apex is at the top edge and its base lies one thickness below, so it
        // points outward toward 12 o'clock.
        double[] xPoints = {
            imageSize * 0.5 - triangleSize * 0.5, // Left point
            imageSize * 0.5 + triangleSize * 0.5, // Right point
            imageSize * 0.5 // Apex point
        };
        double[] yPoints = {triangleSize, triangleSize, 0};
        gc.setFill(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor1()));
        gc.fillPolygon(xPoints, yPoints, 3); // Draw the triangle
        break;
      case 4:
        gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor1()));

        double barThickness1 = thickness;
        double barOffset1 = barThickness1 / 2.0;
        gc.setLineWidth(barThickness1);
        gc.setLineCap(StrokeLineCap.BUTT);
        // The bar covers 60% of the range from the start angle. Example: a max of 270 gives a 162
        // degree arc drawn clockwise.
        gc.strokeArc(barOffset1, barOffset1, imageSize - barThickness1, imageSize - barThickness1, 90 + -angleOffset, -(maxAngle * 0.6), ArcType.OPEN);
        
        break;
      case 5:
        gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor1()));

        double barThickness = thickness;
        double barOffset = barThickness / 2.0;
        gc.setLineWidth(barThickness);
        // The same bar as style 4, but with rounded ends.
        gc.setLineCap(StrokeLineCap.ROUND);
        gc.strokeArc(barOffset, barOffset, imageSize - barThickness, imageSize - barThickness, 90 + -angleOffset, -(maxAngle * 0.6), ArcType.OPEN);
        break;
      default:
        // Draw line as default style
        gc.setStroke(ColorUtil.convertAwtColorToJavaFXColor(settings.getDialFlatColor1()));
        gc.setLineWidth(imageSize * 0.05);
        gc.strokeLine(imageSize * 0.5, 0, imageSize * 0.5, thickness);
        break;
    }
  }

  /**
   * Handle dials based on images
   * @param imageSize
   * @param settings 
   */
  private void processImageDials(double imageSize, TouchObject settings) {
  }

  /**
   * Show or hide connector / action / event counters in button
   * @param isVisible 
   */
  protected void showContentCounters(boolean isVisible) {
    // Hiding removes every child of the selector. Showing appends new badges without clearing
    // first, so true and false calls must alternate, as the enter and exit handlers do.
    if (!isVisible) {
      selector.getChildren().clear();
    } else {
      // Badges are added in the order connectors, actions, events, and only for counts above zero;
      // each sits 2px from the top and right.
      if (contentConnectorCount > 0) {
        connectorCounter = new Label("" + contentConnectorCount);
        connectorCounter.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #ab312e;-fx-background-radius: 7;-fx-font-size: 10;-fx-alignment: center;-fx-padding: 0 5 0 5;");
        selector.getChildren().add(connectorCounter);
        HBox.setMargin(connectorCounter, new Insets(2, 2, 0, 0));
      }
      if (contentActionsCount > 0) {
        actionCounter = new Label("" + contentActionsCount);
        actionCounter.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #2278d5;-fx-background-radius: 7;-fx-font-size: 10;-fx-alignment: center;-fx-padding: 0 5 0 5;");
        selector.getChildren().add(actionCounter);
        HBox.setMargin(actionCounter, new Insets(2, 2, 0, 0));
      }
      if (contentEventsCount > 0) {
        eventsCounter = new Label("" + contentEventsCount);
        eventsCounter.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #7cab2e;-fx-background-radius: 7;-fx-font-size: 10;-fx-alignment: center;-fx-padding: 0 5 0 5;");
        selector.getChildren().add(eventsCounter);
        HBox.setMargin(eventsCounter, new Insets(2, 2, 0, 0));
      }
    }
  }

  /**
   * Prepare text position inside button.
   * @param textAlignment
   * @param textPosition
   * @param textOffset - vertical offset, based on button size
   * @param horizontalMargin - horizontal offset, based on button size
   * @param desiredControlWidth 
   */
  private void positionTextInButton(int textAlignment, int textPosition, double textOffset, double horizontalMargin, int desiredControlWidth) {
    // set position of text based on textPosition and textAlignment
    buttonText.setTextAlignment(TextAlignment.CENTER);
    // Text lines are always centered inside the wrapping width; the placement in the button comes
    // only from the StackPane alignment chosen here.
    Pos align = getTextLocation(textAlignment, textPosition);
    StackPane.setAlignment(buttonText, align);
    // The vertical offset is applied to both top and bottom and the horizontal one to both sides,
    // which is why setVisualsFrom adds the vertical offset twice to the height.
    StackPane.setMargin(buttonText, new Insets(textOffset, horizontalMargin, textOffset, horizontalMargin));
  }

  /**
   * Get text label location based on text settings. - textAlignment - hAlign -
   * textPosition - vAlign
   *
   * @return 
   */
  private Pos getTextLocation(int textAlignment, int textPosition) {
    // Alignment 4 means left and 6 means right, with any other value centered. Position 1 means
    // top and 3 means bottom, with any other value centered. Example: (6, 3) gives BOTTOM_RIGHT.
    if (textAlignment == 4) {
      if (textPosition == 1) {
        return Pos.TOP_LEFT;
      } else if (textPosition == 3) {
        return Pos.BOTTOM_LEFT;
      } else {
        return Pos.CENTER_LEFT;
      }
    } else if (textAlignment == 6) {
      if (textPosition == 1) {
        return Pos.TOP_RIGHT;
      } else if (textPosition == 3) {
        return Pos.BOTTOM_RIGHT;
      } else {
        return Pos.CENTER_RIGHT;
      }

    } else {
      if (textPosition == 1) {
        return Pos.TOP_CENTER;
      } else if (textPosition == 3) {
        return Pos.BOTTOM_CENTER;
      } else {
        return Pos.CENTER;
      }
    }
  }

  public int getIndex() {
    // Only stored and returned here; this class does not use it for layout.
    return this.gridIndex;
  }

  public void setGridIndex(int index) {
    this.gridIndex = index;
  }

  @Override
  public void destroy() {
    // The base cleanup runs first, then the canvas drawing and the background image are released.
    // The mouse handlers are set to null so they no longer point at this view.
    super.destroy();
    canvas.getGraphicsContext2D().clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
    backgroundImage.setImage(null);
    // Unregister event handlers.
    setOnMouseDragged(null);
    setOnMousePressed(null);
    setOnMouseReleased(null);
    setOnMouseEntered(null);
    setOnMouseExited(null);
  }

  @Override
  public boolean isUndefined() {
    // Returns the inherited flag that setVisualsFrom copies from the TouchObject.
    return isUndefined;
  }

  public void clearImage() {
	backgroundImage.setImage(null);
	// Clears the canvas at its current size, which is the size set by the last flat-dial drawing.
	canvas.getGraphicsContext2D().clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
  }

  public String getText() {
	return buttonText.getText();
  }

  @Override
  public void toDefault() {
	// clear image and text of the button
    clearImage();
    // The text is emptied but its style and size stay as they are until the next setVisualsFrom.
    buttonText.setText("");

    // also go through all Timelines registered for this button coords and stop them
    TimeLineManager.getInstance().stopAllButtonTimelines(gridX, gridY);
  }
}
