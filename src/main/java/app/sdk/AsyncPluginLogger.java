/*
 * Reads one output stream of a plugin on its own thread and forwards each line to the core Logger,
 * tagged with the plugin id and a shortened name. The type given at construction decides whether
 * every line is logged as an error or as normal output.
 */
package app.sdk;

import app.core.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AsyncPluginLogger extends Thread {
    InputStream is;
    String type;
    String pluginName;
    String pluginId;

    public AsyncPluginLogger(InputStream is, String type, String pluginName, String pluginId) {
        this.is = is;
        this.type = type;
        this.pluginId = pluginId;
        // pluginName must not be null. A name over 20 characters keeps only its last 20, then is
        // trimmed, so a 25-character name loses its first 5.
        this.pluginName = pluginName.length() > 20 ? pluginName.substring(pluginName.length() - 20).trim() : pluginName;
    }

    @Override
    public void run() {
        try {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                if ("ERROR".equals(type)) {
                    Logger.get().logPluginError(pluginId, pluginName, line);
                } else {
                    Logger.get().logPlugin(pluginId, pluginName, line);
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
