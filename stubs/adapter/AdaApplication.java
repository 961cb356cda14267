package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Stand-in for the host framework's activity: it sets up resources, the module and the game's
 * manager, runs the frame loop on the main looper at the manager's frames per second, forwards
 * touches, keys, back, pause/resume and destroy, and hosts the web, video and input views over
 * the game view.
 */
public abstract class AdaApplication extends Activity {
    private AdaManager manager;
    private final AdaEGL11 egl = new AdaEGL11();
    private Handler handler;
    private FrameLayout layout;
    private WebView webView;
    private VideoView videoView;
    private EditText inputView;
    private boolean running;
    private int frames, shownInSecond;
    private long secondStart;
    int fps, skipPaint, skipSwap;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            runFrame();
            if (running) {
                handler.postDelayed(this, 1000 / Math.max(1, manager.getFramePerSecond()));
            }
        }
    };

    public abstract AdaManager getAdaManager(AdaContext context);

    public abstract void initMoudle();

    /** Runs at the start of each frame, before the manager updates. */
    public abstract void beforeFrameProcess();

    /** Host functions for scripts; true when name was handled. None here. */
    public boolean invokeFunction(String name, Object input, Object output) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdaResource.init(this);
        initMoudle();
        AdaContext context = new AdaContext(this);
        layout = new FrameLayout(this);
        layout.addView(new View(this) {
            @Override
            public boolean onTouchEvent(MotionEvent e) {
                int x = (int) e.getRawX(), y = (int) e.getRawY();
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        manager.pointerPressed(x, y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        manager.pointerDragged(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        manager.pointerReleased(x, y);
                        break;
                }
                return true;
            }
        });
        setContentView(layout);
        manager = getAdaManager(context);
        handler = new Handler(Looper.getMainLooper());
        running = true;
        handler.post(frameTask);
    }

    private void runFrame() {
        frames++;
        beforeFrameProcess();
        manager.updateFrame();
        if (skipPaint > 0) {
            skipPaint--;
        } else {
            paint();
        }
    }

    /** Paints one frame on the recorder; a frame not skipped by skipSwap counts as shown. */
    void paint() {
        egl.clearCalls();
        manager.paintFrame(egl);
        if (skipSwap > 0) {
            skipSwap--;
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now - secondStart >= 1000) {
            fps = shownInSecond;
            shownInSecond = 0;
            secondStart = now;
        }
        shownInSecond++;
    }

    public AdaManager getManager() {
        return manager;
    }

    public AdaEGL11 getEGL() {
        return egl;
    }

    /** Frames run by the loop so far. */
    public int getFrameCount() {
        return frames;
    }

    /** Keys go to the game as their code, digits, '*' and '#' as their char; back asks to exit. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            manager.keyPressed(gameKey(keyCode, event));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            manager.keyReleased(gameKey(keyCode, event));
        }
        return super.onKeyUp(keyCode, event);
    }

    private static int gameKey(int keyCode, KeyEvent event) {
        int c = event.getUnicodeChar();
        return (c >= '0' && c <= '9') || c == '*' || c == '#' ? c : keyCode;
    }

    @Override
    public void onBackPressed() {
        exitConfirm();
    }

    protected void exitConfirm() {
        new AlertDialog.Builder(this).setMessage("Exit the game?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        manager.hideNotify();
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.showNotify();
    }

    @Override
    protected void onDestroy() {
        running = false;
        handler.removeCallbacks(frameTask);
        manager.destroyEGL(egl);
        manager.destroy();
        super.onDestroy();
    }

    private void removeView(View view) {
        if (view != null) {
            layout.removeView(view);
        }
    }

    /** Shows url over the game; with postData, the page is requested by POST with it. */
    public void showWebView(String url, String postData) {
        hideWebView();
        webView = new WebView(this);
        if (postData != null && postData.length() > 0) {
            webView.postUrl(url, postData.getBytes());
        } else {
            webView.loadUrl(url);
        }
        layout.addView(webView);
    }

    public void hideWebView() {
        removeView(webView);
        webView = null;
    }

    /** Plays a video (a URI, or a file relative to the base directory); it hides when done. */
    public void showVideoView(String path, final boolean loop) {
        hideVideoView();
        videoView = new VideoView(this);
        videoView.setVideoURI(path.contains(":") ? Uri.parse(path) : Uri.fromFile(AdaResource.file(path)));
        videoView.setOnPreparedListener(mp -> mp.setLooping(loop));
        videoView.setOnCompletionListener(mp -> hideVideoView());
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.start();
    }

    public void hideVideoView() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        removeView(videoView);
        videoView = null;
    }

    /** An input box holding text, with a hint, at most maxLength chars (0: any) and lines lines. */
    public void showInputView(String text, String hint, int maxLength, int lines) {
        hideInputView();
        inputView = new EditText(this);
        if (maxLength > 0) {
            inputView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        }
        inputView.setText(text);
        inputView.setHint(hint);
        if (lines > 1) {
            inputView.setLines(lines);
        } else {
            inputView.setSingleLine(true);
        }
        layout.addView(inputView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        inputView.requestFocus();
    }

    public void hideInputView() {
        removeView(inputView);
        inputView = null;
    }

    /** The text in the input view, or null when none is shown. */
    public String getViewData() {
        return inputView == null ? null : inputView.getText().toString();
    }
}
