/*
 * Integer layer-type constants: the default type is 0 and text is 1.
 */
package app.integrations.photoshop;

public class PhotoshopLayer {

	public static final int TYPE_DEFAULT = 0;	
	public static final int TYPE_TEXT = 1;	

}
