/*
 * Builds the look of a touch slider from a TouchObject's settings, using StackPane alignment and
 * margins to place a background, a track, a filled value area, an optional title, an optional icon
 * and a thumb drawn as a shape or an image. All the work happens in one pass of setVisualsFrom. It
 * first sets the background and selection border styles, then places the title and icon and adds
 * up the pixels they reserve at each end of the track in topOffset and bottomOffset. It then sizes
 * the track and value area from the space left and places the thumb from those same numbers.
 * Direction 0 lays the track along the height; any other direction lays it along the width, with
 * width and height swapped.
 */
package app.core.tpcontrols.slider;

import app.core.fonts.FontApi;
import app.core.fonts.TPFont;
import app.core.objects.TouchObject;
import app.core.timeline.TimeLineManager;
import app.core.views.BaseControlView;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.io.File;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

/**
 * A slider button whose child nodes are created once and restyled in place each time
 * setVisualsFrom runs, so the same view can be reconfigured repeatedly.
 */
public class SliderView extends BaseControlView {

	private StackPane background;
	private Text buttonText;
	/**
	 * Full-size overlay that only carries the selection or hover border; it is added after the
	 * title so its border paints over the text.
	 */
	private Label selector;

	/**
	 * control is the slider track and value is the filled part of it drawn on top.
	 */
	private Pane control;
	private Pane value;

	/**
	 * The thumb: controlShape is used for circle and line types, controlImage for the image type;
	 * exactly one of them is made visible per call.
	 */
	private Pane controlShape;
	private ImageView controlImage;

	private ImageView icon;

	/**
	 * Rebuilt on every setVisualsFrom call; the transparency rule may replace the gradient with a
	 * border-only style.
	 */
	private String bgCss = "";

	boolean isSelected = false;

	/**
	 * Children are added in paint order, later ones drawn on top: background, track, value, thumb
	 * shape, thumb image, title, selection border, and the icon last.
	 */
	public SliderView() {
		background = new StackPane();
		selector = new Label();

		control = new Pane();
		value = new Pane();
		controlShape = new Pane();
		controlImage = new ImageView();

		icon = new ImageView();
		buttonText = new Text();

		getChildren().add(background);
		getChildren().add(control);
		getChildren().add(value);
		getChildren().add(controlShape);
		getChildren().add(controlImage);
		getChildren().add(buttonText);
		getChildren().add(selector);
		getChildren().add(icon);
	}

	/**
	 * Both size getters report the button size given to the last setVisualsFrom call, since that
	 * call sets the selector to the full button size.
	 */
	public double getButtonWidth() {
		return selector.getPrefWidth();
	}

	public double getButtonHeight() {
		return selector.getPrefHeight();
	}

