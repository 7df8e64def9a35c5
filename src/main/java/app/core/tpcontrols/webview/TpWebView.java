/*
 * Renders a control as three stacked layers: a background pane, a title text and a selector box
 * whose border shows selection and hover. setVisualsFrom does all the work on each call. It sizes
 * the layers and styles the background, either through an active graphics upgrade model or with a
 * plain gradient. It then wires the highlight handlers, computes the text's font size and height,
 * and finally positions the text with StackPane alignment and margin constraints.
 */
package app.core.tpcontrols.webview;

import app.core.fonts.FontApi;
import app.core.fonts.TPFont;
import app.core.objects.TouchObject;
import app.core.views.BaseControlView;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.model.EdgeGraphicsUpgradeModel;
import app.upgrades.model.RetroSciFiGraphicsUpgradeModel;
import app.upgrades.model.RgbGraphicsUpgradeModel;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

public class TpWebView extends BaseControlView {

	private StackPane background;
	private Text buttonText;
	private HBox selector;
	
	/**
	 * Holds the last background CSS built; it is a field, so a later call that does not rebuild it
	 * leaves the previous string here.
	 */
	private String bgCss = "";
	
	/**
	 * Refreshed from the touch object on every setVisualsFrom call.
	 */
	boolean isSelected = false;
	
	public TpWebView() {
		background = new StackPane();
		
		buttonText = new Text();
		
		selector = new HBox();
		
		// Children added later are drawn on top in JavaFX, so the selector's border overlays both
		// the background and the text.
		getChildren().add(background);
		getChildren().add(buttonText);
		getChildren().add(selector);
	}
	
	@Override
	public void setVisualsFrom(final TouchObject touchObject, final int buttonSizeWidth, final int buttonSizeHeight, int x, int y, boolean isDynamic, double factor, int buttonSizeSingleColumnWidth, float pageButtonMargin) {
		if(touchObject==null) return;

		BaseUpgradeModel currentUpgrade = null;
		// Upgrade ids above 100 select a graphics upgrade; its stored data is loaded before any
		// option is read below.
		if(touchObject.getGraphicsUpgradeId()>100) {
			// we have an upgrade :-)
			currentUpgrade = UpgradeApi.getUpgradeModel(touchObject.getGraphicsUpgradeId());
			currentUpgrade.loadData(touchObject.getGraphicsUpgradeData());
		}
		
		// drawWidth and drawHeight hold the real size of the JavaFx button
		int drawWidth = buttonSizeWidth;
		int drawHeight = buttonSizeHeight;
		
		// The smaller side drives the corner radius: 150x100 gives corner 100 and radius 8, while
		// 10x10 gives 0.8, which the next line raises to 1.
		int corner = drawWidth > drawHeight ? drawHeight : drawWidth;
		
		int radius = (int) ((float) (corner) * 0.08f);
		if(radius<1) radius = 1; // at least 1 pixel
		
		// Offsets are percentages of the control size; a height of 100 with a text offset of 10
		// gives 10 pixels.
		double textVerticalOffset = drawHeight * 0.01f * touchObject.getTextOffset();
		double textHorizontalOffset = drawWidth * 0.01f * touchObject.getTextHorizontalOffset();
		
		String bgStartColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getBackgroundColor());
		String bgEndColor = ColorUtil.colorWithAlphaToRgbaHex(touchObject.getBackgroundEndColor());
		
		JavaFXUtils.setControlSize(background, drawWidth, drawHeight);
		JavaFXUtils.setControlSize(selector, drawWidth, drawHeight);
		
		isSelected = touchObject.isSelected();
		String selectorStyleBase = "";
		String borderColor = "transparent";
		// A selected control keeps a 3px border that is white, or grey #A6ACAF when ColorUtil
		// judges the background near white.
		if(isSelected) {
			borderColor = "white";
			if(ColorUtil.isCloseProximityToWhite(touchObject.getBackgroundColor())) { borderColor = "#A6ACAF"; }
			selectorStyleBase = "-fx-border-color: " + borderColor + ";" + "-fx-border-width: 3px;";
		}
		
