/*
 * Holds the single connection between the game client and the SDK server. Each send method reads
 * positional string parameters, builds an MD5 signature over a formatted string of selected fields
 * plus a key, packs the fields in a fixed order into a DataParser and sends them as a typed
 * Message through the BusinesstManager. Replies go to the inner IMessageHandler classes registered
 * in connect, each chosen by the numbers its getType returns; they read a result code and body and
 * pass both, with that type, to the MessageManager. Server and zone lists arrive as XML, which
 * parseServerXml flattens into a name-to-strings map that getServerList and getServerPageList
 * later read. The init reply can override the model and release version used by later requests,
 * and it loads a JSON config that is also kept Base64-encoded in shared preferences as a fallback.
 */
package platform.network;

import android.app.Activity;
import android.os.Handler;

import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.receiver.NetBroadcastReceiver;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.MD5Util;
import com.npcfuture.client.BusinesstManager;
import com.npcfuture.client.ConnectConfig;
import com.npcfuture.client.DataParser;
import com.npcfuture.client.IMessageHandler;
import com.npcfuture.client.ISocketEventListener;
import com.npcfuture.client.Message;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import platform.common.Base64;
import platform.common.SharedPreferencesUtil;

public class GameSocket {
    /**
     * Default endpoint for connect. InitializeSocket overwrites both ip and port, but the new
     * values only reach a BusinesstManager built after them, because connect returns early while
     * one exists.
     */
    private String ip = "192.168.1.119";
    private int port = 80;
    /**
     * Receives every reply and the closed-socket event. The handlers and the socket listener call
     * it with no null check, so setMessageManager must run before connect.
     */
    private MessageManager messageManager;
    /**
     * Non-null from connect until stop. connect uses it as the guard against building a second
     * connection, and stop sets it back to null so a later connect can run.
     */
    private BusinesstManager manager;
    /**
     * Flattened XML from the last type 2000 reply whose body parsed. A reply with another code, or
     * with a body that fails to parse, leaves the previous map in place.
     */
    private Map<String, List<String>> serverListData;
    /**
     * Flattened XML from the last type 2001 reply. Any reply that is not a parsable code 200
     * resets it to null, so getServerPageList then returns null for every key.
     */
    private Map<String, List<String>> serverPageListData;
    private static GameSocket gameSocket;
    //是否已连接
    public boolean connected = false;
    /**
     * Sent as the version number in the type 1100 init request and formatted into that request's
     * signature.
     */
    private int SDK_Version = 1;
    /**
     * Null until an init reply carries a known app model; getModel then returns it instead of the
     * caller's value.
     */
    private String model = null; //版本
    /**
     * Set together with model by the init reply; getReleaseVersion prefers it over the caller's
     * value.
     */
    private String releaseVersion = null;  //发布版本号
    /**
     * Parsed JSON config from the init reply or from shared preferences. It is set to null when
     * the parsed object has no "android" entry.
     */
    public JSONObject appConfig = null;
    Handler handler = new Handler();

    /**
     * Used for device id lookups and for shared-preference reads and writes; InitializeSocket sets
     * it.
     */
    public Activity activity;
    public static final String TAG = "SdkInvoker";

    private GameSocket(){}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static GameSocket getInstance(){
        if(gameSocket == null){
            gameSocket = new GameSocket();
        }
        return gameSocket;
    }

    public void setMessageManager(MessageManager messageManager){
        this.messageManager = messageManager;
    }

    /**
     * Builds and starts one BusinesstManager with all reply handlers. A call while a manager
     * already exists does nothing, so changing ip or port needs stop or restartSocket first.
     */
    public void connect(){
        if(manager != null)
            return;
        connected = false;

        // Built from the current ip and port, plus three fixed integers passed straight to
        // ConnectConfig.
        ConnectConfig config = new ConnectConfig(ip, port, 5000, 20000, 10000);

        // Each handler claims the message types its getType returns. The list covers the reply
        // types of the send methods below, plus types 2, 3 and 10, which no send method here
        // requests.
        List<IMessageHandler> messageHandlers = new ArrayList<IMessageHandler>();

        messageHandlers.add(new sdkConfigMessageHandler());
        messageHandlers.add(new InitMessageHandler());
        messageHandlers.add(new CAStopMessageHandler());
        messageHandlers.add(new ServerMessageHandler());
        messageHandlers.add(new ServerPageMessageHandler());
        messageHandlers.add(new GuestLoginMessageHandler());
        // One handler class is registered twice, once for 2013 and once for 2014, so
        // sendLoginRegCmd replies under either type reach MessageManager under their own number.
        messageHandlers.add(new LoginRegMessageHandler(2013));
        messageHandlers.add(new LoginRegMessageHandler(2014));
        messageHandlers.add(new ThirdLoginMessageHandler());
        messageHandlers.add(new OrderMessageHandler());

        messageHandlers.add(new PreOrderMessageHandler());

        messageHandlers.add(new ReqCodeMessageHandler());
        messageHandlers.add(new VerifyCodeMessageHandler());
        messageHandlers.add(new CodeLoginMessageHandler());
        messageHandlers.add(new VerifyOrderMessageHandler());
        messageHandlers.add(new InitCmdMessageHandler());

        messageHandlers.add(new ReqEmailCodeHandler());
        messageHandlers.add(new PhoneCodeBindHandler());
        messageHandlers.add(new VerifyEmailCodeHandler());
        messageHandlers.add(new EmailBindHandler());
        messageHandlers.add(new EmailModPwdHandler());
        messageHandlers.add(new PhoneModPwdHandler());
        messageHandlers.add(new RealNameAuthHandler());

        messageHandlers.add(new LoginEmailMessageHandler());
        messageHandlers.add(new LoginPassportMessageHandler());

        // Only the CONNECT_CLOSED state, compared by its string form, changes anything here: it
        // clears connected and notifies MessageManager. Every other state is only logged.
        manager = new BusinesstManager(config, messageHandlers, new ISocketEventListener() {
            @Override
            public void onEvents(ISocketEventListener.a_2 state) {
                LogUtil.info(TAG, "socket state:" + state);
                if(state.toString().equals("CONNECT_CLOSED")){
                    connected = false;
                    messageManager.socketClosed();
                }
            }
        });
        manager.start();
    }

