/*
 * Starts a script's command line as a system process without waiting for it, turning any failure
 * to start into EngineException code 1.
 */
package extend;

import engine.EngineException;

/**
 * Runs a command line that a script hands over, as a separate process of the system.
 */
public final class Extension {
    /**
     * Starts the command (words split on white space) and returns without waiting for it;
     * a command that cannot be started is EngineException(1, ...).
     */
    public static Process execute(String command) {
        try {
            // Trimming first keeps a leading space from making an empty first word: " ls  -l"
            // becomes {"ls", "-l"}.
            return Runtime.getRuntime().exec(command.trim().split("\\s+"));
        } catch (Exception e) {
            throw new EngineException(1, "Don't execute " + command);
        }
    }
}
