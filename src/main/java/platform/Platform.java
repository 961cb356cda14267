/*
 * Bridges script actions to the SDK socket and carries the socket's replies back. doAction sends
 * each name to a GameSocket call or to the Actionable. The socket calls receiveMessage and
 * socketClosed, which append to replies, and the game polls getState and then getResult. Every use
 * of replies locks it and socketLost is volatile, so these callers may run on different threads.
 */
package platform;

import android.app.Activity;

import com.zenravio.sdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import platform.network.GameSocket;
import platform.network.GlobalConfig;
import platform.network.MessageManager;

/**
 * The platform SDK as the game sees it: {@link #doAction} runs an action, replies are read through
 * {@link #getState} and {@link #getResult}.
 * <p>
 * Actions and their arguments (Strings, in the order the named GameSocket call reads them):
 * <ul>
 * <li>{@code InitializeSocket} {ip, port}: connect to the SDK server ({@code InitializeSocket}); its init message
 * arrives as a reply of type 3. {@code RestartSocket}: close and connect again. {@code StopSocket}: close.</li>
 * <li>{@code SdkInit} ({@code sendInitCmd}, reply 1100; a success applies the server's android settings, or the
 * saved ones, through an {@code InitializeConfig} action of name, type, value triples).</li>
 * <li>Sign-in: {@code GuestLogin} (sendGuestLoginCmd, 2010), {@code Login} (sendLoginRegCmd, 2013), {@code Register}
 * (sendLoginRegCmd, 2014), {@code CodeLogin} (sendCodeLoginCmd, 2012), {@code ThirdLogin} (sendThirdLoginCmd, 2011),
 * {@code PassportLogin} (sendLoginPassportCmd, 2015), {@code EmailLogin} (sendLoginEmailCmd, 2016).</li>
 * <li>Codes: {@code ReqCode} (sendReqCodeCmd, 4000), {@code VerifyCode} (sendVerifyCodeCmd, 4001), {@code ReqEmailCode}
 * (sendReqEmailCode, 5000), {@code VerifyEmailCode} (sendVerifyEmailCodeCmd, 5001).</li>
 * <li>Account: {@code PhoneBind} (sendPhoneBindCmd, 2020), {@code EmailBind} (sendEmailBind, 2023), {@code PhoneModPwd}
 * (sendPhoneModPwd, 2021), {@code EmailModPwd} (sendEmailModPwd, 2024), {@code RealNameAuth} (sendRealNameAuth, 2022).</li>
 * <li>Servers: {@code ServerList} (sendServerList, 2000), {@code ServerPageList} (sendServerPageList, 2001); the XML
 * they bring is kept and read by {@code GetServerList} {key} and {@code GetServerPageList} {key}, whose answer is put
 * in front of the replies as {2000 or 2001, 200, values...}, or {2000 or 2001, -1} when there is no list or key.</li>
 * <li>Orders: {@code PreOrder} (sendPreOrderCmd, 3000), {@code ThirdOrder} (sendThirdOrderCmd, 3001), {@code VerifyOrder}
 * (sendVerifyOrderCmd, 3002).</li>
 * <li>Game: {@code RestartGame} and {@code ExitGame} hand those actions to the activity, which runs them between
 * frames.</li>
 * <li>Activity lifecycle: {@code Exit} (the activity leaves exit to the platform) exits the game; {@code Resume}
 * connects again when the socket was lost; {@code Destroy} closes the socket; {@code Result}, {@code Intent},
 * {@code Pause}, {@code Start}, {@code Stop} and {@code Restart} need nothing here (no third-party SDK to hear
 * them).</li>
 * </ul>
 * Replies wait in arrival order. {@link #getState} is the type of the oldest one (0 when none; -1 tells that the
 * socket closed); {@link #getResult} takes it out as Strings: {type, code, values...}, the init message's
 * values as Strings too (an empty array when none waits).
 */
public class Platform implements MessageManager {
    private final Activity activity;
    private final Actionable actionable;
    private final GameSocket socket;
    /**
     * Each entry is a String array {type, code, values...}; answer adds at the front, socket
     * replies at the back.
     */
    private final LinkedList<Object[]> replies = new LinkedList<Object[]>();
    /**
     * Set by socketClosed; any explicit connect, restart or stop clears it, so Resume reconnects
     * only after an unplanned drop.
     */
    private volatile boolean socketLost;

    public Platform(Activity activity, Actionable actionable) {
        this.activity = activity;
        this.actionable = actionable;
        socket = GameSocket.getInstance();
        // Registers this object so the socket's replies reach receiveMessage and socketClosed.
        socket.setMessageManager(this);
    }

    public void doAction(String name, Object[] args) {
        // A runtime failure such as a missing argument or a wrong cast is logged with the action's
        // name and not passed on to the script.
        try {
            run(name, args);
        } catch (RuntimeException e) {
            LogUtil.error(GameSocket.TAG, name + ": " + e);
        }
    }

