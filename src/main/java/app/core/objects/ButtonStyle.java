/*
 * Holds the visual settings of one button as plain mutable fields: background colors and shape,
 * icon stretching, text placement and look, grid span, a graphics upgrade id with its data, font,
 * and slider and dial appearance. Nothing is checked or derived: each setter stores its argument
 * and each getter returns it. Unset colors and strings are null, unset numbers 0 and unset flags
 * false, apart from fontFamily.
 */
package app.core.objects;

import java.awt.Color;

public class ButtonStyle
{
  /**
   * Start and end colors of the background; both stay null until set, so a fresh style returns
   * null for each.
   */
  private Color backgroundColorStart;
  private Color backgroundColorEnd;
  private boolean backgroundRoundedCorners;
  private boolean backgroundIsTransparent;
  /**
   * Plain int code with no range check here; 0 until set.
   */
  private int backgroundDirection;

  /**
   * Read through isIconStretched and written through setIsIconStretched.
   */
  private boolean isIconStretched;

  /**
   * Position and alignment are int codes stored unchecked, both 0 until set.
   */
  private int textPosition;
  private int textAlignment;
  private Color textColor;
  private int textSize;
  private int textOffset;
  /**
   * Kept apart from textOffset, so setting one never changes the other.
   */
  private int textHorizontalOffset;
  /**
   * Extra line spacing for text, read and written through getTextExtraLineSpace and
   * setTextExtraLineSpace; 0 until set.
   */
  private int textExtraLineSpace;  
  /**
   * Exposed as useTextShadow(), a getter that shares the field's name rather than using an is
   * prefix.
   */
  private boolean useTextShadow;

  /**
   * Column and row span start at 0, not 1, so a style that never had them set reports a span of 0.
   */
  private int columnSpan;
  private int rowSpan;

  /**
   * The upgrade id and its data string are set separately; the data stays null until
   * setGraphicsUpgradeData is called.
   */
  private int graphicsUpgradeId;
  private String graphicsUpgradeData;

  /**
   * The only String field with a non-null default, so getFontFamily returns null only if null is
   * set explicitly.
   */
  private String fontFamily = "Default";

  /**
   * Slider title, value and icon positions and the slider direction are int codes stored without
   * checks.
   */
  private int sliderTitlePosition;
  private int sliderValuePosition;
  private int sliderDirection;

  private Color sliderValueAreaColor;
  private Color sliderContainerAreaColor;
  /**
   * The storage behind getSliderControlColor and setSliderControlColor.
   */
  private Color sliderControlColor;

  /**
   * The slider control margin and its top margin are held in separate fields, each 0 until set.
   */
  private int sliderControlMargin;

  private int sliderControlTopMargin;

  /**
   * Written through setSliderControlHasRoundedCorners and read through
   * hasSliderControlRoundedCorners. The shadow flag below follows the same has and setHas naming.
   */
  private boolean hasSliderControlRoundedCorners;

  private boolean hasSliderControlShadow;

  /**
   * Read through isSliderInlayValueArea and written through setSliderInlayValueArea.
   */
  private boolean isInlayValueArea;

  private int sliderControlType;

  private int sliderIconPosition;

  private String dialRotatorImageScale;

  private int dialStyle;
  private Color dialFlatColor1;
  private Color dialFlatColor2;
  private Color dialFlatColor3;
  private int dialFlatTheme = 0;

  public Color getBackgroundColorStart() {
    return backgroundColorStart;
  }

  public void setBackgroundColorStart(Color backgroundColorStart) {
    this.backgroundColorStart = backgroundColorStart;
  }

  public Color getBackgroundColorEnd() {
    return backgroundColorEnd;
  }

  public void setBackgroundColorEnd(Color backgroundColorEnd) {
    this.backgroundColorEnd = backgroundColorEnd;
  }

  public boolean isBackgroundRoundedCorners() {
    return backgroundRoundedCorners;
  }

  public void setBackgroundRoundedCorners(boolean backgroundRoundedCorners) {
    this.backgroundRoundedCorners = backgroundRoundedCorners;
  }

  public boolean isBackgroundIsTransparent() {
    return backgroundIsTransparent;
  }

  public void setBackgroundIsTransparent(boolean backgroundIsTransparent) {
    this.backgroundIsTransparent = backgroundIsTransparent;
  }

  public int getTextPosition() {
    return textPosition;
  }

  public void setTextPosition(int textPosition) {
    this.textPosition = textPosition;
  }

  public Color getTextColor() {
    return textColor;
  }

  public void setTextColor(Color textColor) {
    this.textColor = textColor;
  }  

  public void setIsIconStretched(boolean isIconStretched)
  {
    this.isIconStretched = isIconStretched;
  }

  public boolean isIconStretched()
  {
    return isIconStretched;
  }
  
  public int getColumnSpan()
  {
    return columnSpan;
  }
  
  public void setColumnSpan(int columnSpan)
  {
    this.columnSpan = columnSpan;
  }
  
  public int getRowSpan()
  {
    return rowSpan;
  }

