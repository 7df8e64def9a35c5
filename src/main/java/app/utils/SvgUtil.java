/*
 * Produces outlines of bands, rounded corner brackets, optionally rounded rectangles, closed
 * polygons and discs, either as SVG path-data strings or as JavaFX path elements appended to a
 * caller's Path. Each string builder has a Path twin that visits the same vertices in the same
 * order, mapping M, L, Q, A and Z to MoveTo, LineTo, QuadCurveTo, ArcTo and ClosePath. Everything
 * is static and stateless, and the Path methods only append, so several shapes can be stacked in
 * one Path.
 */
package app.utils;

import javafx.geometry.Point2D;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.QuadCurveTo;

public class SvgUtil
{
	/**
	 * Corner selectors for getRoundCorner and addRoundedCornerShape; any other value yields an
	 * empty string or adds nothing.
	 */
	public static final int CORNER_TOP_LEFT = 1;
	public static final int CORNER_TOP_RIGHT = 2;
	public static final int CORNER_BOTTOM_RIGHT = 3;
	public static final int CORNER_BOTTOM_LEFT = 4;

	public SvgUtil()
	{
	}

	/**
	 * Closes a four-sided band from the segment (x, y)-(x2, y2) and that same segment shifted by
	 * size times each direction; size 3, (0,0)-(10,0) and directions 0 and 1 give M 0 0 L 10 0 L
	 * 10 3 L 0 3 Z.
	 */
	public static String getLine(int size, int x, int y, int x2, int y2, int horizontalDirection, int verticalDirection)
	{
		int xOffset = horizontalDirection * size;
		int yOffset = verticalDirection * size;

		return " M " + x + " " + y + " L " + x2 + " " + y2 + " L " + (x2 + xOffset)+ " " + (y2 + yOffset) + " L " + (x + xOffset)  + " " + (y + yOffset)  + " Z ";
	}

	/**
	 * Draws an L-shaped bracket with arms of length `length`, thickness `size` and a quadratically
	 * rounded outer corner. Top corners sit at y = 0 and left corners at x = 0, while x and y mark
	 * the right and bottom edges, so top-left uses neither and the other corners use only the
	 * coordinates they need.
	 */
	public static String getRoundCorner(int cornerType, int size, int length, int roundness, int x, int y)
	{
		String css = "";
		switch(cornerType)
		{
			// With size 4, length 10 and roundness 3 this goes from 10 0 left to 3 0, curves via 0
			// 0 to 0 3, runs down to 0 10, across to 4 10, up to 4 3, takes the inner curve via 4
			// 4 to 3 4, runs out to 10 4 and closes.
			case CORNER_TOP_LEFT:
				css = " M "+length+" 0"
				+" L "+roundness+" 0"
				+" Q 0 0 0 "+roundness
				+" L 0 "+length
		    	+" L "+size +" "+length
				+" L "+size +" "+roundness
	    		+" Q "+size +" "+size +" "+roundness+" "+size
	    		+" L "+length+" "+size
				+" Z ";
				break;
			// Top-left mirrored horizontally: each x coordinate c becomes x - c.
			case CORNER_TOP_RIGHT:
				css = " M "+(x-length)+" 0"
						+" L "+(x-roundness)+" 0"
						+" Q "+x+" 0 "+x+" "+roundness
						+" L "+x+" "+length
						+" L "+(x-size) +" "+length
						+" L "+(x-size) +" "+roundness
			    		+" Q "+(x-size) +" "+size +" "+(x-roundness)+" "+size
			    		+" L "+(x-length)+" "+size
						+" Z ";
				break;
			// Mirrored on both axes: each coordinate c becomes x - c or y - c.
			case CORNER_BOTTOM_RIGHT:
				css = " M "+(x-length)+" "+y
						+" L "+(x-roundness)+" "+y
						+" Q "+x+" "+y+" "+x+" "+(y-roundness)
						+" L "+x+" "+(y-length)
						+" L "+(x-size) +" "+(y-length)
						+" L "+(x-size) +" "+(y-roundness)
			    		+" Q "+(x-size) +" "+(y-size) +" "+(x-roundness)+" "+(y-size)
			    		+" L "+(x-length)+" "+(y-size)
						+" Z ";
				break;
			// Mirrored vertically: each y coordinate c becomes y - c.
			case CORNER_BOTTOM_LEFT:
				css = " M "+length+" "+y
						+" L "+roundness+" "+y
						+" Q 0 "+y+" 0 "+(y-roundness)
						+" L 0 "+(y-length)
						+" L "+size +" "+(y-length)
						+" L "+size +" "+(y-roundness)
			    		+" Q "+size +" "+(y-size) +" "+roundness+" "+(y-size)
			    		+" L "+length+" "+(y-size)
						+" Z ";
				break;
		}
		return css;
	}

