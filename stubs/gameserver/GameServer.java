package gameserver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the game's server (not rebuilt here): a plain loopback TCP server speaking
 * game.socket.SocketConnection's packet framing (int id, int type, int body length, body). It
 * skips the optional forward header ("tgw_l7_forward", Host line, padding) and sends each packet
 * back as it came, pings (type 0) included. Run: java gameserver.GameServer PORT
 */
public class GameServer implements Runnable {
	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(args.length>0?Integer.parseInt(args[0]):0);
		System.out.println("game server on 127.0.0.1:"+server.getPort());
		server.run();
	}

	public GameServer(int port) throws IOException {
		server = new ServerSocket(port,8,InetAddress.getLoopbackAddress());
	}

	/** Serves on a background thread; returns this. */
	public GameServer start() {
		Thread t = new Thread(this,"gameserver");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {;}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Host named by the last forward header received, null when none came. */
	public volatile String forwardHost;

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				},"gameserver-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {;}
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			in.mark(16);
			byte[] head = new byte[12];
			in.readFully(head);
			if ("tgw_l7_forwa".equals(new String(head,"ISO-8859-1"))) {
				readLine(in);
				String line;
				while ((line = readLine(in)).length()>0) {
					if (line.startsWith("Host:")) forwardHost = line.substring(5);
				}
				readLine(in);
			} else {
				in.reset();
			}
			while (true) {
				int id = in.readInt();
				int type = in.readInt();
				int len = in.readInt();
				byte[] body = new byte[Math.max(0,len)];
				in.readFully(body);
				out.writeInt(id);
				out.writeInt(type);
				out.writeInt(len);
				out.write(body);
				out.flush();
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			try {
				s.close();
			} catch (IOException e) {;}
		}
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read())>=0&&c!='\n') {
			if (c!='\r') sb.append((char)c);
		}
		return sb.toString();
	}

	private final ServerSocket server;
}