    /**
     * 验证码登陆
     * @param params
     */
    public void sendCodeLoginCmd(Object [] params){
        LogUtil.info(TAG, "sendCodeLoginCmd:" + Arrays.toString(params));
        // All send methods read params by fixed index as Strings. A non-numeric value throws
        // NumberFormatException and a short array throws ArrayIndexOutOfBoundsException, both
        // before anything is sent.
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String)params[1]);
        int channel = Integer.parseInt((String)params[2]);
        String mobile = (String)params[3];
        String verityCode = (String)params[4];
        String deviceId = (String)params[5];
        // Seconds since the epoch, truncated to int. The same value goes into both the signature
        // string and the message body.
        int timestamp = (int)(System.currentTimeMillis() / 1000);
        String key = "SIGN_KEY_PLACEHOLDER";
        // The fields are joined as query pairs and the key is appended with no separator, for
        // example "appid=7&agent=1&channel=2&mobile=m&veritycode=c&timestamp=T" followed directly
        // by the key.
        String fomat = "appid=%d&agent=%d&channel=%d&mobile=%s&veritycode=%s&timestamp=%d%s";

        String signString = String.format(fomat, appId, agent, channel, mobile, verityCode, timestamp, key);
        String sign = MD5Util.MD5(signString);

        // The put order here sets the field order on the wire. deviceId is sent but is not part of
        // the signed string.
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(mobile);
        parser.putString(verityCode);
        parser.putString(deviceId);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 2012 comes back through CodeLoginMessageHandler.
        Message message = new Message(2012, parser.toArray());
        manager.sendMessage(message);

        LogUtil.info(TAG, "send 2012");
    }

    /**
     * 请求验证码
     * @param params
     */
    public void sendReqCodeCmd(Object [] params){
        LogUtil.info(TAG, "sendReqCodeCmd:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String)params[1]);
        int channel = Integer.parseInt((String) params[2]);
        // Once an init reply has set model, this ignores params[3] and uses the server-chosen
        // model.
        String model = getModel((String)params[3]);
        String phone = (String)params[4];
        int type = Integer.parseInt((String)params[5]);

        int timestamp = (int)(System.currentTimeMillis()/1000);
        String key = "BIND_SIGN_KEY_PLACEHOLDER";
        String formart = "%s%d%d%s%d%s";

        // The format joins values with no separators and an empty first slot. With agent 1,
        // channel 2, phone p, timestamp T and key K, the signed string is "12pTK".
        String signString = String.format(formart, "", agent, channel, phone, timestamp, key);

        String sign = MD5Util.MD5(signString);
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putString(model);
        parser.putNumber(agent);
        parser.putNumber(channel);
        // An empty string fills the device id position, and the literal "codeLogin" is sent before
        // type; neither is signed.
        parser.putString("");
        parser.putString(phone);
        parser.putString("codeLogin");
        parser.putNumber(type);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 4000 comes back through ReqCodeMessageHandler.
        Message message = new Message(4000, parser.toArray());
        manager.sendMessage(message);
    }

    /**
     * 验证验证码
     * @param params
     */
    public void sendVerifyCodeCmd(Object [] params){

        LogUtil.info(TAG, "sendVerifyCodeCmd:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String)params[1]);
        int channel = Integer.parseInt((String) params[2]);
        String model = getModel((String)params[3]);
        String phone = (String)params[4];
        String code = (String)params[5];
        int timestamp = (int)(System.currentTimeMillis()/1000);
        String deviceid = (String)params[6];
        String type = (String)params[7];

        String key = "BIND_SIGN_KEY_PLACEHOLDER";
        String formart = "%s%d%d%s%d%s";

        // Only deviceid, agent, channel, phone and timestamp are signed; code and type travel
        // unsigned.
        String signString = String.format(formart, deviceid, agent, channel, phone, timestamp, key);

        String sign = MD5Util.MD5(signString);
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putString(model);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(deviceid);
        parser.putString(phone);
        // On the wire, type comes before code, the reverse of their order in params.
        parser.putString(type);
        parser.putString(code);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 4001 comes back through VerifyCodeMessageHandler.
        Message message = new Message(4001, parser.toArray());
        manager.sendMessage(message);

    }

    /**
     * SDK初始化
     * @param params
     */
    public void sendInitCmd(Object [] params){
        LogUtil.info(TAG, "sendInitCmd:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String)params[1]);
        int channel = Integer.parseInt((String) params[2]);
        String deviceid = (String)params[3];
        String deviceinfo = (String)params[4];
        String isAdult = (String)params[5];
        String trdparty = (String)params[6];
        int timestamp = (int)(System.currentTimeMillis()/1000);
        String formart = "appid=%d&agent=%d&channel=%d&version=%s&attach=%s&timestamp=%d%s";

        int version = SDK_Version;

        // The device id fills the final slot where other requests append a key. version is an int
        // but prints the same under %s, so version 1 appears as "version=1".
        String signString = String.format(formart, appId, agent, channel, version, deviceinfo,timestamp, deviceid);

        String sign = MD5Util.MD5(signString);
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putNumber(version);
        parser.putString(deviceinfo);
        parser.putNumber(timestamp);
        parser.putString(sign);
        // isAdult and trdparty are appended after the signature and are not covered by it.
        parser.putString(isAdult);
        parser.putString(trdparty);

        // The reply to type 1100 comes back through InitCmdMessageHandler, which may set model,
        // releaseVersion and appConfig.
        Message message = new Message(1100, parser.toArray());
        manager.sendMessage(message);
    }


    /**
     * 获取游戏版本标识
     * @param version
     * @return
     */
    public String getModel(String version){
        // Returns the model set by the last init reply if there is one, otherwise the caller's
        // value. For example, after a "release" init reply, getModel("x") gives "release".
        if(model != null)
            return model;
        return version;
    }
    /**
     * 获取发布版本号
     * @param version
     * @return
     */
    public String getReleaseVersion(String version){
        // Same preference as getModel: after a "review" init reply this returns "1.0.0" whatever
        // is passed in.
        if(releaseVersion != null)
            return releaseVersion;
        return version;
    }

    /**
     * 实名认证
     * @param params
     */
    public void sendRealNameAuth(Object [] params){
        // Only the method name is logged here, not the parameters.
        LogUtil.info(TAG, "sendRealNameAuth");
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String) params[1]);
        int channel = Integer.parseInt((String) params[2]);
        String username = (String)params[3];
        String unionId = (String)params[4];
        String idcard = (String)params[5];
        String realName = (String)params[6];
        int timestamp = (int)(System.currentTimeMillis()/1000);

        String key = "SIGN_KEY_PLACEHOLDER";
        String formart = "appid=%d&agent=%d&channel=%d&username=%s&pid=%s&idcard=%s&realname=%s&timestamp=%d%s";

        // The signature follows the wire order, with unionId placed under the pid label.
        String signString = String.format(formart, appId, agent, channel, username, unionId,
                idcard, realName, timestamp, key);

        String sign = MD5Util.MD5(signString);
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(username);
        parser.putString(unionId);
        parser.putString(idcard);
        parser.putString(realName);
        parser.putNumber(timestamp);
        parser.putString(sign);

        Message message = new Message(2022, parser.toArray());
        manager.sendMessage(message);

    }

    /**
     * 手机改密
     * @param params
     */
    public void sendPhoneModPwd(Object [] params){
        // maskParam replaces the password at index 4 with "***" in the log only; the real value is
        // still signed and sent.
        LogUtil.info(TAG, "sendPhoneModPwd:" + maskParam(params, 4));
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String) params[1]);
        int channel = Integer.parseInt((String) params[2]);
        String username = (String)params[3];
        String password = (String)params[4];
        String unionId = (String)params[5];
        String veriycode = (String)params[6];
        int timestamp = (int)(System.currentTimeMillis()/1000);

        String key = "SIGN_KEY_PLACEHOLDER";
        String formart = "appid=%d&agent=%d&channel=%d&username=%s&password=%s&timestamp=%d%s";

        // Only username, password and timestamp are signed among the string fields. unionId and
        // the verification code are sent after the password without being signed.
        String signString = String.format(formart, appId, agent, channel, username, password,
                timestamp, key);

        String sign = MD5Util.MD5(signString);
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(username);
        parser.putString(password);
        parser.putString(unionId);
        parser.putString(veriycode);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 2021 comes back through PhoneModPwdHandler.
        Message message = new Message(2021, parser.toArray());
        manager.sendMessage(message);
    }

    /**
     * 邮箱-改密
     * @param params
     */
    public void sendEmailModPwd(Object [] params){
        // Same layout and signature as sendPhoneModPwd; only the message type differs.
        LogUtil.info(TAG, "sendEmailModPwd:" + maskParam(params, 4));
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String) params[1]);
        int channel = Integer.parseInt((String) params[2]);
        String username = (String)params[3];
        String password = (String)params[4];
        String unionId = (String)params[5];
        String veriycode = (String)params[6];
        int timestamp = (int)(System.currentTimeMillis()/1000);

        String key = "SIGN_KEY_PLACEHOLDER";
        String formart = "appid=%d&agent=%d&channel=%d&username=%s&password=%s&timestamp=%d%s";

        String signString = String.format(formart, appId, agent, channel, username, password,
                timestamp, key);

        String sign = MD5Util.MD5(signString);
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(username);
        parser.putString(password);
        parser.putString(unionId);
        parser.putString(veriycode);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 2024 comes back through EmailModPwdHandler.
        Message message = new Message(2024, parser.toArray());
        manager.sendMessage(message);
    }

    /**
     * 邮箱绑定
     * @param params
     */
    public void sendEmailBind(Object [] params){
        LogUtil.info(TAG, "sendEmailBind:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String) params[1]);
        int channel = Integer.parseInt((String) params[2]);
        String email = (String)params[3];
        String unionId = (String)params[4];
        String veriycode = (String)params[5];
        int timestamp = (int)(System.currentTimeMillis()/1000);

        String key = "SIGN_KEY_PLACEHOLDER";
        String formart = "appid=%d&agent=%d&channel=%d&email=%s&unionid=%s&code=%s&timestamp=%d%s";

        // Every field that is sent is also signed, in the same order as on the wire.
        String signString = String.format(formart, appId, agent, channel, email,
                unionId, veriycode, timestamp, key);

        String sign = MD5Util.MD5(signString);
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(email);
        parser.putString(unionId);
        parser.putString(veriycode);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 2023 comes back through EmailBindHandler.
        Message message = new Message(2023, parser.toArray());
        manager.sendMessage(message);
    }

    /**
     * 验证邮箱验证码
     * @param params
     */
    public void sendVerifyEmailCodeCmd(Object [] params){

        LogUtil.info(TAG, "sendVerifyEmailCodeCmd:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        // The parameter layout differs from the other bind methods: model is at index 1 and agent
        // and channel shift to indexes 2 and 3.
        String model = getModel((String)params[1]);
        int agent = Integer.parseInt((String) params[2]);
        int channel = Integer.parseInt((String) params[3]);
        String deviceid = (String)params[4];
        String phoneOrEmail = (String)params[5];
        String verifyCode = (String)params[6];
        int timestamp = (int)(System.currentTimeMillis()/1000);

        String key = "BIND_SIGN_KEY_PLACEHOLDER";
        String formart = "%s%d%d%s%d%s";

        // Signs deviceid, agent, channel, the phone or email, timestamp and key with no
        // separators; the verify code is not signed.
        String signString = String.format(formart, deviceid, agent, channel, phoneOrEmail, timestamp, key);

        String sign = MD5Util.MD5(signString);
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putString(model);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(deviceid);
        parser.putString(phoneOrEmail);
        // A literal "true" is sent in the slot where sendVerifyCodeCmd sends its type string.
        parser.putString("true");
        parser.putString(verifyCode);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 5001 comes back through VerifyEmailCodeHandler.
        Message message = new Message(5001, parser.toArray());
        manager.sendMessage(message);

    }


    /**
     * 手机绑定
     * @param params
     */
    public void sendPhoneBindCmd(Object [] params){
        LogUtil.info(TAG, "sendPhoneBindCmd:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String) params[1]);
        int channel = Integer.parseInt((String) params[2]);
        String mobile = (String)params[3];
        String unionId = (String)params[4];
        String verityCode = (String)params[5];
        int timestamp = (int)(System.currentTimeMillis() / 1000);
        String key = "SIGN_KEY_PLACEHOLDER";
        String fomat = "appid=%d&agent=%d&channel=%d&mobile=%s&unionid=%s&code=%s&timestamp=%d%s";

        // Signs mobile, unionid and code along with the ids and timestamp, in the same order as on
        // the wire.
        String signString = String.format(fomat, appId, agent, channel, mobile, unionId, verityCode, timestamp, key);
        String sign = MD5Util.MD5(signString);

        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(mobile);
        parser.putString(unionId);
        parser.putString(verityCode);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 2020 comes back through PhoneCodeBindHandler.
        Message message = new Message(2020, parser.toArray());
        manager.sendMessage(message);

    }

    /**
     * 请求邮箱验证码
     * @param params
     */
    public void sendReqEmailCode(Object [] params){
        LogUtil.info(TAG, "sendReqEmailCode:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        // Here the model is at index 1 and deviceid at index 2, before agent and channel.
        String model = getModel((String)params[1]);
        String deviceid = (String)params[2];
        int agent = Integer.parseInt((String) params[3]);
        int channel = Integer.parseInt((String) params[4]);
        String email = (String)params[5];
        int type = Integer.parseInt((String)params[6]);

        // Sent between email and type without being signed.
        String EmailMd5 = (String)params[7];

        int timestamp = (int)(System.currentTimeMillis()/1000);
        String key = "BIND_SIGN_KEY_PLACEHOLDER";
        String formart = "%s%d%d%s%d%s";

        String signString = String.format(formart, deviceid, agent, channel, email, timestamp, key);

        String sign = MD5Util.MD5(signString);
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putString(model);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(deviceid);
        parser.putString(email);
        parser.putString(EmailMd5);
        parser.putNumber(type);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 5000 comes back through ReqEmailCodeHandler.
        Message message = new Message(5000, parser.toArray());
        manager.sendMessage(message);

    }

    /**
     * 预请求服务器下单
     * @param params
     */
    public void sendPreOrderCmd(Object [] params){
        LogUtil.info(TAG, "sendPreOrderCmd:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        String model = getModel((String)params[1]);
        int agent = Integer.parseInt((String) params[2]);
        int channel = Integer.parseInt((String) params[3]);
        String uid = (String)params[4];
        int serverid = Integer.parseInt((String)params[5]);
        String rolepk = (String)params[6];
        int productid = Integer.parseInt((String)params[7]);
        // Converts a decimal amount to hundredths with rounding: "9.99" gives 9.99f times 100,
        // about 998.99994, which rounds to 999. Only values Float.parseFloat accepts are allowed.
        int money = Math.round(Float.parseFloat((String)params[8]) * 100);
        String extension = (String)params[9];
        String title = (String)params[10];
        String content = (String)params[11];
        int timestamp = (int)(System.currentTimeMillis()/1000);

        String key = "ORDER_SIGN_KEY_PLACEHOLDER";
        String formart = "appid=%d&model=%s&agent=%d&channel=%d&uid=%s&serverid=%d&rolepk=%s&productid=%d&money=%d&extension=%s&title=%s&content=%s&timestamp=%d%s";

        // Every field is signed, in the same order it is put on the wire, so adding or moving a
        // field means changing both lists.
        String signString = String.format(formart, appId, model, agent, channel, uid, serverid, rolepk, productid, money, extension, title, content, timestamp, key);

        String sign = MD5Util.MD5(signString);
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putString(model);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(uid);
        parser.putNumber(serverid);
        parser.putString(rolepk);
        parser.putNumber(productid);
        parser.putNumber(money);
        parser.putString(extension);
        parser.putString(title);
        parser.putString(content);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 3000 comes back through PreOrderMessageHandler.
        Message message = new Message(3000, parser.toArray());
        manager.sendMessage(message);
    }

    /**
     * 验证订单
     * @param params
     */
    public void sendVerifyOrderCmd(Object [] params){

        LogUtil.info(TAG, "sendPreOrderCmd:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        String model = getModel((String)params[1]);
        int agent = Integer.parseInt((String) params[2]);
        int channel = Integer.parseInt((String) params[3]);
        String orderid = (String)params[4];
        String extra = (String)params[5];
        String paytype = (String)params[6];
        int timestamp = (int)(System.currentTimeMillis()/1000);

        String key = "ORDER_SIGN_KEY_PLACEHOLDER";
        String formart = "appid=%d&model=%s&agent=%d&channel=%d&orderid=%s&extra=%s&paytype=%s&timestamp=%d%s";

        // Signs all seven request fields plus timestamp, in wire order.
        String signString = String.format(formart, appId, model, agent, channel, orderid, extra, paytype, timestamp, key);

        String sign = MD5Util.MD5(signString);
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putString(model);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(orderid);
        parser.putString(extra);
        parser.putString(paytype);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 3002 comes back through VerifyOrderMessageHandler.
        Message message = new Message(3002, parser.toArray());
        manager.sendMessage(message);

    }

    /**
     * 请求sdk登录(unionid登录)
     * @param params
     */
    public void sendLoginPassportCmd(Object [] params){
        LogUtil.info(TAG, "sendLoginPassportCmd:" + maskParam(params, 4));
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String) params[1]);
        int channel = Integer.parseInt((String) params[2]);
        String accountId = (String)params[3];
        String password = (String)params[4];
        int timestamp = (int)(System.currentTimeMillis() / 1000);
        String key = "SIGN_KEY_PLACEHOLDER";
        String fomat = "appid=%d&agent=%d&channel=%d&unionid=%s&password=%s&timestamp=%d%s";

        // accountId is signed under the unionid label.
        String signString = String.format(fomat, appId, agent, channel, accountId, password, timestamp, key);
        String sign = MD5Util.MD5(signString);

        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(accountId);
        parser.putString(password);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 2015 comes back through LoginPassportMessageHandler.
        Message message = new Message(2015, parser.toArray());
        manager.sendMessage(message);
    }
    /**
     * 请求sdk登录(邮箱登录)
     * @param params
     */
    public void sendLoginEmailCmd(Object [] params){
        LogUtil.info(TAG, "sendLoginEmailCmd:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String) params[1]);
        int channel = Integer.parseInt((String) params[2]);
        String email = (String)params[3];
        String veriycode = (String)params[4];
        String deviceId = (String)params[5];
        int timestamp = (int)(System.currentTimeMillis() / 1000);
        String key = "ORDER_SIGN_KEY_PLACEHOLDER";
        String fomat = "appid=%d&agent=%d&channel=%d&email=%s&veritycode=%s&timestamp=%d%s";

        // deviceId is sent after the verification code but is left out of the signed string.
        String signString = String.format(fomat, appId, agent, channel, email, veriycode, timestamp, key);
        String sign = MD5Util.MD5(signString);

        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(email);
        parser.putString(veriycode);
        parser.putString(deviceId);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 2016 comes back through LoginEmailMessageHandler.
        Message message = new Message(2016, parser.toArray());
        manager.sendMessage(message);
    }

    /**
     * 呼起第三方支付
     * @param params
     */
    public void sendThirdOrderCmd(Object [] params){
        LogUtil.info(TAG, "sendThirdOrderCmd:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        String model = getModel((String)params[1]);
        int agent = Integer.parseInt((String) params[2]);
        int channel = Integer.parseInt((String) params[3]);

        String orderid = (String)params[4];
        // Same rounding as sendPreOrderCmd: "1.5" becomes 150. paytype must parse as an int
        // because it is sent as a number and formatted with %d.
        int money = Math.round(Float.parseFloat((String)params[5]) * 100);
        String extra = (String)params[6];
        int paytype = Integer.parseInt((String)params[7]);
        int timestamp = (int)(System.currentTimeMillis()/1000);
        String key = "ORDER_SIGN_KEY_PLACEHOLDER";
        String formart = "appid=%d&model=%s&agent=%d&channel=%d&orderid=%s&money=%d&extra=%s&paytype=%d&timestamp=%d%s";

        String signString = String.format(formart, appId, model, agent, channel, orderid, money, extra, paytype,timestamp, key);
        String sign = MD5Util.MD5(signString);

        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putString(model);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(orderid);
        parser.putNumber(money);
        parser.putString(extra);
        parser.putNumber(paytype);

        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 3001 comes back through OrderMessageHandler.
        Message message = new Message(3001, parser.toArray());
        manager.sendMessage(message);
    }

    /**
     * Requests the server list (type 2000). The reply is parsed into serverListData for
     * getServerList.
     */
    public void sendServerList(Object [] params){
        LogUtil.info(TAG, "sendSeverList:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String)params[1]);
        int channel = Integer.parseInt((String)params[2]);
        int language = Integer.parseInt((String)params[3]);
        // The device id comes from the SDK manager using the stored activity, so params[4] is
        // never read. activity must have been set, normally by InitializeSocket.
        String deviceid = NPCSdkManager.getInstance().getDeviceid(activity);
        String releaseversion = getReleaseVersion((String)params[5]);
        String model = (String)params[6];
        int isadult = Integer.parseInt((String)params[7]);
        // This key is caller-supplied, and unlike the fixed keys elsewhere it is both signed and
        // sent on the wire.
        String key = (String)params[8];
        int hasRole = Integer.parseInt((String)params[9]);
        String service_region = (String)params[10];

        String sign_format = "%d%d%d%d%s%s%s%s%d%s%s";

        // The values are joined with no separators: appId 1, agent 2, channel 3 and language 0
        // start the string as "1230", followed by the device id, release version, model, key,
        // hasRole, isadult and service_region.
        String signString = String.format(sign_format, appId, agent, channel, language,
                deviceid, releaseversion, model, key, hasRole, isadult, service_region);
        // service_region is only part of the signature; it is not put into the message.
        String sign = MD5Util.MD5(signString);

        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);

        parser.putNumber(language);
        parser.putString(deviceid);
        parser.putString(releaseversion);
        parser.putString(model);
        parser.putString(key);
        parser.putNumber(hasRole);
        parser.putNumber(isadult);
        parser.putString(sign);

        // ServerMessageHandler handles the 2000 reply and stores the parsed XML in serverListData.
        Message message = new Message(2000, parser.toArray());
        manager.sendMessage(message);
    }
    /**
     * 服务器分区列表
     * @param params
     */
    public void sendServerPageList(Object [] params){
        LogUtil.info(TAG, "sendSeverPageList");
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String)params[1]);
        int channel = Integer.parseInt((String)params[2]);
        int language = Integer.parseInt((String)params[3]);
        String deviceid = NPCSdkManager.getInstance().getDeviceid(activity);
        String releaseversion = getReleaseVersion((String)params[5]);
        String model = (String)params[6];
        // The indexes are out of order: serverId is at 7, hasRole at 8, level at 9 and isAdult at
        // 10, and params[4] is not read.
        int hasRole = Integer.parseInt((String)params[8]);
        int level = Integer.parseInt((String)params[9]);
        int isAdult = Integer.parseInt((String)params[10]);
        int serverId = Integer.parseInt((String)params[7]);
        String unionid = (String)params[11];


        String sign_format = "%d%d%d%d%s%s%s%d%d%d%s%s";

        // The signature ends with serverId and unionid. serverId is sent last on the wire, and
        // unionid is not sent at all.
        String signString = String.format(sign_format, appId, agent, channel, language, deviceid,
                releaseversion, model, hasRole, level, isAdult, serverId, unionid);
        String sign = MD5Util.MD5(signString);

        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putNumber(language);
        parser.putString(deviceid);
        parser.putString(releaseversion);
        parser.putString(model);
        parser.putNumber(hasRole);
        parser.putNumber(level);
        parser.putNumber(isAdult);
        parser.putNumber(serverId);
        parser.putString(sign);

        // ServerPageMessageHandler handles the 2001 reply and sets serverPageListData.
        Message message = new Message(2001, parser.toArray());
        manager.sendMessage(message);
    }

    /**
     * 游客登陆请求
     * @param params
     */
    public void sendGuestLoginCmd(Object [] params){
        LogUtil.info(TAG, "sendGuestLoginCmd:" + Arrays.toString(params));
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String)params[1]);
        int channel = Integer.parseInt((String)params[2]);
        String uuid = (String)params[3];
        // idSign is the MD5 of the uuid itself, and it is then signed again inside the full
        // signature.
        String idSign = MD5Util.MD5(uuid);
        int timestamp = (int)(System.currentTimeMillis() / 1000);
        String key = "SIGN_KEY_PLACEHOLDER";
        String fomat = "appid=%d&agent=%d&channel=%d&id=%s&idsign=%s&timestamp=%d%s";

        String signString = String.format(fomat, appId, agent, channel, uuid, idSign, timestamp, key);
        String sign = MD5Util.MD5(signString);
        // 日志中不输出签名密钥
        LogUtil.info(TAG, String.format(fomat, appId, agent, channel, uuid, idSign, timestamp, ""));
        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(uuid);
        parser.putString(idSign);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The reply to type 2010 comes back through GuestLoginMessageHandler.
        Message message = new Message(2010, parser.toArray());
        manager.sendMessage(message);

    }

    /**
     * 注册 / 登陆
     * @param params
     */
    public void sendLoginRegCmd(Object [] params, int type){
        LogUtil.info(TAG, "sendLoginRegCmd:" + maskParam(params, 4) + " " + type);
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String)params[1]);
        int channel = Integer.parseInt((String)params[2]);
        String username = (String)params[3];
        String password = (String)params[4];

        int timestamp = (int)(System.currentTimeMillis() / 1000);
        String key = "SIGN_KEY_PLACEHOLDER";
        String fomat = "appid=%d&agent=%d&channel=%d&username=%s&password=%s&timestamp=%d%s";
        String signString = String.format(fomat, appId, agent, channel, username, password, timestamp, key);
        String sign = MD5Util.MD5(signString);

        DataParser parser = new DataParser();
        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(username);
        parser.putString(password);
        parser.putNumber(timestamp);
        parser.putString(sign);

        // The caller's type becomes the message type. Handlers are registered only for 2013 and
        // 2014, so replies to any other type are not routed by this class.
        Message message = new Message(type, parser.toArray());
        manager.sendMessage(message);
    }

    /**
     * Formats params for logging with one entry replaced. For example, ["1","2","3","bob","pw"]
     * with index 4 gives "[1, 2, 3, bob, ***]". A null array or an index out of range gives the
     * plain Arrays.toString result.
     */
    private static String maskParam(Object[] params, int index){
        if(params == null || index < 0 || index >= params.length)
            return Arrays.toString(params);
        // The clone keeps the mask from altering the caller's array, which is still signed and
        // sent after logging.
        Object[] copy = params.clone();
        copy[index] = "***";
        return Arrays.toString(copy);
    }

    /**
     * Works only in this order: stop nulls manager, so the guard in connect passes and a fresh
     * manager is built with the current ip and port.
     */
    public  void restartSocket()
    {
        stop();
        connect();
    }

    /**
     * 三方登陆
     * @param params
     */
    public void sendThirdLoginCmd(Object [] params){
        LogUtil.info(TAG, "sendThirdLoginCmd:" + maskParam(params, 4));
        int appId = Integer.parseInt((String)params[0]);
        int agent = Integer.parseInt((String)params[1]);
        int channel = Integer.parseInt((String)params[2]);
        String username = (String)params[3];
        String password = (String)params[4];
        String info = (String)params[5];
        String type = (String)params[6];

        // The device id is looked up here rather than taken from params, and it is both signed and
        // sent.
        String deviceid = NPCSdkManager.getInstance().getDeviceid(activity);
        int timestamp = (int)(System.currentTimeMillis() / 1000);
        String key = "SIGN_KEY_PLACEHOLDER";
        String fomat = "appid=%d&agent=%d&channel=%d&id=%s&idsign=%s&extra=%s&deviceid=%s&type=%s&timestamp=%d%s";

        // username and password are signed under the id and idsign labels; info goes in as extra.
        String signString = String.format(fomat, appId, agent, channel, username, password, info, deviceid, type, timestamp, key);
        String sign = MD5Util.MD5(signString);

        DataParser parser = new DataParser();

        parser.putNumber(appId);
        parser.putNumber(agent);
        parser.putNumber(channel);
        parser.putString(username);
        parser.putString(password);
        parser.putString(info);
        parser.putString(deviceid);
        parser.putString(type);
        parser.putNumber(timestamp);
        parser.putString(sign);
        // The reply to type 2011 comes back through ThirdLoginMessageHandler.
        Message message = new Message(2011, parser.toArray());
        manager.sendMessage(message);
    }

    /**
     * Looks up one flattened list from the last server-list reply. It returns null when no list
     * has been parsed yet, when key is null, or when the key is absent.
     */
    public Object[] getServerList(String key){
        LogUtil.info(TAG, "getServerList: " + key);
        LogUtil.info(TAG, "getServerList:  1:" + serverListData);
        if(serverListData == null)
            return null;

        if(key == null)
            return null;

        // The "notices" key is synthetic: it gathers the first entry of four notice lists into
        // fixed slots 0 to 3 and leaves a slot null when its list is missing.
        if(key.equalsIgnoreCase("notices")){
            int count = 4;
            Object []values = new Object[count];
            if(serverListData.get("notice") != null)
                values[0] = serverListData.get("notice").get(0);

            if(serverListData.get("platformnotice") != null)
                values[1] = serverListData.get("platformnotice").get(0);

            if(serverListData.get("othernotice") != null)
                values[2] = serverListData.get("othernotice").get(0);

            if (serverListData.get("areanotice") != null)
                values[3] = serverListData.get("areanotice").get(0);

            return values;
        }
        // Any other key returns the whole list for that element name, as gathered by parseXmlNode.
        List<String> datas = serverListData.get(key);

        if(datas == null)
            return null;

        LogUtil.info(TAG, "getServerList value: " + Arrays.toString(datas.toArray()));
        return datas.toArray();
    }

    /**
     * Same lookup as getServerList for the zone data, with no synthetic keys; it returns null
     * before a successful 2001 reply or after a failed one.
     */
    public Object[] getServerPageList(String key){
        if(serverPageListData == null)
            return null;

        if(key == null)
            return null;

        List<String> datas = serverPageListData.get(key);
        if(datas == null)
            return null;

        return datas.toArray();
    }

    /**
     * Sets activity, ip and port from params[0] and params[1], then connects. Any failure, such as
     * a non-numeric port, is logged and swallowed, so the caller gets no error.
     */
    public void InitializeSocket(Activity act, Object []params){
        try{
            activity = act;
            ip = (String)params[0];
            port = Integer.parseInt(((String)params[1]));
            connect();
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.error(TAG, e.getMessage());
        }
    }

    /**
     * Safe to call with no manager; it always clears connected and manager so that connect can
     * build a new one.
     */
    public void stop(){
        LogUtil.info(TAG, "gamesocket stop");
        if(manager != null)
            manager.stop();
        connected = false;
        manager = null;
    }

    /**
     * Flattens the server's XML reply into a map from element name to text values. It returns null
     * on null input or on any parse failure, which the handlers turn into code -1.
     */
    public Map<String, List<String>> parseServerXml(String xml){
        SAXReader reader = new SAXReader();
        // 不解析外部实体
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Map<String, List<String>> map = new HashMap<String, List<String>>();

        // The reader and map are built before this check, but null input returns null without
        // using them.
        if(xml == null)
            return null;
        try{
            InputStream inputStream = new ByteArrayInputStream(xml.getBytes("utf-8"));
            Document document = reader.read(inputStream);
            Element root = document.getRootElement();
            // Only the ret and msg children of the root are walked, into the same map. If either
            // is missing, parseXmlNode gets null and throws, and the catch returns null.
            parseXmlNode(root.element("ret"), map, 0);
            parseXmlNode(root.element("msg"), map, 0);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
        return map;
    }

    /**
     * Walks one element into map and returns text only to parents at depth 1 or more. For example,
     * ret holding "200" gives ret→["200"]; msg holding notice "hi" and servers with two s children
     * "a" and "b" gives notice→["hi"], servers→["a","b"] and msg→[]. The return value matters only
     * when this node sits at depth 2 or deeper.
     */
    private String parseXmlNode(Element node, Map<String, List<String>> map, int depth){
        String name = node.getName();
        List<Element> elements = node.elements();

        if(elements.size() == 0){
            if(node.hasContent()){
                // At depth 2 and below, leaves are not stored under their own name; their text
                // goes back for the parent's list instead.
                if(depth >= 2){
                    return node.getText();
                }

                List<String> list = null;

                // Repeated leaf names at depth 0 or 1 collect into one list, so two notice
                // elements give two entries. A leaf with no content is skipped here.
                if(map.get(name) != null){
                    list = map.get(name);
                }else{
                    list = new ArrayList<String>();
                }
                list.add(node.getText());

                if(!map.containsKey(name)){
                    map.put(name, list);
                }
            }
        }else{
            int childDepth = depth + 1;
            List<String> list  = new ArrayList<String>();
            for(int i = 0; i < elements.size(); i++){
                Element e = elements.get(i);
                String childText = parseXmlNode(e, map, childDepth);
                // Child text is collected only for nodes at depth 1 or more. Top-level ret and msg
                // therefore map to an empty list whenever they have children, while a depth-2
                // element that itself has children adds an empty string.
                if(childDepth > 1){
                    list.add(childText);
                }
            }
            // put replaces any earlier entry with the same name, so a later parent element
            // overwrites both earlier leaf values and earlier lists.
            map.put(name, list);
        }
        return "";
    }

    /**
     * Reports the static flag kept by NetBroadcastReceiver; this class never updates it.
     */
    public boolean netEnable(){
        return NetBroadcastReceiver.netEnable;
    }


    /**
     * Claims the reply types of most requests, but its process does nothing and returns false.
     * connect never registers it.
     */
    public class TotalMessageHandler implements IMessageHandler{
        @Override
        public int[] getType() {
            return new int[]{2000, 2001, 2010, 2011, 2012, 2013, 2014, 3001, 3000, 4000, 4001};
        }

        @Override
        public boolean process(Message message) {
            return false;
        }
    }

    /**
     * 服务器列表回应
     */
    public class ServerMessageHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            // Logs the raw content object before decoding the code and body.
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));
            // A 200 code whose body fails to parse is reported as -1. Any other code is passed
            // through unchanged, and serverListData keeps its old value.
            if(code == 200){   //表示正常
                serverListData = parseServerXml(body);
                if(serverListData == null)
                    code = -1;
            }

            // getType()[0] is 2000, so MessageManager always sees this reply under the request's
            // type.
            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2000};
        }
    }

    /**
     * Reply handler for type 5000; it relays the code and body unchanged to MessageManager.
     */
    public class ReqEmailCodeHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));

            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{5000};
        }
    }

    /**
     * Reply handler for type 2020 from sendPhoneBindCmd; it relays the code and body unchanged.
     */
    public class PhoneCodeBindHandler implements IMessageHandler{

        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));

            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2020};
        }
    }

    /**
     * Reply handler for type 5001 from sendVerifyEmailCodeCmd; it relays the code and body
     * unchanged.
     */
    public class VerifyEmailCodeHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));

            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{5001};
            
        }
    }
    
    /**
     * Reply handler for type 2023 from sendEmailBind; it relays the code and body unchanged.
     */
    public class EmailBindHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));

            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2023};
        }
    }
    /**
     * Reply handler for type 2024 from sendEmailModPwd; it relays the code and body unchanged.
     */
    public class EmailModPwdHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));

            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2024};
        }
    }

    /**
     * Reply handler for type 2021 from sendPhoneModPwd; it relays the code and body unchanged.
     */
    public class PhoneModPwdHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));

            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2021};
        }
    }

    /**
     * Reply handler for type 2022 from sendRealNameAuth; it relays the code and body unchanged.
     */
    public class RealNameAuthHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));

            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2022};
        }
    }

    /**
     * Reply handler for type 4001 from sendVerifyCodeCmd. It logs only the type, not the raw
     * content, then relays the code and body.
     */
    public class VerifyCodeMessageHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg replay " + getType()[0]);
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));

            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{4001};
        }
    }

    /**
     * Reply handler for type 4000 from sendReqCodeCmd, relaying the code and body the same way as
     * the 4001 handler.
     */
    public class ReqCodeMessageHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg replay " + getType()[0]);
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));

            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{4000};
        }
    }
    /**
     * 服务器分区回应
     */
    public class ServerPageMessageHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", code, body));

            // Unlike the 2000 handler, any non-200 code or unparsable body clears
            // serverPageListData and is reported as -1, so callers cannot see the server's own
            // error code.
            serverPageListData = code == 200 ? parseServerXml(body) : null;
            if(serverPageListData != null){
                messageManager.receiveMessage(getType()[0], 200, body);
            }else{
                messageManager.receiveMessage(getType()[0], -1, body);
            }
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2001};
        }
    }

    /**
     * 游客登录接收
     */
    public class GuestLoginMessageHandler implements IMessageHandler{

        /**
         * Reply handler for type 2010 from sendGuestLoginCmd; it relays the code and body
         * unchanged.
         */
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));

            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2010};
        }
    }

    /**
     * Reply handler for type 2012 from sendCodeLoginCmd; it relays the code and body unchanged.
     */
    public class CodeLoginMessageHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));

            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2012};
        }
    }


    public class LoginRegMessageHandler implements IMessageHandler{
        /**
         * Fixed at construction, and used both for routing through getType and as the type
         * reported to MessageManager.
         */
        private int type = 0;
        public LoginRegMessageHandler(int type){
            this.type = type;
        }
        @Override
        public boolean process(Message message) {
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", code, body));

            // The type comes from the constructor, so the 2013 and 2014 instances each report
            // under their own number.
            messageManager.receiveMessage(getType()[0], code, body);
            
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{type};
        }

    }

    /**
     * Reply handler for type 2011 from sendThirdLoginCmd; it relays the code and body unchanged.
     */
    public class ThirdLoginMessageHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", code, body));

            messageManager.receiveMessage(getType()[0], code, body);

            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2011};
        }
    }

    /**
     * Reply handler for type 3001 from sendThirdOrderCmd; it relays the code and body unchanged.
     */
    public class OrderMessageHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", code, body));
            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int [] getType(){
            return new int[] {3001};
        }
    }

    /**
     * Reply handler for type 3000 from sendPreOrderCmd; it relays the code and body unchanged.
     */
    public class PreOrderMessageHandler implements IMessageHandler{

        @Override
        public boolean process(Message message) {
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", code, body));
            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{3000};
        }
    }

    /**
     * Reply handler for type 3002 from sendVerifyOrderCmd; it relays the code and body unchanged.
     */
    public class VerifyOrderMessageHandler implements IMessageHandler{

        @Override
        public boolean process(Message message) {
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", code, body));
            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{3002};
        }
    }

    /**
     * Reply handler for type 2016 from sendLoginEmailCmd; it relays the code and body unchanged.
     */
    public class LoginEmailMessageHandler implements IMessageHandler{

        @Override
        public boolean process(Message message) {
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", code, body));
            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }


        @Override
        public int[] getType() {
            return new int[]{2016};
        }
    }

    /**
     * Reply handler for type 2015 from sendLoginPassportCmd; it relays the code and body
     * unchanged.
     */
    public class LoginPassportMessageHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            LogUtil.info(TAG, String.format("p1:%s p2:%s ", code, body));
            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            return new int[]{2015};
        }
    }

    public class InitCmdMessageHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            // The init reply carries four fields that must be read in this order: code, status
            // body, app model and a JSON config string.
            DataParser parser = new DataParser(message.getContent());
            int code = parser.getNumber();
            String body = parser.getString();
            String appModel = parser.getString();
            String serverConfig = parser.getString();

            LogUtil.info(TAG, String.format("p1:%s p2:%s  p3:%s  p4:%s", code, body, appModel, serverConfig));

            //判断初始化是否成功
            if(!"success".equalsIgnoreCase(body)){
                // Any body other than "success", ignoring case, is reported as -21 in place of the
                // server code, and model, release version and config are left untouched.
                messageManager.receiveMessage(getType()[0], -21, body);
                return true;
            }

            //APP版本配置
            switch (appModel){
                // Only these three app models set model and releaseVersion, both here and in
                // GlobalConfig. Any other value leaves them as they were, so getModel and
                // getReleaseVersion keep returning the caller's values if nothing was set earlier.
                case "release":
                    model = appModel;
                    releaseVersion = "0.0.9";
                    GlobalConfig.model = model;
                    GlobalConfig.releaseVersion = releaseVersion;
                    break;

                case "review":
                    model = appModel;
                    releaseVersion = "1.0.0";
                    GlobalConfig.model = model;
                    GlobalConfig.releaseVersion = releaseVersion;
                    break;

                case "debug":
                    model = appModel;
                    releaseVersion = "1.0.9";
                    GlobalConfig.model = model;
                    GlobalConfig.releaseVersion = releaseVersion;
                    break;
            }
            //从服务器获取的 手机端配置
            boolean isOK = false;

            // A config is used only if it parses as JSON and has an "android" object; isOK records
            // that, and the stored copy is tried otherwise.
            if(serverConfig != null && !"".equalsIgnoreCase(serverConfig)){
                try{
                    appConfig = new JSONObject(serverConfig);
                    if(appConfig.has("android")){
                        LogUtil.info(TAG, "使用serverconfig");
                        JSONObject ap_config = appConfig.getJSONObject("android");
                        GlobalConfig.resetAppConfig(ap_config);
                        //存储android serverconfig

                        String encodedConfig = Base64.encode(serverConfig.getBytes());
                        LogUtil.info(TAG, "appconf encode:" + encodedConfig);
                        SharedPreferencesUtil.save(activity, "appconf", "sdkconfig", encodedConfig);
                        isOK = true;
                    }else{
                        // A config without an "android" entry clears appConfig and falls through
                        // to the stored copy.
                        appConfig = null;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            //使用本地存储的appconf
            if(!isOK){
                // Reached when the server config was empty, failed to parse or had no android
                // entry. It loads the last saved config and applies its android part the same way;
                // a stored value that fails to decode or parse is only logged.
                String appConfigStr = SharedPreferencesUtil.find(activity,"appconf", "sdkconfig");
                if(appConfigStr != null){
                    try{
                        String decodeStr = "";
                        LogUtil.info(TAG, "读取本地appconf");
                        decodeStr = new String(Base64.decode(appConfigStr));
                        // Logs the stored, still-encoded string rather than the decoded one.
                        LogUtil.info(TAG, "appconf decode:" + appConfigStr);
                        appConfig = new JSONObject(decodeStr);
                        if(appConfig.has("android")) {
                            LogUtil.info(TAG, "没有serverConfig 使用本地存档");
                            JSONObject ap_config = appConfig.getJSONObject("android");
                            GlobalConfig.resetAppConfig(ap_config);
                        } else {
                            appConfig = null;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

          
            // The success path reports the server's own code, whether or not any config was
            // applied.
            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int [] getType(){
            return new int [] {1100};
        }
    }

    public class CAStopMessageHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            // Marks the connection as live as soon as a type 10 message arrives, before the
            // content is decoded.
            connected = true;
            LogUtil.info(TAG, "InitMessageHandler msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());

            int code = parser.getNumber();
            String body = parser.getString();


            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));
            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            // Type 10 is not requested by any send method here; it arrives from the server
            // unprompted.
            return new int[]{10};
        }
    }

    public class sdkConfigMessageHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            LogUtil.info(TAG, "sdkConfigMessageHandler msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());

            int code = parser.getNumber();
            String body = parser.getString();


            LogUtil.info(TAG, String.format("p1:%s p2:%s", code, body));
            messageManager.receiveMessage(getType()[0], code, body);
            return true;
        }

        @Override
        public int[] getType() {
            // Type 2 is also not requested here; its code and body are relayed unchanged.
            return new int[]{2};
        }
    }


    public class InitMessageHandler implements IMessageHandler{
        @Override
        public boolean process(Message message) {
            // A type 3 message marks the connection live, as type 10 does.
            connected = true;
            LogUtil.info(TAG, "InitMessageHandler msg:" + message.getContent().toString());
            DataParser parser = new DataParser(message.getContent());

            String appKey = parser.getString();
            String uuid = parser.getString();
            String clientIp = parser.getString();
            // A local variable that shadows the port field, so the port value received here does
            // not change the endpoint used by connect.
            int port = parser.getNumber();
            int time = parser.getNumber();
            String encrypt = parser.getString();

            LogUtil.info(TAG, String.format("appKey:%s uuid:%s clientIp:%s port:%d time:%d encrypt:%s",
                    appKey, uuid, clientIp, port, time, encrypt));

            // Unlike the other handlers, this reports a fixed code 200 and passes the six decoded
            // values as an Object array instead of a body string.
            messageManager.receiveMessage(3, 200, new Object[]{
                    appKey, uuid, clientIp, port, time, encrypt
            });
            return true;
        }

        @Override
        public int [] getType(){
            return new int [] {3};
        }

    }

}
