/*
 * Callback contract reporting whether some processing finished successfully or failed.
 */
package app.utils;

public interface ProcessingListener {

	void onFinished();
	void onFailed();
	
}
