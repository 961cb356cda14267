/*
 * Tracks one script's playback of an animation file: which part plays, the shown frame and a
 * running cursor, plus the draw settings and a palette of PartMapping overrides. step reads the
 * part's length and looping flag from the Animation that getAnimation fetches, then derives frame
 * and state from cursor. setAction and setFrame restart that count. bindFrame keeps at most one
 * mapping per name and index, newest first.
 */
package extend;

import common.ObjectList;
import engine.Animation;

/**
 * A script's running copy of an animation file: the part it plays (action), the frame it shows,
 * the track group (layer, -1 for all) and flip code it draws with, and its bindings. palette is
 * the PartMapping list every Animation draw of this instance takes.
 */
public class AnimationInstance {
    /**
     * Only the file name is stored, and the Animation is fetched again through Animation.load
     * whenever it is needed.
     */
    private final String file;
    public int action;
    public int frame;
    public int layer;
    public int flip;
    /**
     * Frames stepped since the action or frame was set. frame is this position wrapped (looping
     * parts) or clamped to the part's frames.
     */
    public int cursor;
    /**
     * 1 once a step reached the last frame of a clamped part or wrapped a looping one, else 0.
     */
    public int state;
    public ObjectList palette = new ObjectList();

    public AnimationInstance(String file, int layer, int flip) {
        this.file = file;
        this.layer = layer;
        this.flip = flip;
    }

    /**
     * Loads through the cache on every call, which keeps the animation from expiring while used.
     */
    public Animation getAnimation() {
        return Animation.load(file);
    }

    public void setAction(int action) {
        this.action = action;
        setFrame(0);
    }

    public void setFrame(int frame) {
        this.frame = frame;
        // cursor starts at the frame itself, so stepping continues from there.
        this.cursor = frame;
        this.state = 0;
    }

    /**
     * Moves count frames on. A looping part of more than one frame wraps (8 frames: 6 + 3 shows
     * 1); any other part stops on its last frame, as Animation.drawPart treats a track's frames.
     */
    public void step(int count) {
        Animation anim = getAnimation();
        int length = anim.getPartLength(action);
        // lap is the number of full passes the cursor had made before this step. Math.max keeps a
        // part of length 0 from dividing by zero.
        int lap = Math.floorDiv(cursor, Math.max(length, 1));
        cursor += count;
        if (anim.isLooping(action) && length > 1) {
            frame = Math.floorMod(cursor, length);
            // State is 1 only for the step that crosses into a new lap, and the next step inside
            // that lap sets it back to 0. floorMod and floorDiv keep a negative cursor inside
            // 0..length-1.
            state = Math.floorDiv(cursor, length) != lap ? 1 : 0;
        } else {
            // With length 5 a cursor of 7 shows frame 4, and state is 1 on every later step. With
            // length 0, frame stays 0.
            frame = Math.max(0, Math.min(cursor, length - 1));
            state = cursor >= length - 1 ? 1 : 0;
        }
    }

    /**
     * True while a clamped part shows its last frame.
     */
    public boolean isFinished() {
        Animation anim = getAnimation();
        return !anim.isLooping(action) && frame >= anim.getPartLength(action) - 1;
    }

    /**
     * This instance while it plays, null once the last step ended its part (state 1).
     */
    public Object getState() {
        return state == 1 ? null : this;
    }

    /**
     * Drops every binding.
     */
    public void reset() {
        palette.clear();
    }

    /**
     * Draws the animation or image name as target, at every index.
     */
    public void bind(String name, String target) {
        bindFrame(name, -1, target, -1);
    }

    /**
     * Draws index of name as targetIndex of target. A new binding replaces the one for the same
     * name and index and goes first, because the first match in the list wins.
     */
    public void bindFrame(String name, int index, String target, int targetIndex) {
        for (int i = 0; i < palette.size(); i++) {
            PartMapping mapping = (PartMapping) palette.get(i);
            // Both index and name must match, so one name can hold separate bindings for different
            // indices.
            if (mapping.index == index && mapping.name.equals(name)) {
                palette.removeAt(i);
                break;
            }
        }
        palette.insert(0, new PartMapping(name, index, target, targetIndex));
    }
}
