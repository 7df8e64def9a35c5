/*
 * Checks whether any operating-system process is running whose executable path contains a given
 * text, and also offers a lazily created singleton instance.
 */
package app.core.process;

import java.util.Optional;

public class ProcessMonitor {
    
    private static volatile ProcessMonitor instance;

    private ProcessMonitor() {
        
    }

    public static ProcessMonitor get() {
        // The first check avoids locking once the instance exists. The second check, inside the
        // class lock, stops two concurrent first callers from each creating an instance.
        if (instance == null) {
            synchronized(ProcessMonitor.class) {
                if (instance == null) {
                    instance = new ProcessMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Checks whether any running process has a command path containing the given token.
     */
    public static boolean isProcessRunning(String processToken) {
        Optional<ProcessHandle> matchingProcess = ProcessHandle.allProcesses()
        .filter(process -> {
            // A process whose command is not reported becomes "" and never matches. For example,
            // the token "obs" matches the command "/usr/bin/obs", and findFirst stops the scan at
            // the first match.
            String command = process.info().command().orElse("");
            if (!command.isEmpty() && command.contains(processToken)) {
                return true;
            }
            return false;
        }).findFirst();
        return matchingProcess.isPresent();
    }

}
