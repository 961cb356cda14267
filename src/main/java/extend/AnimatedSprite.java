/*
 * A touch button drawn from an animation. Each update reads the pointer and moves the state among
 * 0 (idle), 1 (pressed), 2 (dragged), 3 (released) and 4 (hidden). Each state slot maps through
 * frameSequence to an animation action and an optional sound. The static current field lets one
 * sprite own the pointer at a time, and clearCurrent releases it between touches. Hit tests map
 * the touch through the transform saved by draw into the space of frameBounds.
 */
package extend;

import adapter.AdaEGL11;

import common.EventSink;

import engine.Animation;
import engine.CommandQueue;
import engine.LayerDrawer;
import engine.ScriptContext;
import engine.SoundManager;
import engine.PointerInput;

public class AnimatedSprite {

    /**
     * A scratch buffer shared by all instances while a constructor reads animation events; it is
     * cleared before each read.
     */
    private static EventSink sharedBounds = new EventSink();
    /**
     * The sprite that owns the current touch. pending stays true until the next clearCurrent after
     * the owner returns to state 0.
     */
    private static AnimatedSprite current;
    private static boolean pending;
    public AnimationInstance view;
    private String[] frameSounds;
    private int[] frameSequence;
    private boolean hidden;
    private int state;
    private int frameIndex; // 当前帧
    /**
     * Left, top, width and height of the touch box, with left and top already including the
     * anchor.
     */
    private int[] frameBounds = new int[4];
    private Transform collider = new Transform();
    private int screenX;
    private int screenY;
    private int anchorX;
    private int anchorY;
    private boolean stepped;
    private boolean touchInside;
    private static Point touchPoint = new Point();
    private static Point mappedPoint = new Point();

    /**
     * Releases ownership once the pointer reports action 0. It skips the call right after an owner
     * returned to 0, because pending is reset only here.
     */
    public static void clearCurrent() {
        if (PointerInput.getAction() == 0 && !pending) {
            current = null;
        }
        pending = false;
    }

    public static boolean anyCurrent() {
        return current != null || pending;
    }

    private void setState(int value) {
        // While another sprite holds the touch, every state change here is ignored.
        if (current != this && current != null) {
            return;
        }

        // Returning to 0 gives up ownership and sets pending; any other state claims ownership.
        if (value == 0) {
            if (current == this) {
                current = null;
                pending = true;
            }
        } else {
            current = this;
        }

        // 从状态3回到0时不切换帧
        boolean keepFrame = this.state == 3 && value == 0;
        this.state = value;
        // State 2 shows slot 1 while the touch stays inside the widened bounds and slot
        // 0 otherwise.
        if (value == 2) {
            value = this.touchInside ? 1 : 0;
        }
        if (!keepFrame) {
            setFrame(value);
        }
    }

    private void setFrame(int frame) {
        // Repeated actions are skipped, so a slot's sound plays only when the shown action
        // changes, and never in state 2.
        int idx = this.frameSequence[frame];
        if (this.frameIndex == idx) {
            return;
        }
        this.frameIndex = idx;

        if (this.frameSounds != null) {
            String file = this.frameSounds[frame];
            if (file != null && this.state != 2) {
                SoundManager.play(file, false);
            }
        }

        if (this.view == null) {
            return;
        }

        this.view.setAction(this.frameSequence[frame]);
    }

    // 将编号补零并生成音效文件名
    private String soundFileName(int id) {
        String padding = "";
        int check = Math.max(id, 1);
        // Pads to four digits: 0 gives "0000.wav", 7 gives "0007.wav" and 42 gives "0042.wav"; ids
        // of 1000 or more get no padding.
        while (check < 1000) {
            check *= 10;
            padding += "0";
        }
        return padding + id + ".wav";
    }

    /**
     * Builds a touch area with no animation; the box comes from the LayerDrawer offsets for the
     * layer instead of from animation events.
     */
    public AnimatedSprite(int width, int height, int layer, int flip) {
        this((String) null, 4, 0, 0, flip);
        frameBounds[0] = LayerDrawer.offsetX(layer, width);
        frameBounds[1] = LayerDrawer.offsetY(layer, height);
        frameBounds[2] = width;
        frameBounds[3] = height;
        // The other constructor flipped the box while it was still empty, so it is mirrored here.
        if (flip == 2 || flip == 4) frameBounds[0] = -frameBounds[0] - width;
        if (flip == 2 || flip == 6) frameBounds[1] = -frameBounds[1] - height;
        setPosition(0, 0);
    }

    public AnimatedSprite(String file, int frameCount, int flip) {
        this(file, frameCount, 0, 0, flip);
    }

