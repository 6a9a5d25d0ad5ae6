/*
 * Accepts connections in a loop and hands each one to its own thread, which writes back every
 * chunk it reads until the peer closes or an error ends the connection.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import com.ibm.jsse2.Jsse2Provider;

// A TLS echo server on 127.0.0.1 through this provider's Default context, which takes its
// key store from the javax.net.ssl.keyStore* properties. Port: first argument, else 8443.
public class EchoServer {
    public static void main(String[] args) throws Exception {
        // Registers the provider so that the lookup by the provider name JSSE2 below can find it.
        Security.addProvider(new Jsse2Provider());
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        SSLContext context = SSLContext.getInstance("Default", "JSSE2");
        // The backlog is 50; a port of 0 picks a free port, which the printed getLocalPort shows.
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Echo server on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> echo(socket)).start();
            }
        }
    }

    private static void echo(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buffer = new byte[16384];
            // read returns -1 at end of stream; each chunk is flushed at once so the client sees
            // its echo without waiting for more data.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (Exception e) {
            // Handshake and I/O failures alike end only this connection; the accept loop in main
            // keeps running.
            System.out.println("Connection ended: " + e);
        }
    }
}