		String selectionColor = "#FFFFFF";
		if(ColorUtil.isCloseProximityToWhite(touchObject.getBackgroundColor())) { selectionColor = "#A6ACAF"; }
		// Hover and drag always show this border; leaving restores selectorStyleBase, which is
		// empty unless the control is selected.
		final String selectorStyle = "-fx-border-color: " + selectionColor + ";" + "-fx-border-width: 3px;";
		
		// If an upgrade model is active, the background depends on the upgrade
		// (101 edge graphics, 201 RGB graphics, 501 retro sci-fi graphics).
		if(currentUpgrade!=null) {
			// When an upgrade has no current option, none of these branches runs and the
			// background keeps whatever style it already had.
			if(currentUpgrade.getId()==101 && currentUpgrade.getCurrentOption()!=null) {
				bgCss = EdgeGraphicsUpgradeModel.getBackgroundCssForOption(currentUpgrade.getCurrentOption(), touchObject, drawWidth, drawHeight, bgStartColor, bgEndColor, touchObject.getBackgroundDirection(), touchObject.isBackgroundTransparent(), corner * 0.5);
				background.setStyle(bgCss);
				
				// margin setting in percent of the smaller side
				int margin = currentUpgrade.getCurrentOption().getSettingsValue("kM", 0);
				// kM is a percentage of the smaller side. With kM 5 on a 150x100 control the
				// margin is 5px, and the background shrinks to 140x90.
				margin = (int) ((0.01f * Math.min(drawHeight, drawWidth)) * margin);
				if(margin>0) JavaFXUtils.setControlSize(background, drawWidth - (margin*2), drawHeight - (margin*2));
			} else 
			if(currentUpgrade.getId()==201 && currentUpgrade.getCurrentOption()!=null) {
				// The RGB branch hands the background pane to the animation and never sets bgCss.
				RgbGraphicsUpgradeModel.createAndStartRgbAnimation(currentUpgrade.getCurrentOption(), background, drawWidth, drawHeight, this, touchObject.isBackgroundTransparent(), bgStartColor, bgEndColor, touchObject.getBackgroundDirection());
				
				// margin setting in percent of the smaller side
				int margin = currentUpgrade.getCurrentOption().getSettingsValue("kM", 0);
				margin = (int) ((0.01f * Math.min(drawHeight, drawWidth)) * margin);
				if(margin>0) JavaFXUtils.setControlSize(background, drawWidth - (margin*2), drawHeight - (margin*2));
			} else
			if(currentUpgrade.getId()==501 && currentUpgrade.getCurrentOption()!=null) {
				bgCss = RetroSciFiGraphicsUpgradeModel.getBackgroundCssForOption(currentUpgrade.getCurrentOption(), drawWidth, drawHeight, touchObject.getSpanColumns(), touchObject.getSpanRows(), pageButtonMargin, background);
				background.setStyle(bgCss);
			}			
		} else {
			// no upgrade used
			// background direction 2: left to right, 3: top left to bottom right, otherwise top to bottom
			if(touchObject.hasRoundedCorners()) {
				if(touchObject.getBackgroundDirection()==2) {
					bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgStartColor + ", " + bgEndColor + ");" + 
							"-fx-background-radius: " + radius + "px;";
				} else 
				if(touchObject.getBackgroundDirection()==3) {
					bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgStartColor + ", " + bgEndColor + ");" + 
							"-fx-background-radius: " + radius + "px;";
					
				} else {
					bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStartColor + ", " + bgEndColor + ");" + 
							"-fx-background-radius: " + radius + "px;";
				}
			} else {
				if(touchObject.getBackgroundDirection()==2) {
					bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgStartColor + ", " + bgEndColor + ");";
				} else 
				if(touchObject.getBackgroundDirection()==3) {
					bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgStartColor + ", " + bgEndColor + ");";
				} else {
					bgCss = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStartColor + ", " + bgEndColor + ");";
				}
			}
			
			// if the button is set to be transparent, override the background
			if(touchObject.isBackgroundTransparent()) {
				// Transparency replaces any gradient with a border in the selection colour, which
				// stays transparent when the control is not selected.
				bgCss = "-fx-background-color: transparent;-fx-border-width: 3px;-fx-border-color: " + borderColor + ";";
			}
			background.setStyle(bgCss);
		}
		