	public void setVisualsFrom(final TouchObject touchObject, int buttonSizeWidth, int buttonSizeHeight, int x, int y, boolean isDynamic, double factor, int buttonSizeSingleColumnWidth, float pageButtonMargin) {

		int rawSizeWidth = buttonSizeWidth;
		int rawSizeHeight = buttonSizeHeight;

		// Corner radius is 8% of the shorter side, with a floor of 1 px; e.g. a 200x120 button
		// gives 120 * 0.08 = 9.6, cast to 9.
		int smallestSizeForImage = rawSizeWidth > rawSizeHeight ? rawSizeHeight : rawSizeWidth;
		int radius = (int) (smallestSizeForImage * 0.08f);
		if (radius < 1) {
			radius = 1;
		}

		String bgStartColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getBackgroundColor());
		String bgEndColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getBackgroundEndColor());

		JavaFXUtils.setControlSize(background, rawSizeWidth, rawSizeHeight);
		JavaFXUtils.setControlSize(selector, rawSizeWidth, rawSizeHeight);

		isSelected = touchObject.isSelected();

		// When the object is selected a 3 px border is shown; gray replaces white on near-white
		// backgrounds so the border stays visible.
		String selectorStyleBase = "";
		String borderColor = "transparent";
		if (isSelected) {
			borderColor = "white";

			if (ColorUtil.isCloseProximityToWhite(touchObject.getBackgroundColor())) {
				borderColor = "#A6ACAF";
			}
			selectorStyleBase = "-fx-border-color: " + borderColor + ";-fx-border-width: 3px;";
		}

		// The hover style always shows a border, whether or not the object is selected; it uses
		// the same white-or-gray rule.
		String selectionColor = "#FFFFFF";
		if (ColorUtil.isCloseProximityToWhite(touchObject.getBackgroundColor())) {
			selectionColor = "#A6ACAF";
		}
		final String selectorStyle = "-fx-border-color: " + selectionColor + ";-fx-border-width: 3px;";

		// Background direction 2 runs the gradient left to right, 3 runs it diagonally, and any
		// other value runs it top to bottom; only the radius differs between the two branches.
		if (touchObject.hasRoundedCorners()) {
			if (touchObject.getBackgroundDirection() == 2) {
				bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgStartColor + ", " + bgEndColor + ");-fx-background-radius: " + radius + "px;";
			} else if (touchObject.getBackgroundDirection() == 3) {
				bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgStartColor + ", " + bgEndColor + ");-fx-background-radius: " + radius + "px;";
			} else {
				bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStartColor + ", " + bgEndColor + ");-fx-background-radius: " + radius + "px;";
			}

		} else //no rounding corners
		{
			if (touchObject.getBackgroundDirection() == 2) {
				bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgStartColor + ", " + bgEndColor + ");";
			} else if (touchObject.getBackgroundDirection() == 3) {
				bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgStartColor + ", " + bgEndColor + ");";
			} else {
				bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStartColor + ", " + bgEndColor + ");";
			}
		}

		//handle transparency
		if (touchObject.isBackgroundTransparent()) {

			// A transparent background replaces the gradient entirely; because borderColor stays
			// "transparent" unless selected, this border shows only for selected objects.
			bgCss = "-fx-background-color: transparent;-fx-border-width: 3px;-fx-border-color: " + borderColor + ";";
		}

		background.setStyle(bgCss);
		selector.setStyle(selectorStyleBase);
		final String selectorBase = selectorStyleBase;

		// Hover swaps in the hover border and exit restores the base style captured above, so a
		// selected object keeps its selection border after the pointer leaves.
		if (isDynamic) {
			setOnMouseEntered(new EventHandler<MouseEvent>() {
				public void handle(MouseEvent mouseEvent) {
					selector.setStyle(selectorStyle);
				}
			});
			setOnMouseExited(new EventHandler<MouseEvent>() {
				public void handle(MouseEvent mouseEvent) {
					selector.setStyle(selectorBase);
				}
			});
		}

		// topOffset and bottomOffset collect the pixels reserved at the two ends of the track. In
		// the non-zero direction bottomOffset becomes the left margin and topOffset the right
		// margin. Line spacing and text offset are percentages of the button height: a 300 px
		// height makes onePercent 3, so a text offset of 2 is 6 px.
		int topOffset = 0, bottomOffset = 0;
		double titleTextHeight = 0.0;
		double onePercent = rawSizeHeight * 0.01;
		double extraLineSpaceInPx = 0;
		double textOffset = 0;
		// title position: 0 none, 1 top, 2 bottom, 3 center
		if (touchObject.getSliderTitlePosition() != 0) {
			buttonText.setVisible(true);

			String title = touchObject.getTitle();
			String textCss = "";

			extraLineSpaceInPx = onePercent * touchObject.getExtraLineSpace();
			textOffset = touchObject.getTextOffset() * onePercent;

			if (touchObject.getSliderTitlePosition() == 1) {
			} else if (touchObject.getSliderTitlePosition() == 2) {
			}
			if (title != null && !title.trim().isEmpty()) {

				buttonText.setFill(ColorUtil.convertAwtColorToJavaFXColor(touchObject.getTextColor()));

				// Font size is 12% of one column's width. E.g. width 400 over 2 columns gives 24;
				// with text size -1 that becomes 48, while text size 18 gives 24 * 18 / 12 = 36.
				double fontSize = (rawSizeWidth / touchObject.getSpanColumns()) * 0.12;
				// -1 means the text size is derived from the button size
				if (touchObject.getTextSize() == -1) {
					if (touchObject.getSpanColumns() > 1) {
						fontSize = fontSize * touchObject.getSpanColumns();
					}
				} else {
					fontSize = fontSize * (touchObject.getTextSize() / 12f);
				}
				textCss = textCss + "-fx-font-size:" + (int) fontSize + ";";

				if (!touchObject.getFontFamily().equalsIgnoreCase("default")) {
					TPFont font = FontApi.getFontByFamilyName(touchObject.getFontFamily());
					if (font != null) {
						textCss = textCss + "-fx-font-family: '" + font.getFullName() + "';";
						// The height is measured at the same width minus 8 used for wrapping
						// below. Line spacing is then set to the user's extra space minus the
						// font's built-in extra spacing, so the measured height is corrected by
						// that difference once per gap. A 3-line title has 2 gaps.
						titleTextHeight = Math.ceil(Tools.getTextHeight(title, rawSizeWidth - 8, font.getFullName(), fontSize));
						double fontLineExtraSpacing = font.getLineExtraSpacing(fontSize);
						buttonText.setLineSpacing(-fontLineExtraSpacing + extraLineSpaceInPx);
						// correct the measured height by the changed spacing between the lines
						int amountOfLinesInString = title.split("\n").length;
						titleTextHeight = titleTextHeight - (fontLineExtraSpacing * (amountOfLinesInString - 1));
						titleTextHeight = titleTextHeight + (extraLineSpaceInPx * (amountOfLinesInString - 1));
					}
				} else {
					textCss = textCss + "-fx-font-family: 'Roboto', Arial, sans-serif;";
					titleTextHeight = Math.ceil(Tools.getTextHeight(title, rawSizeWidth - 8, "Roboto", fontSize));

				}
				// The wrapping width must match the measuring width used above, or the reserved
				// title height would not fit the rendered text.
				JavaFXUtils.setNodeExactWidth(buttonText, rawSizeWidth);
				buttonText.setWrappingWidth(rawSizeWidth - 8);
			}

			buttonText.setBoundsType(TextBoundsType.VISUAL);
			buttonText.setText(title);
			buttonText.setTextAlignment(TextAlignment.CENTER);
			// The title is drawn at top, middle or bottom with the chosen horizontal alignment;
			// the margins set below apply on top of that.
			StackPane.setAlignment(buttonText, getTextLocation(touchObject.getTextAlignment(), touchObject.getSliderTitlePosition()));

			buttonText.setStyle(textCss);

			if (touchObject.getSliderTitlePosition() == 1) {

				if (touchObject.getSliderDirection() == 0) {
					// In direction 0 a top title reserves its height plus the text offset above
					// and below it; e.g. a 20 px title with a 6 px offset reserves 32 px. The
					// other direction reserves nothing here and handles the title's height when it
					// places the bar.
					topOffset = (int) (topOffset + titleTextHeight + textOffset + textOffset);

					StackPane.setMargin(buttonText, new Insets(textOffset, 0, textOffset, 0));

				} else {
					StackPane.setMargin(buttonText, new Insets(textOffset, 0, textOffset, 0));
				}
			} else if (touchObject.getSliderTitlePosition() == 2) {
				if (touchObject.getSliderDirection() == 0) {
					bottomOffset = (int) (bottomOffset + titleTextHeight + textOffset + textOffset);

					StackPane.setMargin(buttonText, new Insets(textOffset, 0, textOffset, 0));

				} else {
					StackPane.setMargin(buttonText, new Insets(textOffset, 0, textOffset, 0));
				}
			} else if (touchObject.getSliderTitlePosition() == 3) {

			}

		} else {
			buttonText.setVisible(false);
		}

		icon.setTranslateY(0);
		buttonText.setTranslateY(0);
		double iconFullAreaSize = 0;
		// icon position: 0 none, 1 start, 3 center, otherwise end
		if (touchObject.getSliderIconPosition() != 0 && !touchObject.getImagePath().isEmpty()) {
			int size = 100;
			// The icon is a square 70% of the button's width, with 15% margin on each side. A 100
			// px width gives a 70 px icon with a 15 px offset, and 85 px of track is reserved.
			if (touchObject.getSliderDirection() == 0) {
				iconFullAreaSize = rawSizeWidth;
				size = (int) (iconFullAreaSize * 0.70);
				int offset = (int) (iconFullAreaSize * 0.15);

				JavaFXUtils.setNodeExactWidth(icon, size);
				JavaFXUtils.setNodeExactHeight(icon, size);
				StackPane.setMargin(icon, new Insets(offset, 0, offset, 0));

				// Position 1 puts the icon at the bottom, the end where the value area starts in
				// direction 0. The title is placed first, so with a bottom title bottomOffset
				// already holds the title's space and the icon sits above it. The track then
				// shrinks by the icon's share as well.
				if (touchObject.getSliderIconPosition() == 1) {
					StackPane.setMargin(icon, new Insets(offset, 0, offset, 0));
					StackPane.setAlignment(icon, Pos.BOTTOM_CENTER);

					if (touchObject.getSliderTitlePosition() == 2) {
						StackPane.setMargin(icon, new Insets(0, 0, offset + bottomOffset, 0));
					}
					bottomOffset += (size + offset);
				} else if (touchObject.getSliderIconPosition() == 3) {
					StackPane.setAlignment(icon, Pos.CENTER);

					// A centered icon reserves no track space. With a centered title, the two are
					// stacked as one block of height fullH: the icon moves up and the text moves
					// down. E.g. title 20, offset 6, icon 70 gives fullH 96, so the icon moves 13
					// px up and the text 38 px down.
					if (touchObject.getSliderTitlePosition() == 3) {
						double fullH = titleTextHeight + textOffset + size;
						double iconOffsetFactor = (fullH - size) * 0.5;
						double textOffsetFactor = (fullH - titleTextHeight) * 0.5;
						icon.setTranslateY(-iconOffsetFactor);
						buttonText.setTranslateY(textOffsetFactor);
					}
				} else {
					StackPane.setMargin(icon, new Insets(offset, 0, offset, 0));
					StackPane.setAlignment(icon, Pos.TOP_CENTER);

					if (touchObject.getSliderTitlePosition() == 1) {
						StackPane.setMargin(icon, new Insets(topOffset + offset, 0, 0, 0));
					}
					topOffset += (size + offset);
				}

			} else {
				// Horizontal case: icon size follows the height. Start (position 1) is the left
				// end and adds to bottomOffset, used later as the left margin. End is the right
				// end and adds to topOffset, used as the right margin.
				iconFullAreaSize = rawSizeHeight;
				size = (int) (iconFullAreaSize * 0.70);
				int offset = (int) (iconFullAreaSize * 0.15);

				JavaFXUtils.setNodeExactWidth(icon, size);
				JavaFXUtils.setNodeExactHeight(icon, size);
				StackPane.setMargin(icon, new Insets(0, offset, 0, offset));
				if (touchObject.getSliderIconPosition() == 1) {
					StackPane.setAlignment(icon, Pos.CENTER_LEFT);

					if (touchObject.getSliderTitlePosition() == 2) {
						StackPane.setMargin(icon, new Insets(0, 0, 0, offset + bottomOffset));
					}
					bottomOffset += (size + offset);
				} else if (touchObject.getSliderIconPosition() == 3) {
					StackPane.setAlignment(icon, Pos.TOP_CENTER);

				} else {
					StackPane.setAlignment(icon, Pos.CENTER_RIGHT);

					if (touchObject.getSliderTitlePosition() == 1) {
						StackPane.setMargin(icon, new Insets(0, topOffset + offset, 0, 0));
					}
					topOffset += (size + offset);
				}
			}

			File file = new File(touchObject.getBestAvailableImagePath());
			// The icon is requested at size x size with its aspect ratio kept, smoothed, and
			// loaded in the background.
			Image image = new Image(file.toURI().toString(), size, size, true, true, true);

			icon.setImage(image);
		} else {
			icon.setImage(null);
		}

		String bgColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getSliderContainerAreaColor());
		String activeColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getSliderValueAreaColor());
		String controlColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getSliderControlColor());

		// The control margin is a percentage removed from each side across the track. E.g. a 100
		// px width with margin 20 leaves a 60 px thick track.
		int sliderSideMarginSize = touchObject.getSliderControlMargin();

		double controlThickness = 10;
		double controlLength = 100;

		double horizontalSliderTopMargin = 0;

		// An inlay shrinks the value area by 2 px on every side so a rim of the track shows around
		// it.
		int inlayOffset = 2;
		if (!touchObject.isInlayValueArea()) {
			inlayOffset = 0;
		}

		double percentage = 0;
		int verticalBarOffset = 0;
		if (touchObject.getSliderDirection() == 0) {
			//find slider thickness
			controlThickness = rawSizeWidth * ((100 - (sliderSideMarginSize * 2)) * 0.01f);

			// The top margin is in tenths of a percent at each end of the track. E.g. height 400
			// with margin 50 gives 20 px per end, so the track is 360 px before the title and icon
			// offsets are subtracted.
			percentage = rawSizeHeight * (touchObject.getSliderControlTopMargin() * 0.001);
			controlLength = rawSizeHeight - (percentage * 2);
			controlLength -= (bottomOffset + topOffset);

			StackPane.setAlignment(control, Pos.TOP_CENTER);
			StackPane.setMargin(control, new Insets(topOffset + percentage, 0, bottomOffset + percentage, 0));
			StackPane.setAlignment(value, Pos.BOTTOM_CENTER);
			StackPane.setMargin(value, new Insets(topOffset + inlayOffset + percentage, 0, bottomOffset + percentage + inlayOffset, 0));

			JavaFXUtils.setControlSize(control, controlThickness, controlLength);
			// The value area is always 30% of the track length, anchored at the bottom in this
			// direction and at the left in the other; this method reads no current slider value.
			JavaFXUtils.setControlSize(value, controlThickness - (inlayOffset + inlayOffset), controlLength * 0.30);

		} else {
			controlThickness = rawSizeHeight * ((100 - (sliderSideMarginSize * 2)) * 0.01f);

			percentage = rawSizeWidth * (touchObject.getSliderControlTopMargin() * 0.001);
			controlLength = rawSizeWidth - (percentage * 2);
			controlLength -= (bottomOffset + topOffset);
			// Horizontal case: the title height now includes one text offset. The bar and title
			// form one block centered vertically in the button. E.g. height 120, thickness 60 and
			// title 24 give a leftover of 36, so the block starts 18 px down.
			titleTextHeight = titleTextHeight + textOffset;

			verticalBarOffset = 0;

			int fullEntityHeight = (int) (controlThickness + titleTextHeight);
			int leftover = rawSizeHeight - fullEntityHeight;
			int offsetVertical = (int) (leftover * 0.5);

			if (touchObject.getSliderTitlePosition() == 1) {

				verticalBarOffset = (int) (offsetVertical + titleTextHeight);
				StackPane.setAlignment(control, Pos.TOP_LEFT);
				// Insets run top, right, bottom, left. The right margin takes topOffset (the end
				// icon) and the left takes bottomOffset (the start icon); with a top title the bar
				// starts below the title.
				StackPane.setMargin(control, new Insets(verticalBarOffset, topOffset + percentage, 0, bottomOffset + percentage));
				StackPane.setAlignment(value, Pos.TOP_LEFT);
				StackPane.setMargin(value, new Insets(verticalBarOffset + inlayOffset, topOffset + inlayOffset + percentage, 0, bottomOffset + percentage + inlayOffset));

				StackPane.setMargin(buttonText, new Insets(inlayOffset + offsetVertical, percentage, 0, percentage));

			} else if (touchObject.getSliderTitlePosition() == 2) {
				verticalBarOffset = offsetVertical;

				StackPane.setAlignment(control, Pos.TOP_LEFT);
				StackPane.setMargin(control, new Insets(verticalBarOffset, topOffset + percentage, 0, bottomOffset + percentage));
				StackPane.setAlignment(value, Pos.TOP_LEFT);
				StackPane.setMargin(value, new Insets(verticalBarOffset + inlayOffset, topOffset + inlayOffset + percentage, 0, bottomOffset + percentage + inlayOffset));

				StackPane.setMargin(buttonText, new Insets(inlayOffset + offsetVertical, percentage, inlayOffset + offsetVertical, percentage));
			} else {
				// With no title or a centered one, the bar is just vertically centered with the
				// same end margins.
				StackPane.setAlignment(control, Pos.CENTER_LEFT);
				StackPane.setMargin(control, new Insets(0, topOffset + percentage, 0, bottomOffset + percentage));
				StackPane.setAlignment(value, Pos.CENTER_LEFT);
				StackPane.setMargin(value, new Insets(0, topOffset + percentage, 0, bottomOffset + percentage + inlayOffset));
			}

			JavaFXUtils.setControlSize(control, controlLength, controlThickness);
			JavaFXUtils.setControlSize(value, controlLength * 0.30, controlThickness - (inlayOffset + inlayOffset));
		}

		String controlCss = "-fx-background-color: " + bgColor + ";";
		// Rounded tracks use a radius of 15% of the cross dimension when the side margin is under
		// 40%; otherwise half the thickness, which gives a pill shape. E.g. width 100 and margin
		// 40 leave thickness 20, so the radius is 10.
		if (touchObject.hasSliderControlRoundedCorners()) {
			if (sliderSideMarginSize < 40) {
				int controlRadius = (int) ((touchObject.getSliderDirection() == 0 ? rawSizeWidth : rawSizeHeight) * 0.15);
				controlCss = controlCss + "-fx-background-radius: " + controlRadius + ";";
			} else {
				int controlRadius = (int) (controlThickness * 0.5);
				controlCss = controlCss + "-fx-background-radius: " + controlRadius + ";";
			}
		}
		control.setStyle(controlCss);
		if (touchObject.hasSliderControlShadow()) {
			control.setEffect(new InnerShadow(BlurType.GAUSSIAN, Color.BLACK, 8, 0, 0, 0));
		} else {
			control.setEffect(null);
		}

		/*
		 * setting value color
		 */

		String valueCss = "-fx-background-color: " + activeColor + ";";
		// The value area uses the same radius rule as the track so their ends match.
		if (touchObject.hasSliderControlRoundedCorners()) {
			if (sliderSideMarginSize < 40) {
				int controlRadius = (int) ((touchObject.getSliderDirection() == 0 ? rawSizeWidth : rawSizeHeight) * 0.15);
				valueCss = valueCss + "-fx-background-radius: " + controlRadius + ";";
			} else {
				int controlRadius = (int) (controlThickness * 0.5);
				valueCss = valueCss + "-fx-background-radius: " + controlRadius + ";";
			}
		}
		value.setStyle(valueCss);

		controlShape.setVisible(true);
		controlImage.setVisible(false);
		// offset is how far the thumb overhangs the track on each side across it; the placement
		// code below subtracts it. It stays 0 for no thumb and for a line thumb in direction 0.
		double offset = 0;
		// control type: 0 none, 1 circle, 2 line, 3 image
		switch (touchObject.getSliderControlType()) {
			case 0:
				controlShape.setVisible(false);
				break;
			case 1: {
				// A circle thumb is 1.5 times the track thickness. E.g. thickness 40 gives
				// diameter 60, overhanging by 10 on each side.
				double diameter = controlThickness * 1.5;
				double controlRadius = diameter * 0.5;
				offset = (diameter - controlThickness) * 0.5;
				JavaFXUtils.setControlSize(controlShape, diameter, diameter);
				controlShape.setStyle("-fx-background-color: " + controlColor + ";" + "-fx-background-radius: " + controlRadius + ";");
				break;
			}
			case 2: {
				// A line thumb spans 1.5 times the thickness, capped at the button's cross size,
				// and its short side is 10% of the track length. In the horizontal branch the
				// overhang is computed after the cap is applied.
				double size = controlThickness * 1.5;
				double sizeSmall = controlLength * 0.10;
				if (touchObject.getSliderDirection() == 0) {
					size = Math.min(size, rawSizeWidth);
					JavaFXUtils.setControlSize(controlShape, size, sizeSmall);
				} else {
					size = Math.min(size, rawSizeHeight);
					offset = (size - controlThickness) * 0.5;

					JavaFXUtils.setControlSize(controlShape, sizeSmall, size);
				}
				controlShape.setStyle("-fx-background-color: " + controlColor + ";");
				break;
			}
			case 3: {
				controlShape.setVisible(false);
				controlImage.setVisible(true);

				double dia = controlThickness * 1.5;
				offset = (dia - controlThickness) * 0.5;

				if (Tools.isNullOrEmpty(touchObject.getSliderControlImagePath()) == false) {
					// Loading is deferred to the FX thread, so the thumb image appears after this
					// method returns. The path is read when the task runs, not when it is queued.
					Platform.runLater(new Runnable() {

						public void run() {
							File file = new File(touchObject.getSliderControlImagePath());
							// The file is first read at full size only to learn its aspect ratio.
							// It is then reloaded so its size across the track equals dia and the
							// other side keeps the ratio, both rounded to even.
							Image testImage = new Image(file.toURI().toString());
							double x = testImage.getWidth();
							double y = testImage.getHeight();
							double newY = 1.0;
							double newX = 1.0;
							// scale the image to the control diameter across the slider, keeping its aspect ratio
							if (touchObject.getSliderDirection() != 0) {
								newY = dia;
								newX = dia * x / y;
							} else {
								newX = dia;
								newY = dia * y / x;
							}

							Image image = new Image(file.toURI().toString(), roundEven(newX), roundEven(newY), true, true, true);

							controlImage.setImage(image);
							file = null;
							image = null;
						}

					});

				}

				break;
			}
			default:
				break;
		}

		// In direction 0 the thumb's margin is derived from 40% of the track length, plus the
		// title height when the title is on top. With a bottom title it is lifted by 30% of the
		// length, the title height and half the spare height, minus the overhang.
		if (touchObject.getSliderDirection() == 0) {
			if (touchObject.getSliderTitlePosition() == 1) {
				StackPane.setAlignment(controlShape, Pos.CENTER);
				StackPane.setAlignment(controlImage, Pos.CENTER);
				StackPane.setMargin(controlShape, new Insets(controlLength * 0.4 + titleTextHeight - 2.0, 0.0, 0.0, 0.0));
				StackPane.setMargin(controlImage, new Insets(controlLength * 0.4 + titleTextHeight - 2.0, 0.0, 0.0, 0.0));
			} else if (touchObject.getSliderTitlePosition() == 2) {
				double extraSpaceHalf = (rawSizeHeight - titleTextHeight - controlLength) * 0.5;
				StackPane.setAlignment(controlShape, Pos.BOTTOM_CENTER);
				StackPane.setAlignment(controlImage, Pos.BOTTOM_CENTER);
				StackPane.setMargin(controlShape, new Insets(0.0, 0.0, controlLength * 0.3 + titleTextHeight + extraSpaceHalf - offset, 0.0));
				StackPane.setMargin(controlImage, new Insets(0.0, 0.0, controlLength * 0.3 + titleTextHeight + extraSpaceHalf - offset + 2.0, 0.0));
			} else {
				StackPane.setAlignment(controlShape, Pos.CENTER);
				StackPane.setAlignment(controlImage, Pos.CENTER);
				StackPane.setMargin(controlShape, new Insets(controlLength * 0.4 - 2.0, 0.0, 0.0, 0.0));
				StackPane.setMargin(controlImage, new Insets(controlLength * 0.4 - 2.0, 0.0, 0.0, 0.0));
			}
		} else if (touchObject.getSliderTitlePosition() == 1) {
			StackPane.setAlignment(controlShape, Pos.TOP_LEFT);
			StackPane.setAlignment(controlImage, Pos.TOP_LEFT);
			StackPane.setMargin(controlShape, new Insets(verticalBarOffset - offset, 0.0, 0.0, bottomOffset + percentage + controlLength * 0.3 - offset - offset));
			StackPane.setMargin(controlImage, new Insets(verticalBarOffset - offset, 0.0, 0.0, bottomOffset + percentage + inlayOffset + controlLength * 0.3 - offset - offset));
		} else if (touchObject.getSliderTitlePosition() == 2) {
			StackPane.setAlignment(controlShape, Pos.TOP_LEFT);
			StackPane.setAlignment(controlImage, Pos.TOP_LEFT);
			StackPane.setMargin(controlShape, new Insets(verticalBarOffset - offset, 0.0, 0.0, bottomOffset + percentage + controlLength * 0.3 - offset - offset));
			StackPane.setMargin(controlImage, new Insets(verticalBarOffset - offset, 0.0, 0.0, bottomOffset + percentage + inlayOffset + controlLength * 0.3 - offset - offset));
		} else {
			StackPane.setAlignment(controlShape, Pos.CENTER_LEFT);
			StackPane.setAlignment(controlImage, Pos.CENTER_LEFT);
			StackPane.setMargin(controlShape, new Insets(0.0, 0.0, 0.0, bottomOffset + percentage + controlLength * 0.3 - offset - offset));
			StackPane.setMargin(controlImage, new Insets(0.0, 0.0, 0.0, bottomOffset + percentage + controlLength * 0.3 - offset - offset));
		}

	}

	/**
	 * Rounds to the nearest even integer by halving, rounding and doubling. E.g. 37 gives 18.5,
	 * which rounds to 19, giving 38; 35.2 gives 36.
	 */
	public static long roundEven(double d) {
		return Math.round(d / 2) * 2;
	}

	// alignment: 4 left, 5 center, otherwise right
	private Pos getTextLocation(int alignment, int sliderTitlePosition) {
		// Title position 1 picks the top row and 3 the middle row; any other value, including 2,
		// falls through to the bottom row.
		if (sliderTitlePosition == 1) {
			if (alignment == 4) {
				return Pos.TOP_LEFT;
			} else if (alignment == 5) {
				return Pos.TOP_CENTER;
			} else {
				return Pos.TOP_RIGHT;
			}
		} else if (sliderTitlePosition == 3) {
			if (alignment == 4) {
				return Pos.CENTER_LEFT;
			} else if (alignment == 5) {
				return Pos.CENTER;
			} else {
				return Pos.CENTER_RIGHT;
			}
		} else {
			if (alignment == 4) {
				return Pos.BOTTOM_LEFT;
			} else if (alignment == 5) {
				return Pos.BOTTOM_CENTER;
			} else {
				return Pos.BOTTOM_RIGHT;
			}
		}
	}

	/**
	 * Maps 4 to left, 6 to right and every other value, including 5, to center, all vertically
	 * centered.
	 */
	private Pos getTextAlignment(int alignment) {
		if (alignment == 4) {
			return Pos.CENTER_LEFT;
		} else if (alignment == 6) {
			return Pos.CENTER_RIGHT;
		}
		return Pos.CENTER;
	}

	public boolean isUndefined() {
		return isUndefined;
	}

	@Override
	public void toDefault() {
		buttonText.setText("");
		TimeLineManager.getInstance().stopAllButtonTimelines(gridX, gridY);
	}
}
