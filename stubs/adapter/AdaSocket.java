package adapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the host framework's TCP connection: a real client socket with data streams.
 */
public class AdaSocket {
    private final Socket socket = new Socket();
    private final DataInputStream input;
    private final DataOutputStream output;

    public AdaSocket(String host, int port) throws IOException {
        socket.connect(new InetSocketAddress(host, port), 10000);
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
    }

    public DataInputStream getInputStream() {
        return input;
    }

    public DataOutputStream getOutputStream() {
        return output;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
