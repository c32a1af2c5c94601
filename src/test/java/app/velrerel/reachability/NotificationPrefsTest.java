/*
 * Checks how NotificationPrefs stores values in Flutter's preferences file, along with its
 * notified-once markers, dedup-key hashing and null-argument messages.
 */
package app.velrerel.reachability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationPrefsTest {
   private final Context context = RuntimeEnvironment.getApplication();

   @Test
   public void storesValuesUnderFlutterPrefixWithTheirTypes() {
      Map<Object, Object> values = new HashMap<>();
      values.put("flag", true);
      values.put("name", "x");
      // A double is stored as a long, so 2.7 reads back as 2.
      values.put("count", 2.7);
      // A key that is not a string is skipped, leaving three entries.
      values.put(5, "skipped");
      NotificationPrefs.putAllPrefs(context, values);

      // Values land in FlutterSharedPreferences, each key prefixed with flutter.
      SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
      assertTrue(prefs.getBoolean("flutter.flag", false));
      assertEquals("x", prefs.getString("flutter.name", null));
      assertEquals(2L, prefs.getLong("flutter.count", 0L));
      assertEquals(3, prefs.getAll().size());
      assertTrue(NotificationPrefs.getBooleanPref(context, "flag", false));
      assertEquals("x", NotificationPrefs.getStringPref(context, "name", "d"));
      // With no owner stored, the notification owner reads as signed_out.
      assertEquals("signed_out", NotificationPrefs.getNotificationOwner(context));
   }

   @Test
   public void tryMarkNotifiedOncePerKeyUntilTheMarkerExpires() {
      assertTrue(NotificationPrefs.tryMarkNotified(context, "k"));
      // A second mark for the same key is refused while the marker is fresh.
      assertFalse(NotificationPrefs.tryMarkNotified(context, "k"));

      long sevenHoursAgo = System.currentTimeMillis() - 7 * 3600_000L;
      // The marker is a millisecond timestamp, and one seven hours old no longer blocks a new
      // mark.
      NotificationPrefs.getPrefs(context).edit().putLong("flutter.velrerel.notified.k", sevenHoursAgo).commit();
      assertTrue(NotificationPrefs.tryMarkNotified(context, "k"));
   }

   @Test
   public void hashDedupKeyStaysWithin29BitsAndIsStable() {
      for (String key : new String[] {"", "a", "call:12345", "a much longer dedup key \u00e9\u4e2d"}) {
         int hash = NotificationPrefs.hashDedupKey(key);
         // 536870911 is 2 to the 29th minus 1, so ids stay positive 29-bit values.
         assertTrue(hash >= 1 && hash <= 536870911);
         assertEquals(hash, NotificationPrefs.hashDedupKey(key));
      }
   }

   @Test
   public void nullArgumentsAreNamed() {
      NullPointerException e = assertThrows(NullPointerException.class, () -> NotificationPrefs.getPrefs(null));
      // The NullPointerException message names the null parameter.
      assertTrue(e.getMessage().contains("context"));
      e = assertThrows(NullPointerException.class, () -> NotificationPrefs.tryMarkNotified(context, null));
      assertTrue(e.getMessage().contains("dedupKey"));
   }
}