  public void setRowSpan(int rowSpan)
  {
    this.rowSpan = rowSpan;
  }
  
  public int getTextAlignment()
  {
    return textAlignment;
  }
  
  public void setTextAlignment(int textAlignment)
  {
    this.textAlignment = textAlignment;
  }
  
  public int getTextSize()
  {
    return textSize;
  }
  
  public void setTextSize(int textSize)
  {
    this.textSize = textSize;
  }

  public int getTextOffset()
  {
    return textOffset;
  }
  
  public void setTextOffset(int textOffset)
  {
    this.textOffset = textOffset;
  }
  
  public void setUseTextShadow(boolean useTextShadow)
  {
    this.useTextShadow = useTextShadow;
  }
  
  public boolean useTextShadow()
  {
    return useTextShadow;
  }

  public int getBackgroundDirection()
  {
    return backgroundDirection;
  }

  public void setBackgroundDirection(int backgroundDirection)
  {
    this.backgroundDirection = backgroundDirection;
  }

  public void setGraphicsUpgradeId(int graphicsUpgradeId)
  {
    this.graphicsUpgradeId = graphicsUpgradeId;
  }  

  public String getGraphicsUpgradeData()
  {
    return graphicsUpgradeData;
  }

  public void setGraphicsUpgradeData(String graphicsUpgradeData)
  {
    this.graphicsUpgradeData = graphicsUpgradeData;
  }
  
  public int getGraphicsUpgradeId()
  {
    return graphicsUpgradeId;
  }

  public void setFontFamily(String fontFamily)
  {
    this.fontFamily = fontFamily;    
  }
  
  public String getFontFamily()
  {
    return fontFamily;
  }

  public void setSliderTitlePosition(int sliderTitlePosition)
  {
    this.sliderTitlePosition = sliderTitlePosition;
  }

  public int getSliderValuePosition()
  {
    return sliderValuePosition;
  }
  
  public void setSliderValuePosition(int sliderValuePosition)
  {
    this.sliderValuePosition = sliderValuePosition;
  }
  
  public int getSliderDirection()
  {
    return sliderDirection;
  }

  public void setSliderDirection(int sliderDirection)
  {
    this.sliderDirection = sliderDirection;
  }

  public Color getSliderValueAreaColor()
  {
    return sliderValueAreaColor;
  }

  public void setSliderValueAreaColor(Color sliderValueAreaColor)
  {
    this.sliderValueAreaColor = sliderValueAreaColor;
  }

  public Color getSliderContainerAreaColor()
  {
    return sliderContainerAreaColor;
  }

  public void setSliderContainerAreaColor(Color sliderContainerAreaColor)
  {
    this.sliderContainerAreaColor = sliderContainerAreaColor;
  }

  public int getSliderControlMargin()
  {
    return sliderControlMargin;
  }

  public void setSliderControlMargin(int sliderControlMargin)
  {
    this.sliderControlMargin = sliderControlMargin;
  }

  public int getSliderTitlePosition()
  {
    return sliderTitlePosition;
  }

  public void setSliderControlTopMargin(int sliderControlTopMargin)
  {
    this.sliderControlTopMargin = sliderControlTopMargin;
  }
  
  public int getSliderControlTopMargin()
  {
    return sliderControlTopMargin;
  }
  
  public void setSliderControlHasRoundedCorners(boolean val)
  {
    hasSliderControlRoundedCorners = val;
  }

  public boolean hasSliderControlRoundedCorners()
  {
    return hasSliderControlRoundedCorners;
  }

  public void setSliderControlHasShadow(boolean hasSliderControlShadow)
  {
    this.hasSliderControlShadow = hasSliderControlShadow;
  }
  
  public boolean hasSliderControlShadow()
  {
    return hasSliderControlShadow;
  }

  public void setSliderControlColor(Color sliderControlColor)
  {
    this.sliderControlColor = sliderControlColor;
  }  
  
  public Color getSliderControlColor()
  {
    return sliderControlColor;
  }
  
  public void setSliderControlType(int sliderControlType)
  {
    this.sliderControlType = sliderControlType;
  }
  
  public int getSliderControlType()
  {
    return sliderControlType;
  }
  
  public boolean isSliderInlayValueArea()
  {
    return isInlayValueArea;
  }
  
  public void setSliderInlayValueArea(boolean isOn)
  {
    isInlayValueArea = isOn;
  }
  
  public void setSliderIconPosition(int val)
  {
    sliderIconPosition = val;
  }
  
  public int getSliderIconPosition()
  {
    return sliderIconPosition;
  }
  
  public void setTextExtraLineSpace(int extraLineSpace)
  {
    this.textExtraLineSpace = extraLineSpace;
  }
  
  public int getTextExtraLineSpace()
  {
    return this.textExtraLineSpace;
  }  
  
  public void setTextHorizontalOffset(int textHorizontalOffset)
  {
    this.textHorizontalOffset = textHorizontalOffset;
  }
  
  public int getTextHorizontalOffset()
  {
    return this.textHorizontalOffset;
  }
}
