package id.prironix.cashier.printer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Sambungan TCP ke printer LAN. */
public final class TcpPrinterLink {
    private TcpPrinterLink() {}

    public static PrinterLink open(PrinterAddress address, int connectTimeoutMs, PrinterLinks.Abort abort)
        throws IOException {
        Socket socket = new Socket();
        // Closing the socket is what cuts a pending connect short.
        abort.onAbort(socket);
        try {
            socket.connect(new InetSocketAddress(address.host, address.port), connectTimeoutMs);
            return PrinterLink.of(socket, socket.getOutputStream());
        } catch (IOException error) {
            socket.close();
            throw error;
        }
    }
}