    private void run(String name, Object[] args) {
        switch (name) {
            case "InitializeSocket": socketLost = false; socket.InitializeSocket(activity, args); break;
            case "RestartSocket": socketLost = false; socket.restartSocket(); break;
            case "StopSocket": case "Destroy": socketLost = false; socket.stop(); break;
            case "Resume":
                // The flag is cleared first, so one loss leads to only one reconnect.
                if (socketLost) {
                    socketLost = false;
                    socket.restartSocket();
                }
                break;
            case "SdkInit": socket.sendInitCmd(args); break;
            case "GuestLogin": socket.sendGuestLoginCmd(args); break;
            // Login and Register share one send call and differ only in the message type passed.
            case "Login": socket.sendLoginRegCmd(args, 2013); break;
            case "Register": socket.sendLoginRegCmd(args, 2014); break;
            case "CodeLogin": socket.sendCodeLoginCmd(args); break;
            case "ThirdLogin": socket.sendThirdLoginCmd(args); break;
            case "PassportLogin": socket.sendLoginPassportCmd(args); break;
            case "EmailLogin": socket.sendLoginEmailCmd(args); break;
            case "ReqCode": socket.sendReqCodeCmd(args); break;
            case "VerifyCode": socket.sendVerifyCodeCmd(args); break;
            case "ReqEmailCode": socket.sendReqEmailCode(args); break;
            case "VerifyEmailCode": socket.sendVerifyEmailCodeCmd(args); break;
            case "PhoneBind": socket.sendPhoneBindCmd(args); break;
            case "EmailBind": socket.sendEmailBind(args); break;
            case "PhoneModPwd": socket.sendPhoneModPwd(args); break;
            case "EmailModPwd": socket.sendEmailModPwd(args); break;
            case "RealNameAuth": socket.sendRealNameAuth(args); break;
            case "ServerList": socket.sendServerList(args); break;
            case "ServerPageList": socket.sendServerPageList(args); break;
            // args[0] is the key; an empty args array throws ArrayIndexOutOfBoundsException, which
            // doAction logs.
            case "GetServerList": answer(2000, socket.getServerList((String) args[0])); break;
            case "GetServerPageList": answer(2001, socket.getServerPageList((String) args[0])); break;
            case "PreOrder": socket.sendPreOrderCmd(args); break;
            case "ThirdOrder": socket.sendThirdOrderCmd(args); break;
            case "VerifyOrder": socket.sendVerifyOrderCmd(args); break;
            case "RestartGame": actionable.putAction(new Object[]{"RestartGame"}); break;
            // Exit and ExitGame queue the same ExitGame action.
            case "ExitGame": case "Exit": actionable.putAction(new Object[]{"ExitGame"}); break;
            case "Result": case "Intent": case "Pause": case "Start": case "Stop": case "Restart": break;
            // Unknown names are only logged.
            default: LogUtil.error(GameSocket.TAG, "unknown action " + name);
        }
    }

    public int getState() {
        synchronized (replies) {
            // The type is stored as a String and parsed back here: a waiting {"2013", "200", ...}
            // gives 2013.
            return replies.isEmpty() ? 0 : Integer.parseInt((String) replies.getFirst()[0]);
        }
    }

    public Object[] getResult() {
        synchronized (replies) {
            return replies.isEmpty() ? new Object[0] : replies.removeFirst();
        }
    }

    @Override
    public void receiveMessage(int type, int code, Object data) {
        // On a successful init reply (data text "success" in any case) with socket settings
        // present, the InitializeConfig action is queued before the reply itself.
        if (type == 1100 && "success".equalsIgnoreCase(String.valueOf(data)) && socket.appConfig != null)
            putConfig();
        // A single datum is wrapped, so a String reply becomes one value, and an Object[] is used
        // as the values directly.
        Object[] values = data instanceof Object[] ? (Object[]) data : new Object[]{data};
        synchronized (replies) {
            replies.addLast(reply(type, code, values));
        }
    }

    @Override
    public void socketClosed() {
        socketLost = true;
        synchronized (replies) {
            // Type and code -1 with no values mark the loss.
            replies.addLast(reply(-1, -1, new Object[0]));
        }
    }

    private void answer(int type, Object[] values) {
        synchronized (replies) {
            // Added at the front so the game reads this answer next, ahead of older socket
            // replies; a null list gives {"2000", "-1"} or {"2001", "-1"}.
            replies.addFirst(values == null ? reply(type, -1, new Object[0]) : reply(type, 200, values));
        }
    }

    private static Object[] reply(int type, int code, Object[] values) {
        // Two slots for type and code, then each value as a String with null turned into "": type
        // 2013, code 200 and values {"a", null} give {"2013", "200", "a", ""}.
        Object[] reply = new Object[values.length + 2];
        reply[0] = String.valueOf(type);
        reply[1] = String.valueOf(code);
        for (int i = 0; i < values.length; i++)
            reply[i + 2] = values[i] == null ? "" : String.valueOf(values[i]);
        return reply;
    }

    /** The android settings as InitializeConfig's name, type, value triples. */
    private void putConfig() {
        // The action name comes first, then three entries for each setting.
        List<Object> action = new ArrayList<Object>();
        action.add("InitializeConfig");
        // Locked on the map, as resetAppConfig is, so a reset cannot change it during the loop.
        synchronized (GlobalConfig.appConfig) {
            for (Map.Entry<String, Object> setting : GlobalConfig.appConfig.entrySet()) {
                Object value = setting.getValue();
                action.add(setting.getKey());
                // Only Boolean and Integer keep their types; anything else, Long and Double
                // included, is sent as "String".
                action.add(value instanceof Boolean ? "Boolean" : value instanceof Integer ? "Number" : "String");
                action.add(String.valueOf(value));
            }
        }
        actionable.putAction(action.toArray());
    }
}
