package sdkserver;

import com.npcfuture.client.DataParser;
import com.npcfuture.client.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the platform's SDK server (sign-in, server lists, billing are not rebuilt): a plain server on
 * loopback speaking the com.npcfuture.client transport. On connect it sends the init message (type 3); it
 * answers each request type GameSocket listens for with a code (200 when done) and text, reading the request
 * values in the order GameSocket writes them. Accounts, sent codes, binds and orders live in memory; a code
 * sent "by SMS or mail" is printed. Every known order is answered unpaid ({@link #UNPAID}).
 * Run: {@code java sdkserver.SdkServer [port [gamePort]]}.
 */
public class SdkServer {
    public static final int UNPAID = 402;
    private final ServerSocket listener;
    private final List<Socket> clients = new ArrayList<Socket>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> binds = new HashMap<String, String>();
    private final Set<String> orders = new HashSet<String>();
    private final Map<Integer, List<Object>> requests = new HashMap<Integer, List<Object>>();
    private final SecureRandom random = new SecureRandom();
    private int orderCount;
    /** The init reply's android settings (JSON; empty for none), the server list and the server page list (XML). */
    public volatile String appConfig = "";
    public volatile String serverListXml;
    public volatile String pageListXml = "<root><ret>200</ret><msg><page>1|1-10</page></msg></root>";

    /** Listens on 127.0.0.1:port (0 for any free port); the server list names a game server on gamePort. */
    public SdkServer(int port, int gamePort) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serverListXml = "<root><ret>200</ret><msg><notice>Welcome</notice><server>1|Server 1|127.0.0.1|"
                + gamePort + "|1</server></msg></root>";
        Thread thread = new Thread(this::accept, "sdk-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** The values of the last request of a type, or null. */
    public synchronized List<Object> request(int type) {
        return requests.get(type);
    }

    /** Stops listening and closes every connection. */
    public void close() throws IOException {
        listener.close();
        synchronized (clients) {
            for (Socket client : clients)
                client.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = listener.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                Thread thread = new Thread(() -> serve(client), "sdk-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
            DataParser init = new DataParser();
            init.putString("sankuo");
            init.putString(UUID.randomUUID().toString());
            init.putString(client.getInetAddress().getHostAddress());
            init.putNumber(client.getPort());
            init.putNumber((int) (System.currentTimeMillis() / 1000));
            init.putString("md5");
            new Message(3, init.toArray()).write(out);
            while (true) {
                Message reply = answer(Message.read(in));
                if (reply != null)
                    reply.write(out);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized Message answer(Message request) {
        List<Object> f = new ArrayList<Object>();
        DataParser parser = new DataParser(request.getContent());
        while (parser.hasMore())
            f.add(parser.getValue());
        int type = request.getType();
        requests.put(type, f);
        switch (type) {
            case 0: return request;  // heartbeat
            case 1100: return reply(type, 200, "success", "release", appConfig);
            case 2000: return reply(type, 200, serverListXml);
            case 2001: return reply(type, 200, pageListXml);
            case 2010: return signedIn(type, "guest_" + f.get(3));
            case 2011: return signedIn(type, f.get(7) + "_" + f.get(3));
            case 2013: case 2015:
                return f.get(4).equals(passwords.get(f.get(3))) ? signedIn(type, f.get(3))
                        : reply(type, 401, "wrong name or password");
            case 2014:
                return passwords.putIfAbsent((String) f.get(3), (String) f.get(4)) == null ? signedIn(type, f.get(3))
                        : reply(type, 409, "name taken");
            case 2012: case 2016:
                return codeOk(f.get(3), f.get(4)) ? signedIn(type, f.get(3)) : reply(type, 401, "wrong code");
            case 2020: case 2023:
                if (!codeOk(f.get(3), f.get(5)))
                    return reply(type, 401, "wrong code");
                binds.put((String) f.get(4), (String) f.get(3));
                return reply(type, 200, "bound");
            case 2021: case 2024:
                if (!codeOk(binds.get(f.get(5)), f.get(6)))
                    return reply(type, 401, "wrong code");
                passwords.put((String) f.get(3), (String) f.get(4));
                return reply(type, 200, "changed");
            case 2022:
                return ((String) f.get(5)).length() == 18 ? reply(type, 200, "verified") : reply(type, 400, "bad id card");
            case 3000:
                String id = "order" + (++orderCount);
                orders.add(id);
                return reply(type, 200, id);
            case 3001: case 3002:
                return orders.contains(f.get(4)) ? reply(type, UNPAID, "unpaid") : reply(type, 404, "no such order");
            case 4000: case 5000:
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put((String) f.get(5), code);
                System.out.println("SdkServer: code for " + f.get(5) + " is " + code);
                return reply(type, 200, "sent");
            case 4001: case 5001:
                return codeOk(f.get(5), f.get(7)) ? reply(type, 200, "verified") : reply(type, 401, "wrong code");
        }
        return null;
    }

    private boolean codeOk(Object target, Object code) {
        return code != null && code.equals(codes.get(target));
    }

    private static Message signedIn(int type, Object uid) {
        return reply(type, 200, "{\"uid\":\"" + uid + "\"}");
    }

    private static Message reply(int type, int code, String... texts) {
        DataParser parser = new DataParser();
        parser.putNumber(code);
        for (String text : texts)
            parser.putString(text);
        return new Message(type, parser.toArray());
    }

    public static void main(String[] args) throws Exception {
        SdkServer server = new SdkServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("SdkServer on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
