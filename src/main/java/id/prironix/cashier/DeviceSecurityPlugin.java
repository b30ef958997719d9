package id.prironix.cashier;

import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import id.prironix.cashier.security.HmacPepper;

import java.security.Key;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.KeyGenerator;

/**
 * OS-backed device security for the PIN unlock.
 *
 * <p>Supplies a per-install pepper: an HMAC key generated inside Android Keystore and only
 * reachable through this plugin's {@code hmac} method, which returns a domain MAC computed by
 * {@link HmacPepper}. {@code status} reports {@code available:false} when the pepper cannot be
 * produced.
 */
@CapacitorPlugin(name = "DeviceSecurity")
public class DeviceSecurityPlugin extends Plugin {

  /**
   * The Keystore entry name. Changing it makes pepper() generate a fresh key on next use, so MACs
   * computed under the old key no longer match.
   */
  private static final String KEY_ALIAS = "wm_kasir_pin_pepper_v1";

  /**
   * One worker thread keeps Keystore work off the bridge thread and runs status and hmac calls in
   * order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  /**
   * Cached after the first successful load. A failure leaves it null, so the next call retries
   * instead of staying broken.
   */
  private volatile HmacPepper pepper;

  /**
   * Synchronized so that two first callers cannot both find the alias missing and generate two
   * keys in turn.
   */
  private synchronized HmacPepper pepper() throws Exception {
    if (pepper != null) return pepper;
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // AndroidKeyStore must be loaded, with no stream, before any entry can be read.
    store.load(null);
    Key key = store.getKey(KEY_ALIAS, null);
    if (key == null) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
          "AndroidKeyStore");
      // HMAC keys are generated for the sign purpose, which is what computing a MAC with them
      // requires.
      generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN).build());
      key = generator.generateKey();
    }
    pepper = new HmacPepper(key);
    return pepper;
  }

  @PluginMethod
  public void status(final PluginCall call) {
    io.execute(() -> {
      JSObject result = new JSObject();
      if (!supported()) {
        result.put("available", false);
        call.resolve(result);
        return;
      }
      try {
        // Probe the pepper so availability means a pepper can actually be produced, not just
        // that the API level could in theory do it.
        pepper();
        result.put("available", true);
      } catch (Exception error) {
        result.put("available", false);
      }
      call.resolve(result);
    });
  }

  /**
   * Current reading of the device's clocks.
   *
   * <p>{@code elapsedMs} is the monotonic time since boot, {@code bootCount} identifies the
   * current boot (null when unavailable, e.g. before API 24) and {@code wallMs} is the wall clock.
   */
  @PluginMethod
  public void clock(final PluginCall call) {
    JSObject result = new JSObject();
    result.put("elapsedMs", SystemClock.elapsedRealtime());

    int bootCount = -1;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      bootCount = Settings.Global.getInt(getContext().getContentResolver(),
          Settings.Global.BOOT_COUNT, -1);
    }
    // Both the pre-N default and a missing setting leave -1, and both reach JS as null.
    result.put("bootCount", bootCount < 0 ? JSObject.NULL : bootCount);
    result.put("wallMs", System.currentTimeMillis());
    call.resolve(result);
  }

  @PluginMethod
  public void hmac(final PluginCall call) {
    final String data = call.getString("data");
    final String domain = call.getString("domain");
    // Checked before queueing, so missing arguments and unsupported devices share the UNAVAILABLE
    // code.
    if (data == null || domain == null || !supported()) {
      call.reject("Buka kunci offline tidak tersedia di perangkat ini", "UNAVAILABLE");
      return;
    }
    io.execute(() -> {
      try {
        // Malformed Base64 in data raises IllegalArgumentException, mapped to INVALID_DATA. Any
        // other failure here, including Keystore errors, reports UNAVAILABLE.
        byte[] mac = pepper().domainMac(domain, Base64.decode(data, Base64.NO_WRAP));
        JSObject result = new JSObject();
        result.put("mac", Base64.encodeToString(mac, Base64.NO_WRAP));
        call.resolve(result);
      } catch (IllegalArgumentException error) {
        call.reject("Data tidak valid", "INVALID_DATA");
      } catch (Exception error) {
        call.reject("Buka kunci offline tidak tersedia di perangkat ini", "UNAVAILABLE");
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Queued calls still finish, but nothing new is accepted afterwards.
    io.shutdown();
  }

  private static boolean supported() {
    // Keystore-backed HMAC key generation requires API 23.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }
}
