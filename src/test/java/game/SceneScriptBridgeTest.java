/*
 * Starts the game under Robolectric, takes the ScreenshotStage and its current SceneScriptBridge
 * scene, and calls the bridge's script-facing jobs directly. These jobs cover packet traffic with
 * a local GameServer, unpacking a downloaded update, XML parsing, screenshots, script-driven
 * sorting and segment tests. Private bridge methods are reached by name through invoke. Received
 * packets are polled through receivePacket and copied before the test uses them.
 */
package game;

import static org.junit.Assert.*;

import adapter.AdaContext;
import adapter.AdaDownloader;
import adapter.AdaEGL11;
import adapter.AdaResource;
import com.sun.net.httpserver.HttpServer;
import com.zenravio.sankuo.Application;
import com.zenravio.sankuo.npc.LogoActivity;
import common.ObjectList;
import engine.ColorTable;
import engine.CommandQueue;
import engine.LayerDrawer;
import engine.detail.Variant;
import gameserver.GameServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.ScriptWriter;

/** The bridge's jobs through the members its script cases call, on the started game. */
@RunWith(RobolectricTestRunner.class)
public class SceneScriptBridgeTest {
    private ScreenshotStage stage;
    private SceneScriptBridge bridge;
    private GameServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        // Set before the activity is built, so the game starts at a 960 x 540 screen.
        LogoActivity.ScreenRealSize = new int[]{960, 540};
        app = Robolectric.buildActivity(Application.class).setup().get();
        stage = (ScreenshotStage) app.getManager();
        bridge = (SceneScriptBridge) stage.getCurrentScene();
        // Port 0 lets the server pick a free port, which getPort reads back.
        server = new GameServer(0).start();
    }

    @After
    public void stop() {
        // Both are torn down after every test, so each test gets a fresh stage and server.
        stage.destroy();
        server.stop();
    }

    private static Variant[] args(Object... a) {
        Variant[] v = new Variant[a.length];
        for (int i = 0; i < a.length; i++) {
            // An argument that is already a Variant is passed through as is; Integer, String and
            // Boolean values are wrapped, and any other object gives an empty Variant.
            v[i] = a[i] instanceof Variant ? (Variant) a[i] : new Variant();
            if (a[i] instanceof Integer) v[i].setNumber((Integer) a[i]);
            if (a[i] instanceof String) v[i].setString((String) a[i]);
            if (a[i] instanceof Boolean) v[i].setBoolean((Boolean) a[i]);
        }
        return v;
    }

    /**
     * Builds a Variant holding an ObjectList, so list(5, list(-1)) nests as [5,[-1]].
     */
    private static Variant list(Object... a) {
        ObjectList l = new ObjectList();
        for (Variant v : args(a)) l.add(v);
        return new Variant(l);
    }

    private void connect(int port, int timeout, int ping) {
        // Passes host, port, time-out and ping interval as script arguments; the time-out is in
        // milliseconds, as the 300 ms check in the time-out test shows.
        bridge.connect(args("127.0.0.1", port, timeout, ping));
    }

    /** The next received value (a copy); null when none came within 3 s. */
    private Variant receive() throws InterruptedException {
        // Polls 300 times with a 10 ms pause between tries.
        for (int i = 0; i < 300; i++) {
            Variant v = bridge.receivePacket();
            if (v != null) return new Variant(v);
            Thread.sleep(10);
        }
        return null;
    }

    private Object invoke(String name, Object... a) throws Exception {
        // Takes the first declared method with that name, so overloads are not told apart, and the
        // arguments must fit its parameters.
        for (Method m : SceneScriptBridge.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(bridge, a);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static String text(InputStream in) throws Exception {
        return new String(in.readAllBytes(), "UTF-8");
    }

    @Test
    public void packetsGoToTheGameServerAndComeBackAsValues() throws Exception {
        // The protocolHead value in ColorTable travels with the packets, and the server records it
        // as forwardHost.
        ColorTable.setString("protocolHead", "game.test:8001");
        connect(server.getPort(), 5000, 100);
        // The arguments are id 7, code 3 and a list; the answer starts with the code 3 and a 2,
        // followed by the sent elements, and lastReceCode becomes the id 7.
        assertTrue(bridge.sendPacket(args(7, 3, list(5, "abc", true, list(-1)))).isBooleanTrue());
        assertEquals("[3,2,5,abc,true,[-1]]", String.valueOf(receive()));
        assertEquals("game.test:8001", server.forwardHost);
        assertEquals(7, ColorTable.getInt("lastReceCode"));
        bridge.sendPacket(args(8, 4, list(1)));
        bridge.sendPacket(args(9, 5, list(2)));
        assertEquals("[4,2,1]", String.valueOf(receive())); // in the order sent
        assertEquals("[5,2,2]", String.valueOf(receive()));
        // A third argument that is not a list makes sendPacket answer false.
        assertFalse(bridge.sendPacket(args(8, 3, "not a list")).isBooleanTrue());
    }

    @Test
    public void aStaleIdIsDropped() throws Exception {
        connect(server.getPort(), 5000, 1000);
        // With lastReceCode at 5, the reply to id 3 is older and is discarded, while id 9 goes
        // through and becomes the new lastReceCode.
        ColorTable.setInt("lastReceCode", 5);
        bridge.sendPacket(args(3, 4, new Variant()));
        bridge.sendPacket(args(9, 6, new Variant()));
        assertEquals("[6,2]", String.valueOf(receive())); // id 3 came first and was dropped
        assertEquals(9, ColorTable.getInt("lastReceCode"));
    }

    @Test
    public void aTimeOutAndANegativeLengthAreReportedAsEmptyText() throws Exception {
        // The socket listens but never answers, so the bridge delivers an empty string once the
        // 300 ms time-out has passed, and not before.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            long t = System.currentTimeMillis();
            connect(silent.getLocalPort(), 300, 50);
            Variant v = receive();
            assertEquals("", v.getString());
            assertTrue(System.currentTimeMillis() - t >= 300);
        }
        try (ServerSocket bad = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            bad.setSoTimeout(5000);
            connect(bad.getLocalPort(), 60000, 1000);
            try (Socket s = bad.accept()) {
                // The last four 0xFF bytes read as the big-endian int -1, a negative length, which
                // the bridge also reports as empty text.
                s.getOutputStream().write(new byte[]{0, 0, 0, 1, 0, 0, 0, 2, -1, -1, -1, -1});
                assertEquals("", receive().getString());
            }
        }
    }

    @Test
    public void aDownloadedUpdateIsUnpackedAndANotifyReachesTheServer() throws Exception {
        // A one-entry zip holding data/a.txt with the text new; the loopback HttpServer serves it
        // for any path ending in .zip and counts hits on /notify.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("data/a.txt"));
            out.write("new".getBytes());
        }
        AtomicInteger notified = new AtomicInteger();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = path.endsWith(".zip") ? zip.toByteArray() : "hello update".getBytes();
            if (path.equals("/notify")) notified.incrementAndGet();
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            AdaDownloader d = new AdaDownloader(base + "/update.zip");
            // Downloads the whole body from offset 0 and stores it as update.zip, where
            // unzipUpdate looks for it.
            d.download(0, d.getContentSize());
            AdaResource.setFileContent("update.zip", d.getContent(), false);
            // unzipUpdate(false) must return true, place data/a.txt as a resource and delete
            // update.zip.
            assertEquals(true, invoke("unzipUpdate", false));
            assertEquals("new", text(AdaResource.getResourceContent("data/a.txt")));
            assertFalse(AdaResource.fileIsExist("update.zip"));

            // The notifier fetches the queued URL in the background, so the test waits up to 5 s
            // for the hit.
            stage.notifier.enqueue(base + "/notify");
            for (int i = 0; i < 500 && notified.get() == 0; i++) Thread.sleep(10);
            assertEquals(1, notified.get());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void anXmlResourceIsParsedIntoValues() throws Exception {
        // The file is written under update/ but opened as items.xml, so resource lookups reach the
        // update directory.
        AdaResource.setFileContent("update/items.xml", ("<root>\n<item id=\"1\">\n<name>Sword</name>\n"
                + "<tags>a|b|c</tags>\n</item>\n<empty/>\n<box><name>Shield</name></box>\n</root>").getBytes("UTF-8"), false);
        Object v = invoke("parseXmlStream", AdaResource.getResourceContent("items.xml"));
        // Each element becomes [name] or [name,[children]], and a text child becomes [name,text];
        // a|b|c splits into a list, while the id attribute and the line breaks leave no trace.
        assertEquals("[[item,[[name,Sword],[tags,[a,b,c]]]],[empty],[box,[[name,Shield]]]]", String.valueOf(v));
    }

    @Test
    public void aScreenshotIsSavedAsPngOrCapturedAndDrawn() throws Exception {
        AdaEGL11 egl = new AdaEGL11();
        // requestScreenshot(true) makes the next paintFrame save screenshot.png at ScreenW x
        // ScreenH; clearing to 128 gives grey 0xff808080 in both corners.
        stage.requestScreenshot(true);
        CommandQueue.reset();
        CommandQueue.clearScreen(128);
        stage.paintFrame(egl);
        BufferedImage png = ImageIO.read(AdaResource.getFileContent("screenshot.png"));
        assertEquals(ColorTable.getInt("ScreenW"), png.getWidth());
        assertEquals(ColorTable.getInt("ScreenH"), png.getHeight());
        assertEquals(0xff808080, png.getRGB(0, 0));
        assertEquals(0xff808080, png.getRGB(png.getWidth() - 1, png.getHeight() - 1));

        // With false, the frame is kept instead as a loaded image named screenshot, which
        // drawScreenshot draws at the screen size capped at 960 x 512.
        stage.requestScreenshot(false);
        stage.paintFrame(egl);
        egl.clearCalls();
        stage.drawScreenshot(egl);
        int[] size = new AdaContext(app).getScreenSize();
        int w = Math.min(size[0], 960), h = Math.min(size[1], 512);
        assertTrue(egl.calls.toString(), egl.calls.contains(
                "drawImage screenshot 0 0 " + w + " " + h + " 0.0 0.0 " + (float) w + " " + (float) h));
        int loaded = LayerDrawer.getLoadedCount();
        // clearScreenshot unloads that image, which lowers LayerDrawer's loaded count by one, and
        // later draws make no calls.
        stage.clearScreenshot(); // cleared
        assertEquals(loaded - 1, LayerDrawer.getLoadedCount());
        egl.clearCalls();
        stage.drawScreenshot(egl);
        assertTrue(egl.calls.isEmpty());
    }

    @Test
    public void theSortOrdersByTheScriptComparator() throws Exception {
        // Later_2 returns local 0 > local 1, and the sorted list comes out ascending, with the two
        // 3s side by side.
        new ScriptWriter().function("Main_0").ret()
                .function("Later_2").getLocal(0).getLocal(1).binary(ScriptWriter.GT).ret().install("sorter.cs");
        bridge.startScript("sorter.cs", 32, 64, 256);
        Variant values = list(12, 5, 40, 3, 9, 1, 7, 3, 22, 0, 18, 6);
        // shellSort works in place on the list's backing array, so values itself shows the result.
        invoke("shellSort", values.getArray(), "Later_2");
        assertEquals("[0,1,3,3,5,6,7,9,12,18,22,40]", values.toString());
    }

    @Test
    public void segmentsMeetAtEndPointsButNotWhenParallel() throws Exception {
        // The arguments are x1, y1, x2, y2 of the first segment, then the same for the second.
        assertEquals(true, invoke("segmentsIntersect", 0, 0, 10, 10, 0, 10, 10, 0)); // crossing
        assertEquals(true, invoke("segmentsIntersect", 0, 0, 10, 0, 10, 0, 10, 10)); // shared end point
        assertEquals(true, invoke("segmentsIntersect", 0, 0, 10, 0, 5, 0, 5, 8)); // end on the other
        assertEquals(false, invoke("segmentsIntersect", 0, 0, 10, 0, 11, 1, 11, 8)); // just past the end
        assertEquals(false, invoke("segmentsIntersect", 0, 0, 10, 0, 0, 5, 10, 5)); // parallel
    }
}
