// Stand-in for a network receipt printer (devices are not rebuilt): it listens on a loopback port
// and keeps every byte it receives.
package id.prironix.cashier.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class LanPrinterStandIn {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<Thread> readers = new ArrayList<>();
    private final Thread acceptor = new Thread(this::accept);

    /** Port 0 takes any free port. */
    public LanPrinterStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** Stops listening, then waits for each connection's bytes until the app closes it. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        acceptor.join();
        for (Thread reader : readers) {
            reader.join(5000);
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> read(socket));
                readers.add(reader);
                reader.start();
            }
        } catch (IOException closed) {
            // stop() closed the server socket.
        }
    }

    private void read(Socket socket) {
        try (socket; InputStream in = socket.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                synchronized (received) {
                    received.write(buffer, 0, n);
                }
            }
        } catch (IOException dropped) {
            // The app dropped the connection; what arrived is kept.
        }
    }
}
