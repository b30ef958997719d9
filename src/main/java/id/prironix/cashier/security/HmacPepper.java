/*
 * Computes HMAC-SHA-256 digests with one key held for the object's life. domainMac prepends a
 * fixed ASCII label chosen by domain and passes the joined bytes to mac, which applies the size
 * limit and returns the 32-byte digest.
 */
package id.prironix.cashier.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Mac;

/** HMAC-SHA-256 untuk pepper PIN tersimpan dan segel PIN. */
public final class HmacPepper {
    /**
     * Limit on the bytes mac receives, including any label added by domainMac.
     */
    public static final int MAX_INPUT_BYTES = 4096;
    private final Key key;

    public HmacPepper(Key key) {
        this.key = key;
    }

    /** Mengembalikan 32 byte digest HMAC-SHA-256. */
    public byte[] mac(byte[] data) throws GeneralSecurityException {
        if (data == null || data.length == 0 || data.length > MAX_INPUT_BYTES) {
            throw new IllegalArgumentException("Data tidak valid");
        }
        // A new Mac is created and initialised on every call, so calls share no Mac state.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        return mac.doFinal(data);
    }

    /** Memisahkan domain MAC berdasarkan label dan jenis data. */
    public byte[] domainMac(String domain, byte[] data) throws GeneralSecurityException {
        String prefix;
        if ("pepper".equals(domain)) {
            if (data == null || data.length != 64) throw new IllegalArgumentException("Data tidak valid");
            prefix = "wm-pin-pepper|";
        } else if ("seal".equals(domain)) {
            // Seal data passes this check up to 4096 bytes, but the 15-byte label is added before
            // mac checks the limit, so only seal data up to 4081 bytes succeeds.
            if (data == null || data.length == 0 || data.length > MAX_INPUT_BYTES || data[0] != '[') {
                throw new IllegalArgumentException("Data tidak valid");
            }
            prefix = "wm-pin-seal|v3|";
        } else throw new IllegalArgumentException("Data tidak valid");
        byte[] p = prefix.getBytes(StandardCharsets.US_ASCII);
        byte[] in = new byte[p.length + data.length];
        System.arraycopy(p, 0, in, 0, p.length);
        System.arraycopy(data, 0, in, p.length, data.length);
        return mac(in);
    }
}