		selector.setStyle(selectorStyleBase);
		
		final String selectorBase = selectorStyleBase;
		// hover listeners only for dynamic views
		if(isDynamic) {
			// Setting these handlers replaces the ones from an earlier call, so repeated calls do
			// not stack listeners.
			setOnMouseEntered(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					selector.setStyle(selectorStyle);	
				}
			});
			setOnMouseExited(new EventHandler<MouseEvent>() {		
				@Override
				public void handle(MouseEvent mouseEvent) {
					selector.setStyle(selectorBase);				
				}
			});
		}
		
		// Drag highlighting is wired whether or not the view is dynamic.
		setOnDragEntered(event -> {
			selector.setStyle(selectorStyle);
		});
		
		setOnDragExited(event -> {
			selector.setStyle(selectorBase);
		});
		
		// ----------------------------------------------------------
		
		String title = touchObject.getTitle();
		
		String textCss = "";
		
		// only style the text when the title is not empty
		if(title!=null && !title.trim().isEmpty()) {						
			buttonText.setFill(ColorUtil.convertAwtColorToJavaFXColor(touchObject.getTextColor()));
			
			// set the text to the width of the item
			buttonText.setWrappingWidth(drawWidth);
			
			// Calculate the base font size for this button.
			double baseFontSize = (drawWidth / touchObject.getSpanColumns()) * 0.12;
			
			// Some buttons have a custom text size selected. if so then
			// use this for the base.
			if(touchObject.getTextSize()==-1) {
				// don't change base font size for 1 columns span
				if(touchObject.getSpanColumns()>1) {
					baseFontSize *= touchObject.getSpanColumns();
				}
			} else {
				baseFontSize *= (touchObject.getTextSize() / 12f);
			}
			
			textCss += "-fx-font-size:" + baseFontSize + ";";
			
			double height = 0;
			
			if(!touchObject.getFontFamily().equalsIgnoreCase("default")) {
				// use font family from (imported) font
				TPFont font = FontApi.getFontByFamilyName(touchObject.getFontFamily());
				if(font!=null) {
					textCss += "-fx-font-family: '" + font.getFullName() + "';";
				
					// Try to calculate the fake line height
					height = Math.ceil(Tools.getTextHeight(title, drawWidth - textHorizontalOffset, font.getFullName(), baseFontSize));
					
					// calculate the line spacing and minus it as line spacing to close the gaps
					double lineSpacing = font.getLineExtraSpacing(baseFontSize);
					// A negative line spacing removes the font's extra spacing, which closes the
					// gaps between wrapped lines.
					buttonText.setLineSpacing(-lineSpacing);
				} else {
					// An unknown family falls back to a CSS name translation, and its height is
					// measured against the width minus 16.
					textCss += "-fx-font-family: '" + FontApi.translateFontSimpleNameToCssName(touchObject.getFontFamily()) + "';";
					height = Tools.getTextHeight(title, drawWidth - 16, FontApi.translateFontSimpleNameToCssName(touchObject.getFontFamily()), baseFontSize);
				}
			} else {
				// use the default font
				// calculate the height needed for the lines needed
				textCss += "-fx-font-family: 'Roboto', Arial, sans-serif;";
				height = Math.ceil(Tools.getTextHeight(title, drawWidth - 8, "Roboto", baseFontSize));
			}
			
			// The offset is applied as a margin at both top and bottom, so the text needs twice
			// that much extra height.
			height += textVerticalOffset * 2;
			
			JavaFXUtils.setNodeExactWidth(buttonText, drawWidth);
			
			// The height is padded by 4 and then by 4%. A height of 50 gives 56, which fits a
			// control 100 high; a height of 120 gives 128 and is cut to 100.
			int diff = (int) ((height+4) * 1.04) - drawHeight;
			// limit the text height to the control height if the text is higher
			if(diff>0) {
				float halfDiff = (float)diff * 0.5f;
				
				JavaFXUtils.setNodeExactHeight(buttonText, Math.min((int) ((height+4) * 1.04), drawHeight));
			} else {
				JavaFXUtils.setNodeExactHeight(buttonText, (int) ((height+4) * 1.04));
			}
		}
		
		// Use the visual bounds for the text
		buttonText.setBoundsType(TextBoundsType.VISUAL);
		buttonText.setText(title);
		
		// Set again here so the wrapping also applies when the title was empty and the block above
		// was skipped.
		buttonText.setWrappingWidth(drawWidth);
		
		positionTextInButton(touchObject.getTextAlignment(), touchObject.getTextPosition(), textVerticalOffset, textHorizontalOffset, drawWidth);
		
		// edge graphics option 4 with text position other than 2 gets a text background color
		if(currentUpgrade != null && currentUpgrade.getId() == 101 &&
				currentUpgrade.getCurrentOption() != null) {
			// Edge option 4 gives the text its own background from kC, unless the text position is
			// 2.
			if(currentUpgrade.getCurrentOption().getId()==4 && touchObject.getTextPosition()!=2) {
				String color = currentUpgrade.getCurrentOption().getSettingsValue("kC", "#ffffffff");
				textCss += "-fx-background-color: "+ color + ";";
			}
		}

		// Applied last so that the font settings and any text background set above all take effect
		// together.
		buttonText.setStyle(textCss);
	}

	@Override
	public boolean isUndefined() {
		return false;
	}

	@Override
	public void toDefault() {
		// not used
	}

	@Override
	public double getButtonWidth() {
		// not used
		return 0;
	}

	@Override
	public double getButtonHeight() {
		// not used
		return 0;
	}
	
	private void positionTextInButton(int textAlignment, int textPosition, double textOffset, double textHorizontalOffset, int drawWidth) {
		// Make sure the lines are centered always
		buttonText.setTextAlignment(TextAlignment.CENTER);
		
		// set where the text will be ones
		Pos align = getTextLocation(textAlignment, textPosition);
		// Alignment and margin are StackPane layout constraints, so they only take effect when the
		// text's parent lays it out as a StackPane.
		StackPane.setAlignment(buttonText, align);
		StackPane.setMargin(buttonText, new Insets(textOffset, textHorizontalOffset, textOffset, textHorizontalOffset));	
	}
	
	// hor: 4 left, 6 right, otherwise center; vert: 1 top, 3 bottom, otherwise center
	private Pos getTextLocation(int hor, int vert) {
		// For example, hor 4 with vert 1 gives TOP_LEFT, and any unknown value falls back to the
		// centre on that axis.
		if(hor == 4) {
			if(vert == 1) {
				return Pos.TOP_LEFT;
			} else if(vert == 3) {
				return Pos.BOTTOM_LEFT;
			}
			return Pos.CENTER_LEFT;
		} else if(hor == 6) {
			if(vert == 1) {
				return Pos.TOP_RIGHT;
			} else if(vert == 3) {
				return Pos.BOTTOM_RIGHT;
			}
			return Pos.CENTER_RIGHT;
		}
		
		if(vert == 1) {
			return Pos.TOP_CENTER;
		} else if(vert == 3) {
			return Pos.BOTTOM_CENTER;
		}
		return Pos.CENTER;
	}
}
