/*
 * Platform hands its RestartGame, ExitGame and InitializeConfig actions on through this.
 */
package platform;

/** Takes an action (its name first, then its values) to run on the game's frame thread. */
public interface Actionable {
    void putAction(Object[] action);
}
