/*
 * Holds a script's reference to a named image with its draw settings; the image is fetched through
 * LayerDrawer.lookup on every use and never held by the handle.
 */
package extend;

import engine.LayerDrawer;

/**
 * A script's handle on an image: its name, the frame it draws (-1 when each draw names one), the
 * anchor bits it is drawn at (mode) and, for an image used as a font, the char of its frame 0
 * (style). The image is looked up at each use, so one that was freed loads again when next drawn;
 * a handle made with preload loads it at once.
 */
public class LayerHandle {
    private String name;
    public int index;
    public int mode;
    public int style;

    public LayerHandle(String name, int index, int mode, int style, boolean preload) {
        this.name = name;
        this.index = index;
        this.mode = mode;
        this.style = style;
        if (preload) {
            // The returned drawer is discarded, so preloading only starts the load and the handle
            // still keeps only the name.
            getLayer();
        }
    }

    public LayerDrawer getLayer() {
        return LayerDrawer.lookup(name);
    }
}
