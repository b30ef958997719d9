/*
 * Checks the DeviceSecurity plugin through calls sent as the web app would send them. Its HMAC
 * must match one computed here with the key store key and a domain prefix. A bad domain, bad data
 * or a missing field is rejected. Its clock reports a boot count only once that setting exists.
 */
package id.prironix.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Mac;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSecurityPluginTest extends StartedApp {
  private String hmac(String domain, String data) {
    return "DeviceSecurity.hmac {\"domain\":\"" + domain + "\",\"data\":\"" + data + "\"}";
  }

  @Test
  public void pepperMacUsesTheKeyStoreKey() throws Exception {
    assertTrue(send("DeviceSecurity.status").getResult().getBoolean("available"));
    // 64 bytes, the first being '[' and the rest zero; 63 bytes are rejected in the next test.
    byte[] data = new byte[64];
    data[0] = '[';
    String encoded = Base64.encodeToString(data, Base64.NO_WRAP);
    String pepper = send(hmac("pepper", encoded)).getResult().getString("mac");

    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    Mac mac = Mac.getInstance("HmacSHA256");
    // The expected value is recomputed from the same key store entry, with the pepper prefix
    // placed before the data, so the test pins both the key and the prefix.
    mac.init(store.getKey("wm_kasir_pin_pepper_v1", null));
    mac.update("wm-pin-pepper|".getBytes(StandardCharsets.US_ASCII));
    assertEquals(Base64.encodeToString(mac.doFinal(data), Base64.NO_WRAP), pepper);
    // The same data under the seal domain must give a different MAC, so each domain's results stay
    // apart.
    assertNotEquals(pepper, send(hmac("seal", encoded)).getResult().getString("mac"));
  }

  @Test
  public void hmacRejectsBadInput() throws Exception {
    // INVALID_DATA covers a 63-byte input, a domain named pin, and text that is not Base64.
    assertEquals("INVALID_DATA", send(hmac("pepper", Base64.encodeToString(new byte[63], Base64.NO_WRAP))).getErrorCode());
    assertEquals("INVALID_DATA", send(hmac("pin", "WzEsMiwzXQ==")).getErrorCode());
    assertEquals("INVALID_DATA", send(hmac("seal", "@@@")).getErrorCode());
    // A missing data or domain field gives UNAVAILABLE, not INVALID_DATA.
    assertEquals("UNAVAILABLE", send("DeviceSecurity.hmac {\"domain\":\"seal\"}").getErrorCode());
    assertEquals("UNAVAILABLE", send("DeviceSecurity.hmac {\"data\":\"WzEsMiwzXQ==\"}").getErrorCode());
  }

  @Test
  public void clockGivesBootCountOnceSet() throws Exception {
    JSObject clock = send("DeviceSecurity.clock").getResult();
    // bootCount is null until Settings.Global.BOOT_COUNT holds a value; after 7 is written, the
    // clock must return 7.
    assertTrue(clock.has("elapsedMs") && clock.has("wallMs") && clock.isNull("bootCount"));
    Settings.Global.putInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
    assertEquals(7, send("DeviceSecurity.clock").getResult().getInt("bootCount"));
  }
}
