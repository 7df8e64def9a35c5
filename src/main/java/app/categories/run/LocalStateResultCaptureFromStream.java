/*
 * Background thread that drains a process output stream line by line and reports the accumulated
 * text to a listener. Lines are joined with no separator. The listener gets the growing string
 * after each line and once more at end of stream, and read failures are logged rather than thrown.
 */
package app.categories.run;

import app.core.logging.Logger;
import app.core.objects.LocalStates;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LocalStateResultCaptureFromStream extends Thread {
    InputStream is;
    LocalStates localStates;

    onCaptureResultListener listener;

    public LocalStateResultCaptureFromStream(InputStream is, LocalStates s) {
        this.is = is;
        localStates = s;
    }

    public LocalStateResultCaptureFromStream(InputStream is, onCaptureResultListener listener) {
        this.is = is;
        this.listener = listener;
    }

    public void run() {
        try {
            String result = "";
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                result += line;
                if (listener != null) {
                    listener.onResult(result);
                }
            }
            // The final call repeats the last value, so an empty stream still produces one call
            // with an empty string.
            if (listener != null) {
                listener.onResult(result);
            }
        } catch (IOException ioe) {
            Logger.get().logError("Script", "Failed reading the data from the script process: " + ioe.getMessage());
        }
    }

    public interface onCaptureResultListener {
        void onResult(String result);
    }
}