    public AnimatedSprite(String file, int frameCount, int x, int y, int flip) {
        if (file != null) {
            // The events of action 0 supply the box: entries 1 to 4 are read as left, top, width
            // and height.
            this.view = new AnimationInstance(file, -1, flip);
            this.view.setAction(0);
            sharedBounds.clear();
            Animation anim = this.view.getAnimation();
            anim.collectEvents(sharedBounds, 0, 0);
            for (int i = 1; i < 5; ++i) {
                this.frameBounds[i - 1] = sharedBounds.get(i);
            }

            // For each frame, the first filtered event value is the sound id, turned into a
            // zero-padded wav name; frames with no events get no sound.
            this.frameSounds = new String[5];
            for (int idx = 0; idx < frameCount; ++idx) {
                sharedBounds.clear();
                anim.collectFilteredEvents(sharedBounds, idx, 0, false);
                if (sharedBounds.size() < 1) {
                    continue;
                }
                int frameId = sharedBounds.get(0);
                this.frameSounds[idx] = this.soundFileName(frameId);
            }
        }

        // Example: frameCount 2 gives {0,1,0,0,2}, so a pressed button shows action 1, a released
        // one action 0 and a hidden one action 2.
        switch (frameCount) {
            case 4:
            case 3:
                this.frameSequence = new int[]{0, 1, 0, 2, 3};
                break;

            case 2:
                this.frameSequence = new int[]{0, 1, 0, 0, 2};
                break;

            case 1:
                this.frameSequence = new int[]{0, 0, 0, 0, 1};
                break;
        }

        // Mirrors the box about the anchor: flip 4 mirrors it horizontally, 6 vertically and 2
        // both ways. Example: left 10 and width 20 under flip 4 become left -30.
        int l = this.frameBounds[0], t = this.frameBounds[1];
        switch (flip) {
            case 0:
                break;

            case 6:
                this.frameBounds[1] = -t - this.frameBounds[3];
                break;

            case 2:
                this.frameBounds[0] = -l - this.frameBounds[2];
                this.frameBounds[1] = -t - this.frameBounds[3];
                break;

            case 4:
                this.frameBounds[0] = -l - this.frameBounds[2];
                break;
        }

        this.setPosition(x, y);
    }

    public int update(ScriptContext context) {
        // When idle, with no view or a stopped animation, the idle action is applied again.
        if (this.view == null || this.view.isFinished() || this.view.state == 1) {
            if (this.state == 0) {
                this.setFrame(0);
            }
        }
        if (this.hidden) {
            return 0;
        }

        int action = 0;
        // A busy context or state 3 reads as action 0, so a release lasts one update: the next
        // update moves state 3 to 0 without changing the frame.
        if (context.isIdle() && this.state != 3) {
            action = PointerInput.getAction();
        }

        if (action == 0) {
            if (this.state == 1 || this.state == 2 && this.touchInside) {
                this.setState(3);
            } else {
                this.setState(0);
            }
            this.stepped = false;
        }
        if (action == 1) {
            // Only the first action-1 update of a touch can press the button, because stepped
            // stays true until action 0. A touch that began outside the box cannot press it later.
            if (this.state == 0 && !this.stepped && this.hitTest(false)) {
                this.setState(1);
            }
            this.stepped = true;
        }
        if (action == 2 && (this.state == 1 || this.state == 2)) {
            // A drag retests against the widened box, so a small slip past the edge still counts
            // as inside.
            this.touchInside = this.hitTest(true);
            this.setState(2);
        }

        return state;
    }

    /**
     * The touch point is mapped through the transform captured at the last draw. The edges are
     * exclusive, and widened moves every side out by 32.
     */
    private boolean hitTest(boolean widened) {
        touchPoint.set(PointerInput.getX(), PointerInput.getY());
        collider.apply(touchPoint, mappedPoint);
        this.screenX = (int) mappedPoint.x;
        this.screenY = (int) mappedPoint.y;

        int w, h;
        if (widened) {
            w = 32;
            h = 32;
        } else {
            w = 0;
            h = 0;
        }

        return screenX > (this.frameBounds[0] - w) &&
                screenX < (this.frameBounds[0] + this.frameBounds[2] + w) &&
                screenY > (this.frameBounds[1] - h) &&
                screenY < (this.frameBounds[1] + this.frameBounds[3] + h);
    }

    /**
     * Keeps the box at the same offset from the anchor: with left 5 at anchor 0, moving to (100,
     * 0) makes left 105.
     */
    public void setPosition(int x, int y) {
        if (this.anchorX == x && this.anchorY == y) {
            return;
        }

        int l = this.frameBounds[0] - this.anchorX;
        int t = this.frameBounds[1] - this.anchorY;
        this.anchorX = x;
        this.anchorY = y;
        this.frameBounds[0] = l + x;
        this.frameBounds[1] = t + y;
    }

    public void draw(AdaEGL11 adapter) {
        // Saved before drawing so that later hit tests map touches through this frame's transform.
        this.collider.setTransform(CommandQueue.transform);
        if (this.view != null) {
            this.view.getAnimation().drawTransformed(adapter,
                    this.view.action, -1, this.view.frame, this.anchorX,
                    this.anchorY, this.view.flip, this.view.palette);
        }
    }

    public void bind(String name, String target) {
        if (this.view == null) {
            return;
        }

        this.view.bind(name, target);
    }

    public void setHidden(boolean value) {
        if (hidden == value) {
            return;
        }
        this.hidden = value;
        // Hiding uses slot 4 and showing again returns to idle slot 0; either way the sprite gives
        // up ownership of the touch.
        this.state = value ? 4 : 0;
        this.setFrame(this.state);
        if (current == this) {
            current = null;
        }
    }

    public void setFrameSounds(String[] value) {
        this.frameSounds = value;
    }

    public void register() {
        CommandQueue.addDrawable(this);
    }

    public void reset() {
        if (this.state != 4) {
            this.setState(0);
        }
    }

    public int[] getBounds() {
        return this.frameBounds;
    }
}
