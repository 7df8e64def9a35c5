/*
 * Finds the path of the background services executable for the current operating system and caches
 * it in a static field. It also holds a static services version that starts at 0.0.0.0.0.
 */
package app.core.services;

import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.update.Version;
import app.utils.OSUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ServicesApi {
    
    private static String servicesPath = "";
    public static Version version = Version.from("0.0.0.0.0");

    public static String getCurrentServicesPath() {
        // The path is resolved only while the cache is blank. On an operating system other than
        // macOS or Linux it stays "", and a Linux search that finds nothing is repeated on the
        // next call.
        if (servicesPath == null || servicesPath.isBlank()) {
            if (OSUtils.isMacOs()) {
                servicesPath = Api.getExecutablesDir() + File.separator + "Touch Portal Services BG.app";
            } else if (OSUtils.isLinuxOs()) {
                servicesPath = resolveLinuxServicesPath();
            }
        }
        return servicesPath;
    }

    private static String resolveLinuxServicesPath() {
        List<String> candidates = Arrays.asList(
                MainJavaFXApp.appInternalPathLinux + File.separator + "tp-services",
                MainJavaFXApp.appInternalPathLinux + File.separator + "usr" + File.separator + "bin" + File.separator + "tp-services",
                MainJavaFXApp.appInternalPathLinux + File.separator + "usr" + File.separator + "share" + File.separator + "applications" + File.separator + "tp-services"
        );

        // Candidates are tried in order and the first one that exists as a regular file wins. A
        // directory with the same name does not count.
        for (String p : candidates) {
            File f = new File(p);
            if (f.isFile()) {
                return f.getAbsolutePath();
            }
        }
        return "";
    }

}
