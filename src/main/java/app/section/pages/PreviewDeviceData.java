/*
 * Computes pixel sizes for drawing a preview device: an outer area holds a device shape, inset by
 * an offset, and a border and ridge surround an inner field. The constructor derives every value
 * from the area size. updateAspectRatioByDeviceResolution later fits the field to the connected
 * device's aspect ratio, centres it with a corrected offset, and recomputes the outer shape and
 * margin from the new field. The setters only store a value; none of them recomputes the derived
 * fields.
 */
package app.section.pages;

import app.utils.SystemInfo;

public class PreviewDeviceData {
	
	private int areaWidth = 1;
	private int areaHeight = 1;
	private int offset = 0;
	private int deviceBorder = 10;
	private int deviceRidge = 2;
	private int deviceWidth = 1;
	private int deviceHeight = 1;
	private int fieldWidth = 1;
	private int fieldHeight = 1;
	/**
	 * Grid margin in pixels: the fieldMargin argument taken as a percentage of the field's shorter
	 * side, then truncated.
	 */
	private int fieldMarginCalculated = 0;
	private int deviceCorrectedOffsetY = 0;
	private int deviceCorrectedOffsetX = 0;
	private int deviceRadius = 10;
	/**
	 * One percent of the shorter field side, kept as a double so the margin is scaled before it is
	 * truncated.
	 */
	private double onePercent = 1;
	/**
	 * This field and the next are only stored and returned; nothing in this class reads them.
	 */
	private int groupedVerticalOffset = 0;
	private int groupedHorizontalOffset = 0;
	
	public PreviewDeviceData(final double width, final double height, final int fieldMargin) {
		super();

		this.areaWidth  = (int) width;
		this.areaHeight = (int) height;
		
		this.deviceRidge = 2;
		// Border is 3% and offset 2% of the area width. E.g. area 1000x600 gives border 30, offset
		// 20, device 960x560, field 960-60-4=896 by 496, radius 28 and onePercent 4.96, so
		// fieldMargin 2 yields a margin of 9.
		this.deviceBorder = (int) (width * 0.03);
		this.offset  = (int) (width * 0.02);
		this.deviceWidth  = this.areaWidth  - this.offset * 2;
		this.deviceHeight = this.areaHeight - this.offset * 2;
		this.fieldWidth  = this.deviceWidth  - this.deviceBorder * 2 - this.deviceRidge * 2;
		this.fieldHeight = this.deviceHeight - this.deviceBorder * 2 - this.deviceRidge * 2;
		
		this.deviceRadius = (int) (this.deviceWidth * 0.03);
		this.onePercent = 0.01 * Math.min(this.fieldHeight, this.fieldWidth);

		// Calculate the 3rd grid margin between fields:
		this.fieldMarginCalculated = (int) (fieldMargin * this.onePercent);
	}
	
	
	public double getAreaWidth() {
		return areaWidth;
	}
	
	
	public void setAreaWidth(int areaWidth) {
		this.areaWidth = areaWidth;
	}
	
	
	public int getAreaHeight() {
		return areaHeight;
	}
	
	
	public void setAreaHeight(int areaHeight) {
		this.areaHeight = areaHeight;
	}
	
	
	public int getOffset() {
		return offset;
	}
	
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	
	public int getDeviceBorder() {
		return deviceBorder;
	}
	
	
	public void setDeviceBorder(int deviceBorder) {
		this.deviceBorder = deviceBorder;
	}
	
	
	public int getDeviceRidge() {
		return deviceRidge;
	}
	
	
	public void setDeviceRidge(int deviceRidge) {
		this.deviceRidge = deviceRidge;
	}
	
	
	public int getDeviceWidth() {
		return deviceWidth;
	}
	
	
	public void setDeviceWidth(int deviceWidth) {
		this.deviceWidth = deviceWidth;
	}
	
	
	public int getDeviceHeight() {
		return deviceHeight;
	}
	
	
	public void setDeviceHeight(int deviceHeight) {
		this.deviceHeight = deviceHeight;
	}
	
	
	public int getFieldWidth() {
		return fieldWidth;
	}
	
	
	public void setFieldWidth(int fieldWidth) {
		this.fieldWidth = fieldWidth;
	}
	
	
	public int getFieldHeight() {
		return fieldHeight;
	}
	
	
	public void setFieldHeight(int fieldHeight) {
		this.fieldHeight = fieldHeight;
	}
	
	
	/**
	 * Returns the vertical centring offset that updateAspectRatioByDeviceResolution sets; it stays
	 * 0 until that method runs.
	 */
	public int getOffsetVertical() {
		return deviceCorrectedOffsetY;
	}
	
	
	public void setDeviceCorrectedOffsetY(int deviceCorrectedOffsetY) {
		this.deviceCorrectedOffsetY = deviceCorrectedOffsetY;
	}
	
	
	public int getOffsetHorizontal() {
		return deviceCorrectedOffsetX;
	}
	
	
	public void setDeviceCorrectedOffsetX(int deviceCorrectedOffsetX) {
		this.deviceCorrectedOffsetX = deviceCorrectedOffsetX;
	}
	
	
	public int getDeviceRadius() {
		return deviceRadius;
	}
	
	
	public void setDeviceRadius(int deviceRadius) {
		this.deviceRadius = deviceRadius;
	}

	
	public double getOnePercent() {
		return onePercent;
	}

	
	public void setOnePercent(double onePercent) {
		this.onePercent = onePercent;
	}

	
	public double getFieldMarginCalculated() {
		return fieldMarginCalculated;
	}

	
	public void setFieldMarginCalculated(int fieldMarginCalculated) {
		this.fieldMarginCalculated = fieldMarginCalculated;
	}