	/**
	 * Outlines a width by height rectangle with top-left corner (startX, startY). A nonzero
	 * roundness cuts each corner back by that amount along both edges and bridges the gap with a
	 * curve whose control point is the sharp corner.
	 */
	public static String getBlock(int startX, int startY, int width, int height, int roundness)
	{
		String css = "";
		if(roundness == 0)
		{
			css = "M "+startX+" "+startY
					+ " L "+startX+" "+(startY+height)
					 + " L "+(startX+width)+" "+(startY+height)
					 + " L "+(startX+width)+" "+startY
					+ "     Z";
		}
		else
		{
			// Runs clockwise on screen, starting from the left edge; 0, 0, 10, 6, 2 gives M 0 4 L
			// 0 2 Q 0 0 2 0 L 8 0 Q 10 0 10 2 L 10 4 Q 10 6 8 6 L 2 6 Q 0 6 0 4 Z.
			css = "M "+startX+" "+(startY+height-roundness)  // bottom left
					 + " L "+startX+" "+(startY+roundness)
					 + " Q "+startX+" "+startY+" "+(startX+roundness)+" "+startY
					 + " L "+(startX+width-roundness)+" "+startY
					 + " Q "+(startX+width)+" "+startY+" "+(startX+width)+" "+(startY+roundness)
					 + " L "+(startX+width)+" "+(startY+height-roundness)
			    		+" Q "+(startX+width)+" "+(startY+height) +" "+(startX+width-roundness)+" "+(startY+height)
			    		+" L  "+(startX+roundness)+"  "+(startY+height)
			    		+" Q "+startX +" "+(startY+height) +" "+startX+" "+(startY+height-roundness)
						+" Z ";
		}
		return css;
	}

	/**
	 * Null or fewer than three points return an empty string, because two points enclose no area;
	 * coordinates are doubles, so they print in a form like 1.0.
	 */
	public static String getShape(Point2D... points)
	{
		String css = "";
		if(points == null || points.length <=2)
		{
			return css;
		}

		css += "M "+points[0].getX()+" "+points[0].getY()+" ";

		for(int i = 1; i< points.length; i++)
		{
			css += "L "+points[i].getX()+" "+points[i].getY()+" ";
		}
		css += "Z ";

		return css;
	}

	public static String getDisc(int x, int y, int radius)
	{
		String css = "";

		// Radii of 1 are too small to span the diameter, so SVG scales each arc up to a half
		// circle of radius `radius`; equal sweep flags carry the second half back to the start.
		css += "M "+(x-radius)+" "+y + " A 1 1 0 0 0 "+(x+radius)+" "+y + " A 1 1 0 0 0 "+(x-radius)+" "+y+" ";
		return css;
	}

	/**
	 * Each call opens a new subpath, so repeated calls add separate segments rather than a
	 * polyline.
	 */
	public static void addPathLine(Path lines, int startX, int startY, int endX, int endY)
	{
		lines.getElements().add(new MoveTo(startX, startY));
		lines.getElements().add(new LineTo(endX, endY));
	}

	/**
	 * Uses the same three-point minimum as getShape.
	 */
	public static void addClosedShape(Path path, Point2D... points)
	{
		if(points == null || points.length <=2)
		{
			return;
		}

		path.getElements().add(new MoveTo(points[0].getX(), points[0].getY()));

		for(int i = 1; i< points.length; i++)
		{
			path.getElements().add(new LineTo(points[i].getX(), points[i].getY()));
		}
		path.getElements().add(new ClosePath());
	}

