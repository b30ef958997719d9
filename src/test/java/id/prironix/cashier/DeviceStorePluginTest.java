/*
 * Checks the DeviceStore plugin's key-value calls: a stored value reads back and is gone after
 * remove. A bad key, a missing value and a value over DurableFiles.MAX_BYTES are each rejected
 * with their own code.
 */
package id.prironix.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import id.prironix.cashier.store.DurableFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStorePluginTest extends StartedApp {
  @Test
  public void setGetRemove() throws Exception {
    // A successful set or remove resolves with an empty object.
    assertEquals("resolve {}", send("DeviceStore.set {\"key\":\"menu\",\"value\":\"kopi\"}").toString());
    assertEquals("kopi", send("DeviceStore.get {\"key\":\"menu\"}").getResult().getString("value"));
    assertEquals("resolve {}", send("DeviceStore.remove {\"key\":\"menu\"}").toString());
    assertTrue(send("DeviceStore.get {\"key\":\"menu\"}").getResult().isNull("value"));
  }

  @Test
  public void rejectsBadKeyMissingValueAndOversizedValue() throws Exception {
    // A key containing a slash or two dots is refused, both on set and on get.
    assertEquals("INVALID_KEY", send("DeviceStore.set {\"key\":\"a/b\",\"value\":\"x\"}").getErrorCode());
    assertEquals("INVALID_KEY", send("DeviceStore.get {\"key\":\"a..b\"}").getErrorCode());
    assertEquals("NO_VALUE", send("DeviceStore.set {\"key\":\"menu\"}").getErrorCode());
    // Each x is one byte in UTF-8, so this value is exactly one byte over the limit.
    String big = "x".repeat(DurableFiles.MAX_BYTES + 1);
    assertEquals("WRITE_FAILED",
        send("DeviceStore.set {\"key\":\"menu\",\"value\":\"" + big + "\"}").getErrorCode());
  }
}
