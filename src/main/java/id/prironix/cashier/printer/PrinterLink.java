package id.prironix.cashier.printer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/** Satu sambungan terbuka ke printer. */
public interface PrinterLink extends Closeable {
    void write(byte[] data) throws IOException;

    /** A link that writes to the connection's stream and closes the connection. */
    static PrinterLink of(Closeable connection, OutputStream out) {
        return new PrinterLink() {
            @Override
            public void write(byte[] data) throws IOException {
                out.write(data);
                out.flush();
            }

            @Override
            public void close() throws IOException {
                connection.close();
            }
        };
    }
}
