/*
 * Each test first waits for the init message of type 3 that follows InitializeSocket. It then
 * sends actions through doAction, and reply waits for getState to turn non-zero, checks the type
 * and takes getResult. SdkServer keeps the fields of each request by type through request(type),
 * so the tests check what was sent as well as what came back. Actions that Platform hands back to
 * the game are collected in actions through the callback given to the constructor.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import platform.network.GameSocket;
import sdkserver.SdkServer;

/** Platform against the stand-in SDK server on loopback, as a script reaches it: doAction, then getState/getResult. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * Arguments for the ServerList action, in the order that action reads them.
     */
    private static final String[] SERVER_LIST = {"1", "2", "3", "0", "", "1.0", "release", "1", "k", "0", "cn"};
    private final List<Object[]> actions = new ArrayList<Object[]>();
    private SdkServer server;
    private Platform platform;

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port, which getPort reads back for InitializeSocket.
        server = new SdkServer(0, 7000);
        // Every action Platform sends back to the game is added to actions.
        platform = new Platform(Robolectric.buildActivity(Activity.class).setup().get(), actions::add);
        platform.doAction("InitializeSocket", new Object[]{"127.0.0.1", String.valueOf(server.getPort())});
    }

    @After
    public void close() throws Exception {
        // StopSocket takes no arguments, so null is passed.
        platform.doAction("StopSocket", null);
        server.close();
    }

    /** Waits (at most 5 s) for the next reply, which must be of the given type, and takes it. */
    private Object[] reply(int type) throws InterruptedException {
        // State 0 means no reply yet; if it never changes, the assert below fails with 0 as the
        // actual type.
        for (int i = 0; i < 500 && platform.getState() == 0; i++)
            Thread.sleep(10);
        assertEquals(type, platform.getState());
        return platform.getResult();
    }

    private Object[] ask(String action, int type, String... args) throws InterruptedException {
        platform.doAction(action, args);
        return reply(type);
    }

    @Test
    public void initMessageThenSdkInitReply() throws Exception {
        // The init message has eight fields: the status 200 at index 1, the host at index 4 and a
        // positive number as text at index 5.
        Object[] init = reply(3);
        assertEquals(8, init.length);
        assertEquals("200", init[1]);
        assertEquals("127.0.0.1", init[4]);
        assertTrue(init[5] instanceof String && Integer.parseInt((String) init[5]) > 0);
        assertArrayEquals(new Object[]{"1100", "200", "success"}, ask("SdkInit", 1100, "1", "2", "3", "d", "i", "1", "0"));
    }

    @Test
    public void guestLoginSignsTheIdWithItsMd5() throws Exception {
        reply(3);
        assertArrayEquals(new Object[]{"2010", "200", "{\"uid\":\"guest_abc\"}"}, ask("GuestLogin", 2010, "1", "2", "3", "abc"));
        // Field 4 of request 2010, as the server received it, must be the MD5 hex of the guest id.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", server.request(2010).get(4));
    }

    @Test
    public void serverListIsReadBackByKey() throws Exception {
        reply(3);
        assertEquals("200", ask("ServerList", 2000, SERVER_LIST)[1]);
        // GetServerList answers by key from what the earlier ServerList stored; an unknown key
        // gives -1.
        assertArrayEquals(new Object[]{"2000", "200", "1|Server 1|127.0.0.1|7000|1"}, ask("GetServerList", 2000, "server"));
        assertArrayEquals(new Object[]{"2000", "200", "Welcome", "", "", ""}, ask("GetServerList", 2000, "notices"));
        assertArrayEquals(new Object[]{"2000", "-1"}, ask("GetServerList", 2000, "nokey"));
    }

    @Test
    public void orderIsAnsweredUnpaid() throws Exception {
        reply(3);
        Object[] order = ask("PreOrder", 3000, "1", "release", "2", "3", "u1", "1", "r1", "6", "1.05", "x", "Gold", "60");
        assertEquals("200", order[1]);
        assertEquals(105, server.request(3000).get(8));  // whole cents, though 1.05f * 100 lies just below 105
        ask("ThirdOrder", 3001, "1", "release", "2", "3", (String) order[2], "2.10", "", "1");
        // 2.10 goes out as 210 whole cents in field 5 of request 3001.
        assertEquals(210, server.request(3001).get(5));
        // VerifyOrder on the new order id order[2] returns the server's UNPAID code with the text
        // unpaid.
        assertArrayEquals(new Object[]{"3002", String.valueOf(SdkServer.UNPAID), "unpaid"},
                ask("VerifyOrder", 3002, "1", "release", "2", "3", (String) order[2], "", "1"));
    }

    @Test
    public void closedSocketIsNoticed() throws Exception {
        reply(3);
        // Closing the server makes Platform report type -1 with the fields -1, -1.
        server.close();
        assertArrayEquals(new Object[]{"-1", "-1"}, reply(-1));
    }

    @Test
    public void codeRequestParsesItsTypeAndSignsTheFormattedInput() throws Exception {
        reply(3);
        assertEquals("200", ask("ReqCode", 4000, "1", "2", "3", "release", "13800000000", "7")[1]);
        List<Object> sent = server.request(4000);
        // The type argument, passed as the text 7, arrives as the number 7 in field 7.
        assertEquals(7, sent.get(7));
        // The expected sign is the MD5 of the arguments 2 and 3, the input 13800000000, the sent
        // field 8 and a fixed key text, concatenated and encoded as UTF-8.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("" + 2 + 3 + "13800000000" + sent.get(8)
                + "BIND_SIGN_KEY_PLACEHOLDER").getBytes("UTF-8"));
        // %032x pads the hex to 32 lowercase digits, so leading zero digits of the digest are
        // kept.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sent.get(9));
    }

    @Test
    public void serverListThatFailsToParseLeavesNoEntries() throws Exception {
        reply(3);
        ask("ServerList", 2000, SERVER_LIST);
        // Unparsable XML: the second ServerList clears the entries the first one stored, so
        // GetServerList then answers -1.
        server.serverListXml = "<root><ret>200</ret><msg><server>1</msg>";
        ask("ServerList", 2000, SERVER_LIST);
        assertArrayEquals(new Object[]{"2000", "-1"}, ask("GetServerList", 2000, "server"));
        // The page list follows the same rule, and unparsable XML makes ServerPageList answer -1.
        server.pageListXml = "<root><ret>200</ret><msg><page>1</msg>";
        assertEquals("-1", ask("ServerPageList", 2001, "1", "2", "3", "0", "", "1.0", "release", "1", "1", "10", "1", "u1")[1]);
    }

    @Test
    public void realNameAuthKeepsTheIdCardAndNameOutOfTheLog() throws Exception {
        reply(3);
        assertEquals("200", ask("RealNameAuth", 2022, "1", "2", "3", "u1", "p1", "110101199003071234", "Li Lei")[1]);
        // No log line may contain the ID number or the name passed to RealNameAuth.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("110101199003071234") || item.msg.contains("Li Lei"));
    }

    @Test
    public void savedSettingsAreUsedWhenTheServerSendsNone() throws Exception {
        reply(3);
        // The first SdkInit receives Debug, Lang and Lines and passes them on as an
        // InitializeConfig action. The second SdkInit receives nothing and has its in-memory copy
        // cleared, yet it must replay the same settings from what was saved.
        server.appConfig = "{\"android\":{\"Debug\":true,\"Lang\":\"cn\",\"Lines\":3}}";
        ask("SdkInit", 1100, "1", "2", "3", "d", "i", "1", "0");
        server.appConfig = "";
        GameSocket.getInstance().appConfig = null;  // as on a new launch
        ask("SdkInit", 1100, "1", "2", "3", "d", "i", "1", "0");
        // Each setting goes out as name, type name and value text, so true and 3 arrive as
        // strings.
        Object[] config = {"InitializeConfig", "Debug", "Boolean", "true", "Lang", "String", "cn", "Lines", "Number", "3"};
        assertEquals(2, actions.size());
        assertArrayEquals(config, actions.get(0));
        assertArrayEquals(config, actions.get(1));
    }
}
