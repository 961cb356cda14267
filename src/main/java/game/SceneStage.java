/*
 * Builds a script-bridge scene that starts whatever script name is currently stored under
 * "sceneScript".
 */
package game;

import engine.ColorTable;
import engine.GameManager;

public class SceneStage extends SceneScriptBridge {
	public SceneStage(GameManager gm) {
		super(gm);
		String previousScene = ColorTable.getString("sceneScript");
		int maxCode = 256;
		startScript(previousScene,32,64,maxCode);
	}
}
