/*
 * Exchanges length-prefixed frames with a server on its own thread. Every frame starts with three
 * big-endian ints: sequence, command and body length. The thread connects, sends an optional
 * handshake, and then loops about every 10 ms: it queues a ping when idle, flushes queued frames
 * and parses incoming bytes into received frames. Game code calls send and readPacket, which share
 * the two queues under their locks.
 */
package game.socket;

import adapter.AdaSocket;

import common.LinkedDeque;

import engine.ColorTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SocketConnection implements Runnable {
	/**
	 * Interrupting ends Thread.sleep with InterruptedException, and the finally block then closes
	 * the socket.
	 */
	public void close() {
		running = false;
		thread.interrupt();
	}

	public SocketConnection(String host,int port,int timeout,int pingInterval) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.pingInterval = pingInterval;
		lastRecvTime = lastSendTime = System.currentTimeMillis();
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * If nothing has been received for longer than timeout, sequence and command are both -1. An
	 * empty queue gives command 0. Otherwise the 8-byte id/type prefix is stripped, so a 20-byte
	 * entry loads a 12-byte body.
	 */
	public void readPacket(ByteReader reader) {
		long currentTime = System.currentTimeMillis();
		if (currentTime-lastRecvTime>timeout) {
			reader.setSequence(-1);
			reader.setCommand(-1);
			return;
		}
		byte[] buf = null;
		synchronized(recvQueue) {
			if (recvQueue.size()>0) {
				buf = (byte[])recvQueue.removeFirst();
			}
		}		
		if (buf!=null) {
			reader.setSequence(readInt(buf,0));
			reader.setCommand(readInt(buf,4));
			reader.load(buf,8,buf.length-8);
		} else {
			reader.setCommand(0);
		}
	}

	/**
	 * Returns false once nothing has been sent for longer than timeout. For example, a 5-byte body
	 * becomes a 17-byte frame whose length field is 5.
	 */
	public boolean send(ByteWriter writer) {
		long elapse = System.currentTimeMillis()-lastSendTime;
		if (elapse>timeout) return false;
		byte[] buf = new byte[12+writer.getSize()];
		writeInt(buf,0,writer.getSequence());
		writeInt(buf,4,writer.getCommand());
		writeInt(buf,8,buf.length-12);		
		writer.copyTo(buf,12);
		synchronized(sendQueue) {
			sendQueue.addLast(buf);
		}
		return true;
	}

	@Override
	public void run() {
		try {
			socket = new AdaSocket(host,port);
			output = socket.getOutputStream();
			input = socket.getInputStream();
			sendHandshake();
			while (running) {
				// 检测超时发送ping包
				long currentTime = System.currentTimeMillis();
				// A ping is queued when pingInterval ms have passed since the last send.
				// emptyHeader is a frame with sequence 0, command 0 and an empty body.
				if (currentTime-pingInterval>lastSendTime) {
					lastSendTime = currentTime;
					synchronized(sendQueue) {
						sendQueue.addLast(emptyHeader);
					}
				}
				flushSendQueue();	
				readIncoming();
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {

		} catch (Exception e) {
			e.printStackTrace(System.out);
			// Zeroing both times makes every later send return false and readPacket report -1.
			lastSendTime = 0;
			lastRecvTime = 0;
		} finally {
			if (socket!=null) {
				socket.close();
			}
			socket = null;
		}
	}

	private int readInt(byte[] buf,int offset) {
		int ch1 = buf[offset++]&0xff;
		int ch2 = buf[offset++]&0xff;
		int ch3 = buf[offset++]&0xff;
		int ch4 = buf[offset++]&0xff;
		return((ch1<<24)|(ch2<<16)|(ch3<<8)|(ch4<<0));
	}

	private void writeInt(byte[] buf,int offset,int v) {
		buf[offset++] = (byte)((v>>>24)&0xff);
		buf[offset++] = (byte)((v>>>16)&0xff);
		buf[offset++] = (byte)((v>>>8)&0xff);
		buf[offset++] = (byte)((v>>>0)&0xff);
	}

	private void flushSendQueue() throws IOException {
		while (true) {
			byte[] buf = null;
			synchronized(sendQueue) {
				if (sendQueue.size()<=0) break;
				buf = (byte[])sendQueue.removeFirst();
			}
			output.write(buf);
			output.flush();
			lastSendTime = System.currentTimeMillis();
		}
	}

	private void readIncoming() throws IOException {
		// Parsing keeps its state in headerRead across calls. A header is taken only when 12 bytes
		// are available, and a body only once all of it has arrived. A command-0 header is dropped
		// as soon as it is read.
		while (input.available()>0) {
			lastRecvTime = System.currentTimeMillis();
			if (!headerRead&&input.available()>=12) {
				packetId = input.readInt();
				packetType = input.readInt();
				bodyLength = input.readInt();
				if (bodyLength<0) {
					throw new IOException("Invalid packet length "+bodyLength);
				}
				headerRead = true;
				if (packetType==0) {
					headerRead = false;
					continue;
				}
			}
			if (!headerRead) break;
			if (input.available()>=bodyLength) {
				// The id and type are prepended so readPacket can recover them from the first 8
				// bytes.
				byte[] buf = new byte[8+bodyLength];
				writeInt(buf,0,packetId);
				writeInt(buf,4,packetType);
				input.read(buf,8,bodyLength);
				synchronized(recvQueue) {
					recvQueue.addLast(buf);
				}
				headerRead = false;
			}
		}
	}	

	/**
	 * Sent only when protocolHead is set. The text is padded with spaces to 254 characters and
	 * then ends with CRLF, making exactly 256.
	 */
	private void sendHandshake() throws IOException {
		String head = ColorTable.getString("protocolHead");
		if (head==null||head.length()<1) return;
		StringBuffer sb = new StringBuffer();
		sb.append("tgw_l7_forward\r\n");
		sb.append("Host:").append(head).append("\r\n");
		sb.append("\r\n");
		while (sb.length()<256-2) {
			sb.append(' ');
		}
		sb.append("\r\n");
		System.out.println(sb.toString());
		output.write(sb.toString().getBytes());
	}

	private AdaSocket socket;
	private DataOutputStream output;
	private DataInputStream input;
	private boolean headerRead;
	private int packetType;
	private int packetId;
	private int bodyLength;
	private LinkedDeque sendQueue = new LinkedDeque();
	private LinkedDeque recvQueue = new LinkedDeque();
	private boolean running = true;
	private String host;
	private int port;	
	private long timeout,pingInterval;
	private long lastSendTime,lastRecvTime;
	private Thread thread;

	/**
	 * Shared by every connection and never written, so it stays 12 zero bytes.
	 */
	public static final byte[] emptyHeader = new byte[12];
}
