/*
 * Holds four integer codes for normal and altered button images, each in regular or double size.
 */
package app.core.api.images;

public class ButtonImage {

	public static int TYPE_NORMAL = 1;
	public static int TYPE_ALTERED = 2;
	public static int TYPE_NORMAL_DOUBLE_SIZED = 3;
	public static int TYPE_ALTERED_DOUBLE_SIZED = 4;

}
