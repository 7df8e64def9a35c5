/*
 * Holds no state, so an instance carries meaning only through its class.
 */
package app.categories.input.msg;

public class RequestMouseLocation {

	public RequestMouseLocation()
	{
		
	}

}
