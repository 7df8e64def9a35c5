/*
 * Mutable x/y cell position for grid arithmetic. It converts to and from the "(x, y)" text form
 * and to a row-major index, clamps into bounds, offsets by another location and steps through
 * cells row by row; the pair (-1, -1) marks an unset position.
 */
package app.core.objects;

public class GridLocation {

	public int x = 0;
	public int y = 0;

	public GridLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public boolean isSame(GridLocation other) {
		if (x == other.x && y == other.y) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}

	public void copyFrom(GridLocation copy) {
		this.x = copy.x;
		this.y = copy.y;
	}

	/**
	 * Row-major index: (2, 3) with 5 columns gives 3 * 5 + 2 = 17.
	 */
	public int toIndex(int columns) {
		return y * columns + x;
	}

	public boolean isNotSet() {
		if (x == -1 && y == -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * !IMPORTANT!
	 * This function will return a NEW GridLocation object.
	 * So, if you want to use the new object for something:
	 * 
	 * GridLocation targetLocation = GridLocation.fromString(String toConvert);
	 */
	public static GridLocation fromString(String val) {
		// Reverses toString: "(3, 4)" becomes "3, 4", then "3" and " 4"; only y is trimmed, so a
		// space before x makes parseInt throw NumberFormatException.
		String raw = val.replace("(", "").replace(")", "");
		String[] parts = raw.split(",");
		int x = Integer.parseInt(parts[0]);
		int y = Integer.parseInt(parts[1].trim());
		return new GridLocation(x, y);
	}

	/**
	 * One shared instance, so copyFrom, add or the crop methods on it change it for every user;
	 * isNotSet compares values, not identity.
	 */
	public static final GridLocation EMPTY = new GridLocation(-1, -1);

	public GridLocation copy() {
		return new GridLocation(x, y);
	}

	public void cropX(int lowest, int highest, int span) {
		if (x < lowest) {
			x = lowest;
		}
		// Keeps a span-wide item inside lowest..highest: lowest 0, highest 7, span 3 caps x at 5;
		// the upper check runs last, so it wins when span exceeds the range.
		if (x > highest - (span - 1)) {
			x = highest - (span - 1);
		}
	}

	public void cropY(int lowest, int highest, int span) {
		if (y < lowest) {
			y = lowest;
		}
		if (y > highest - (span - 1)) {
			y = highest - (span - 1);
		}
	}

	public void add(GridLocation dragCorrection) {
		x += dragCorrection.x;
		y += dragCorrection.y;
	}

	/**
	 * Simple mover function to move the gridlocation count up and down at the
	 * breaks of the
	 * bounds.
	 * 
	 * @param maxWidth  The max size on the x axis
	 * @param maxHeight The max size on the y axis
	 * @return false if the last row was passed, true otherwise
	 */
	public boolean moveOneCell(int maxWidth, int maxHeight) {
		// Width 3, height 2: (2, 0) moves to (0, 1) and returns true; from (2, 1) x wraps to 0, y
		// is put back to 1 and false is returned.
		if (x + 1 < maxWidth) {
			x++;
		} else {
			x = 0;
			y++;
			if (y >= maxHeight) {
				// the end of the grid is reached
				y = maxHeight - 1;
				return false;
			}
		}
		return true;
	}
}
