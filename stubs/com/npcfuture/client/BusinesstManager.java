package com.npcfuture.client;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NPC SDK client's connection: one TCP connection (see {@link Message} for the wire format).
 * start() connects on its own thread; messages sent before the connection is up wait for it. Each received
 * message goes to the handlers whose getType() holds its type. After a quiet heartbeat interval an empty
 * message of type 0 is sent (the server echoes it); a connection that fails, ends or stays silent for the
 * read time-out is reported as CONNECT_CLOSED. stop() closes it without a report.
 */
public class BusinesstManager {
    private static final String TAG = "BusinesstManager";
    private final ConnectConfig config;
    private final List<IMessageHandler> handlers;
    private final ISocketEventListener listener;
    private final List<Message> pending = new ArrayList<Message>();
    private Socket socket;
    private DataOutputStream out;
    private volatile boolean running;

    public BusinesstManager(ConnectConfig config, List<IMessageHandler> handlers, ISocketEventListener listener) {
        this.config = config;
        this.handlers = handlers;
        this.listener = listener;
    }

    public void start() {
        running = true;
        Thread thread = new Thread(this::run, "sdk-socket");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(config.ip, config.port), config.connectTimeout);
            s.setSoTimeout(config.heartbeat);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            synchronized (this) {
                if (!running)
                    return;
                socket = s;
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                for (Message message : pending)
                    message.write(out);
                pending.clear();
            }
            listener.onEvents(ISocketEventListener.a_2.CONNECTED);
            long last = System.currentTimeMillis();
            while (running) {
                try {
                    Message message = Message.read(in);
                    last = System.currentTimeMillis();
                    dispatch(message);
                } catch (SocketTimeoutException e) {
                    if (System.currentTimeMillis() - last >= config.readTimeout)
                        break;
                    sendMessage(new Message(0, new byte[0]));
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "connection: " + e);
        } finally {
            close(s);
            boolean report;
            synchronized (this) {
                report = running;
                running = false;
            }
            if (report)
                listener.onEvents(ISocketEventListener.a_2.CONNECT_CLOSED);
        }
    }

    private void dispatch(Message message) {
        for (IMessageHandler handler : handlers) {
            for (int type : handler.getType()) {
                if (type != message.getType())
                    continue;
                try {
                    handler.process(message);
                } catch (RuntimeException e) {
                    Log.e(TAG, "handler for " + type + ": " + e);
                }
            }
        }
    }

    public synchronized void sendMessage(Message message) {
        if (out == null) {
            if (running)
                pending.add(message);
            return;
        }
        try {
            message.write(out);
        } catch (IOException e) {
            close(socket);
        }
    }

    public synchronized void stop() {
        running = false;
        out = null;
        if (socket != null)
            close(socket);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
