/*
 * Works out host facts for Linux builds: the machine's first non-loopback IPv4 address, and where
 * the running application sits on disk when packaged as an AppImage or run from a development
 * tree. Each path method tries a fixed chain of sources in order and returns the first one that
 * gives a path. Both end in the working directory or ".", so neither returns null. The mount-path
 * method returns a directory, while the disc-path method returns the image or code file itself
 * where it can. All methods are static and share no state.
 */
package app.os.linux;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;

public class LinuxTools {

	// Method to return the first network IP from OS
    public static InetAddress getFirstOwnIpAddress() {
        // Get all network interfaces
        try {
        	// Interfaces are visited in the order the JDK enumerates them, so which address counts
        	// as first depends on that order and not on any ranking of interfaces.
        	Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

        	while (interfaces.hasMoreElements()) {
        	    NetworkInterface networkInterface = interfaces.nextElement();
        	    
        	    // Get all IP addresses for this network interface
        	    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
        	    while (addresses.hasMoreElements()) {
        	        InetAddress address = addresses.nextElement();
        	        
        	        // Ignore loopback addresses
        	        if (!address.isLoopbackAddress()) {
        	            if (address instanceof Inet4Address) {
        	                return address;
        	            } else if (address instanceof Inet6Address) {
        	            }
        	        }
        	    }
        	}
		} catch (SocketException e) {
			e.printStackTrace();
		}
        // Reached when no interface has a non-loopback IPv4 address or when enumeration threw, so
        // callers must handle null in both cases.
        return null;
    }
	
