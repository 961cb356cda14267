package adapter;

/**
 * Stand-in for the host framework's game interface: what AdaApplication's frame loop and event
 * forwarding call on the game (GameManager implements it).
 */
public interface AdaManager {
    int getFramePerSecond();

    void updateFrame();

    void paintFrame(AdaEGL11 egl);

    /** The GL surface is going away: free what lives on it. */
    void destroyEGL(AdaEGL11 egl);

    void pointerPressed(int x, int y);

    void pointerDragged(int x, int y);

    void pointerReleased(int x, int y);

    void keyPressed(int keyCode);

    void keyReleased(int keyCode);

    void gravityChanged(float x, float y, float z);

    void hideNotify();

    void showNotify();

    void destroy();
}