	/**
	 * First scales the device to the full field width; if the resulting height overflows, it
	 * scales to the full height instead and centres horizontally. Only negative sizes are
	 * rejected, and then nothing changes. Each call starts from the field size that a previous
	 * call already replaced.
	 */
	public void updateAspectRatioByDeviceResolution(final int deviceButtonFieldWidth, final int deviceButtonFieldHeight, final int fieldMargin) {
		if (deviceButtonFieldWidth < 0 || deviceButtonFieldHeight < 0)
			return;

		// Records the device size in the shared SystemInfo before any layout is computed.
		SystemInfo.getInstance().setConnectedDeviceWidth(deviceButtonFieldWidth);
		SystemInfo.getInstance().setConnectedDeviceHeight(deviceButtonFieldHeight);

		double calcx = this.fieldWidth;
		double factor = (double) this.fieldWidth / deviceButtonFieldWidth;
		double calcy = factor * deviceButtonFieldHeight;
		// E.g. field 896x496 and device 8x4: factor 112, height 448 fits, so offsetY is
		// (496-448)/2=24 and offsetX is 0.
		deviceCorrectedOffsetY = (int) ((this.fieldHeight - calcy) / 2);
		deviceCorrectedOffsetX = 0;
		
		// E.g. field 896x496 and device 4x3: height 672 overflows, so factor becomes 496/3, width
		// truncates to 661, offsetX is 117 and offsetY is 0.
		if (calcy > this.fieldHeight) {
			calcy = this.fieldHeight;
			factor = (double) this.fieldHeight / deviceButtonFieldHeight;
			calcx = (int) (factor * deviceButtonFieldWidth);
			double leftOverSpaceHorizontal = this.fieldWidth - calcx;
			deviceCorrectedOffsetX = (int) (leftOverSpaceHorizontal / 2);
			deviceCorrectedOffsetY = 0;
		}
		
		this.fieldWidth = (int) calcx;
		this.fieldHeight = (int) calcy;
		
		// Update the complete shape dimensions and the 1%-value (used for the
		// 3rd grid margin between fields) to match the corrected field size.
		this.deviceWidth = this.fieldWidth + this.deviceBorder * 2 + this.deviceRidge * 2;
		this.deviceHeight = this.fieldHeight + this.deviceBorder * 2 + this.deviceRidge * 2;
		
		this.onePercent = 0.01 * Math.min(this.fieldHeight, this.fieldWidth);
		this.fieldMarginCalculated = (int) (fieldMargin * this.onePercent);
	}


	public int getVerticalOffsetGrouped() {
		return this.groupedVerticalOffset;
	}


	public void setVerticalOffsetGrouped(int val) {
		this.groupedVerticalOffset = val;
	}


	public void setHorizontalOffsetGrouped(final int groupOffsetX) {
		this.groupedHorizontalOffset = groupOffsetX;
	}


	public int getHorizontalOffsetGrouped() {
		return this.groupedHorizontalOffset;
	}


}