    // utils for appimage compatibility
    public static String getAppImageMountPath() {
        // prefer the APPDIR environment variable when it is set
        String env = System.getenv("APPDIR");
        // A blank APPDIR counts as unset, so the lookup moves on to the class location.
        if (env != null && !env.isBlank()) {
            Path path = Paths.get(env);
            try {
                // toRealPath resolves symlinks but throws if the path does not exist; the catch
                // then returns the absolute, normalized APPDIR anyway, and no other strategy is
                // tried.
                return path.toRealPath().toString();
            } catch (Exception ignore) {
                return path.toAbsolutePath().normalize().toString();
            }
        }

        // otherwise we will get the location from where the class was loaded
        try {
            // Any failure here, such as a missing code source or a location URI that is not a file
            // path, jumps to the catch below and on to the /proc strategy.
            URI uri = LinuxTools.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path cur = Paths.get(uri);
            // When the class was loaded from a jar, the search starts in the jar's directory; a
            // classes directory is used as it is.
            if (Files.isRegularFile(cur)) {
                cur = cur.getParent();
            }

            // if this is Eclipse directory run we should prioritize static (hardcoded) path
            if (cur.toString().equalsIgnoreCase("/home/developer/Documents/ProjectSource/project_win/App/bin")) {
            	// return because this is a static path
            	return "/home/developer/Documents/ProjectSource/project_win/App/installation/linux/appimage/required_files";
            }
            if (cur != null) cur = cur.toAbsolutePath().normalize();

            // walk upwards looking for common AppImage markers: AppRun or usr dir
            Path probe = cur;
            int depth = 0;
            // Checks the start directory and up to seven ancestors (depth 0 to 7). Example: for
            // classes in /opt/x/usr/lib/app.jar the probe starts at /opt/x/usr/lib; if neither it
            // nor /opt/x/usr holds AppRun or a usr directory, /opt/x is found by its usr directory
            // and returned.
            while (probe != null && depth < 8) {
                boolean hasAppRun = Files.isRegularFile(probe.resolve("AppRun"));
                boolean hasUsr = Files.isDirectory(probe.resolve("usr"));
                if (hasAppRun || hasUsr) {
                    try { return probe.toRealPath().toString(); } catch (Exception ignore) { return probe.toString(); }
                }
                probe = probe.getParent();
                depth++;
            }

            // if AppImage markers not found, maybe we are in Eclipse: look for .project or .classpath or .settings
            probe = cur;
            // Runs only after the AppImage walk found nothing in the same eight levels, so an
            // AppImage marker always wins over the .project, .classpath or .settings markers.
            for (int i = 0; probe != null && i < 8; i++, probe = probe.getParent()) {
                boolean isEclipse = Files.isRegularFile(probe.resolve(".project"))
                                    || Files.isRegularFile(probe.resolve(".classpath"))
                                    || Files.isDirectory(probe.resolve(".settings"));
                if (isEclipse) {
                    try { return probe.toRealPath().toString(); } catch (Exception ignore) { return probe.toString(); }
                }
            }
        } catch (Exception ignoreClassLoc) {
            // ignore and continue to next strategy
        }

        // fallback: probe the real location of the running process using /proc/self/exe
        try {
            // Reached when the class-location step threw or neither walk found a marker.
            Path exe = Paths.get("/proc/self/exe").toRealPath();
            Path cur = exe.getParent();
            if (cur != null) cur = cur.toAbsolutePath().normalize();

            // look a few levels up for AppImage markers (AppRun or usr)
            int depth = 0;
            // This walk covers only six levels (depth 0 to 5), starting at the directory that
            // holds the executable path.
            while (cur != null && depth < 6) {
                boolean hasAppRun = Files.isRegularFile(cur.resolve("AppRun"));
                boolean hasUsr = Files.isDirectory(cur.resolve("usr"));
                if (hasAppRun || hasUsr) {
                    try { return cur.toRealPath().toString(); } catch (Exception ignore) { return cur.toString(); }
                }
                cur = cur.getParent();
                depth++;
            }

            // fallback - if we have an executable directory, return it
            if (exe.getParent() != null) {
                return exe.getParent().toString();
            }
        } catch (Exception ignore) {
            // ignore and continue to next strategy
        }

        // final fallback - user.dir
        String userDir = System.getProperty("user.dir");
        // A blank user.dir counts as missing and is replaced by the current-directory marker.
        return (userDir != null && !userDir.isBlank()) ? userDir : ".";
    }
    /**
     * Returns the path of the packaged file itself rather than a mount directory. It tries the
     * APPIMAGE variable first, then the class's code source (a jar file or a classes directory,
     * both resolved the same way), then /proc/self/exe, and finally user.dir or ".".
     */
    public static String getAppImageDiscPath() {
        // 1) If running inside an AppImage, APPIMAGE points to the .AppImage file
        String env = System.getenv("APPIMAGE");
        if (env != null && !env.isBlank()) {
            Path path = Paths.get(env);
            try {
                // If APPIMAGE names a missing path, the unresolved absolute form is still returned
                // and no later strategy runs.
                return path.toRealPath().toString();
            } catch (Exception ignore) {
                return path.toAbsolutePath().normalize().toString();
            }
        }

        // 2) Try to determine the location from where this class was loaded.
        try {
            URI uri = LinuxTools.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path loc = Paths.get(uri);
            if (Files.isRegularFile(loc)) {
                // likely the JAR or AppImage binary; return the file itself
                try { return loc.toRealPath().toString(); } catch (Exception ignore) { return loc.toAbsolutePath().normalize().toString(); }
            } else {
                // not a file (e.g. a classes dir) - return its location
                try { return loc.toRealPath().toString(); } catch (Exception ignore) { return loc.toAbsolutePath().normalize().toString(); }
            }
        } catch (Exception ignore) {
            // fall through to other strategies
        }

        // 3) As a last resort probe the running process file from /proc/self/exe
        try {
            Path exe = Paths.get("/proc/self/exe").toRealPath();
            return exe.toString();
        } catch (Exception ignore) {
            // Only a failure to read /proc/self/exe leads here; a failure in the code-source step
            // falls through to the /proc step instead.
            String userDir = System.getProperty("user.dir");
            return (userDir != null && !userDir.isBlank()) ? userDir : ".";
        }
    }
	
	
}
