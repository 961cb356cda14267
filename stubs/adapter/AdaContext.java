package adapter;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the host framework's canvas context that AdaApplication hands to the game:
 * properties, URL requests, paint and swap skipping, painting now, exit, screen size and run
 * figures.
 */
public class AdaContext {
    private final AdaApplication app;

    public AdaContext(AdaApplication app) {
        this.app = app;
    }

    /** The app's manifest meta-data value for key, else the system property, else null. */
    public String getProperty(String key) {
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.get(key) != null) {
                return String.valueOf(meta.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return System.getProperty(key);
    }

    /** Opens the URL with a view intent; true when an activity on the device takes it. */
    public boolean platformRequest(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(app.getPackageManager()) == null) {
            return false;
        }
        app.startActivity(intent);
        return true;
    }

    /** The next count frames are updated but not painted. */
    public void skipPaint(int count) {
        app.skipPaint = count;
    }

    /** The next count painted frames are not shown (not swapped to the screen). */
    public void skipSwap(int count) {
        app.skipSwap = count;
    }

    public void forcePaint() {
        app.paint();
    }

    public void exitApplication() {
        app.finish();
    }

    /** The display's real size in pixels, {width, height}. */
    public int[] getScreenSize() {
        Point size = new Point();
        app.getWindowManager().getDefaultDisplay().getRealSize(size);
        return new int[] {size.x, size.y};
    }

    /** {frames run, frames shown in the last second, used memory in KB}. */
    public int[] getRunInfo() {
        Runtime rt = Runtime.getRuntime();
        return new int[] {app.getFrameCount(), app.fps, (int) ((rt.totalMemory() - rt.freeMemory()) / 1024)};
    }
}
