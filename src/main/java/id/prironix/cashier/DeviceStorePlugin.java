/*
 * Exposes a durable string key-value store to the web layer through get, set and remove, each
 * handing its work to a DurableFiles instance rooted in the app's files directory. Errors from
 * that store are mapped to codes: IllegalArgumentException becomes INVALID_KEY, and IOException
 * becomes READ_FAILED or WRITE_FAILED. Because all three methods queue onto one single-thread
 * executor, tasks run strictly in the order the calls arrived, so a get issued after a set sees
 * the stored value.
 */
package id.prironix.cashier;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import id.prironix.cashier.store.DurableFiles;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native durable key-value store, JS-facing name {@code DeviceStore}, backed by files under
 * the app's private {@code wm-store} directory. All file access runs on a single worker thread.
 */
@CapacitorPlugin(name = "DeviceStore")
public class DeviceStorePlugin extends Plugin {

  /**
   * Single worker, so reads and writes never overlap and keep FIFO submission order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Assigned in load(), which runs before any plugin method is dispatched, so the worker tasks can
   * read it directly.
   */
  private DurableFiles files;

  @Override
  public void load() {
    files = new DurableFiles(new File(getContext().getFilesDir(), "wm-store"));
  }

  @PluginMethod
  public void get(final PluginCall call) {
    final String key = call.getString("key");
    // The key is not checked here; DurableFiles validates it on the worker, and its
    // IllegalArgumentException is reported as INVALID_KEY.
    io.execute(() -> {
      try {
        JSObject result = new JSObject();
        Object value = files.get(key);
        // A missing entry comes back as JSON null rather than an absent property.
        result.put("value", value == null ? JSObject.NULL : value);
        call.resolve(result);
      } catch (IllegalArgumentException error) {
        call.reject("Kunci penyimpanan tidak valid", "INVALID_KEY");
      } catch (IOException error) {
        call.reject("Data perangkat tidak dapat dibaca", "READ_FAILED");
      }
    });
  }

  @PluginMethod
  public void set(final PluginCall call) {
    final String key = call.getString("key");
    final String value = call.getString("value");
    // A missing value is rejected before anything is queued, so no file is touched.
    if (value == null) {
      call.reject("Tidak ada data", "NO_VALUE");
      return;
    }
    io.execute(() -> {
      try {
        files.set(key, value);
        call.resolve();
      } catch (IllegalArgumentException error) {
        call.reject("Kunci penyimpanan tidak valid", "INVALID_KEY");
      } catch (IOException error) {
        call.reject("Data tidak dapat disimpan", "WRITE_FAILED");
      }
    });
  }

  @PluginMethod
  public void remove(final PluginCall call) {
    final String key = call.getString("key");
    io.execute(() -> {
      try {
        files.remove(key);
        call.resolve();
      } catch (IllegalArgumentException error) {
        call.reject("Kunci penyimpanan tidak valid", "INVALID_KEY");
      } catch (IOException error) {
        call.reject("Data tidak dapat dihapus", "WRITE_FAILED");
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    io.shutdown();
  }
}