	public static void addRoundedCornerShape(Path path, int cornerType, int size, int length, int roundness, int x, int y)
	{
		switch(cornerType)
		{
		case CORNER_TOP_LEFT:
			path.getElements().add(new MoveTo(length, 0));
			path.getElements().add(new LineTo(roundness, 0));
			path.getElements().add(new QuadCurveTo(0, 0, 0, roundness));
			path.getElements().add(new LineTo(0, length));
			path.getElements().add(new LineTo(size, length));
			path.getElements().add(new LineTo(size, roundness));
			path.getElements().add(new QuadCurveTo(size, size, roundness, size));

			path.getElements().add(new LineTo(length, size));
			path.getElements().add(new ClosePath());
			break;
		case CORNER_TOP_RIGHT:
			path.getElements().add(new MoveTo(x-length, 0));
			path.getElements().add(new LineTo(x-roundness, 0));
			path.getElements().add(new QuadCurveTo(x, 0, x, roundness));
			path.getElements().add(new LineTo(x, length));
			path.getElements().add(new LineTo(x-size, length));
			path.getElements().add(new LineTo(x-size, roundness));
			path.getElements().add(new QuadCurveTo(x-size, size, x-roundness, size));
			path.getElements().add(new LineTo(x-length, size));
			path.getElements().add(new ClosePath());
			break;
		case CORNER_BOTTOM_RIGHT:
			path.getElements().add(new MoveTo(x-length, y));
			path.getElements().add(new LineTo(x-roundness, y));
			path.getElements().add(new QuadCurveTo(x, y, x, y-roundness));
			path.getElements().add(new LineTo(x, y-length));
			path.getElements().add(new LineTo(x-size, y-length));
			path.getElements().add(new LineTo(x-size, y-roundness));
			path.getElements().add(new QuadCurveTo(x-size, y-size, x-roundness, y-size));
			path.getElements().add(new LineTo(x-length, y-size));
			path.getElements().add(new ClosePath());
			break;
		case CORNER_BOTTOM_LEFT:
			path.getElements().add(new MoveTo(length, y));
			path.getElements().add(new LineTo(roundness, y));
			path.getElements().add(new QuadCurveTo(0, y, 0, y-roundness));
			path.getElements().add(new LineTo(0, y-length));
			path.getElements().add(new LineTo(size, y-length));
			path.getElements().add(new LineTo(size, y-roundness));
			path.getElements().add(new QuadCurveTo(size, y-size, roundness, y-size));
			path.getElements().add(new LineTo(length, y-size));
			path.getElements().add(new ClosePath());
			break;
		}
	}

	public static void addPathBlock(Path path, int startX, int startY, int width, int height, int roundness)
	{
		if(roundness == 0)
		{
			path.getElements().add(new MoveTo(startX, startY));
			path.getElements().add(new LineTo(startX, startY+height));
			path.getElements().add(new LineTo(startX+width, startY+height));
			path.getElements().add(new LineTo(startX+width, startY));
			path.getElements().add(new ClosePath());
		}
		else
		{
			path.getElements().add(new MoveTo(startX, startY+height-roundness));
			path.getElements().add(new LineTo(startX, startY+roundness));
			path.getElements().add(new QuadCurveTo(startX, startY, startX+roundness, startY));
			path.getElements().add(new LineTo(startX+width-roundness, startY));
			path.getElements().add(new QuadCurveTo(startX+width, startY, startX+width, startY+roundness));
			path.getElements().add(new LineTo(startX+width, startY+height-roundness));
			path.getElements().add(new QuadCurveTo(startX+width, startY+height, startX+width-roundness, startY+height));
			path.getElements().add(new LineTo(startX+roundness, startY+height));
			path.getElements().add(new QuadCurveTo(startX, startY+height, startX, startY+height-roundness));
			path.getElements().add(new ClosePath());
		}
	}

	/**
	 * Two segments 0.01 long, one at the origin and one at (buttonWidth, buttonHeight), make the
	 * path's bounds span that whole box even when the real shape sits inside it.
	 */
	public static void addHackDots(Path path, int buttonWidth, int buttonHeight)
	{
		path.getElements().add(new MoveTo(0,0));
        path.getElements().add(new LineTo(0.01,0.01));

        path.getElements().add(new MoveTo(buttonWidth-0.01,buttonHeight-0.01));
        path.getElements().add(new LineTo(buttonWidth,buttonHeight));
	}

	public static void addDisc(Path path, int x, int y, int radius)
	{
		path.getElements().add(new MoveTo(x-radius,y));
        // Uses the same half-circle scaling as getDisc; ClosePath then ends the subpath.
        path.getElements().add(new ArcTo(1,1,0,x+radius,y,false, false));
        path.getElements().add(new ArcTo(1,1,0,x-radius,y,false, false));
        path.getElements().add(new ClosePath());
	}
}
