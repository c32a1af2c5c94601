/*
 * Reads and writes the app's "FlutterSharedPreferences" file, adding the "flutter." prefix to
 * every key it is given. It also keeps short-lived "notified" markers, so a dedup key counts as
 * new at most once per six-hour window. Each marker stores the time it was written, and
 * tryMarkNotified prunes expired markers before it checks and writes its own.
 */
package app.velrerel.reachability;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class NotificationPrefs {
   private static final String KEY_NOTIFIED_PREFIX = "velrerel.notified.";
   // Six hours.
   private static final long NOTIFIED_TTL_MS = 21600000L;

   public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
      Intrinsics.checkNotNullParameter(context, "context");
      // The stored key is the prefixed one, so key "x" reads "flutter.x".
      return getPrefs(context).getBoolean(prefixKey(key), defaultValue);
   }

   // One-at-a-time hash kept within 29 bits; never returns less than 1.
   public static int hashDedupKey(String dedupKey) {
      // 536870911 is 2^29 - 1, so every masked intermediate stays non-negative. An empty key
      // leaves hash at 0 through every step, and max() turns that 0 into 1.
      Intrinsics.checkNotNullParameter(dedupKey, "dedupKey");
      int length = dedupKey.length();
      int hash = 0;

      for (int index = 0; index < length; ++index) {
         int mixed = dedupKey.charAt(index) + hash;
         mixed = (mixed & 536870911) + ((mixed & 524287) << 10) & 536870911;
         hash = mixed ^ mixed >> 6;
      }

      int finalMix = hash + ((hash & 67108863) << 3) & 536870911;
      finalMix = finalMix ^ finalMix >> 11;
      return Math.max(1, finalMix + ((finalMix & 16383) << 15) & 536870911);
   }

   public static String getNotificationOwner(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      // A missing owner reads as "signed_out", and the null check maps a null result to the same
      // value.
      String owner = getPrefs(context).getString(prefixKey("velrerel.notification_owner"), "signed_out");
      if (owner == null) {
         owner = "signed_out";
      }

      return owner;
   }

   public static SharedPreferences getPrefs(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
      return prefs;
   }

   public static String getStringPref(Context context, String key, String defaultValue) {
      Intrinsics.checkNotNullParameter(context, "context");
      // If the default is null, null is returned when the key is absent.
      String value = getPrefs(context).getString(prefixKey(key), defaultValue);
      if (value == null) {
         value = defaultValue;
      }

      return value;
   }

   public static void putAllPrefs(Context context, Map<?, ?> values) {
      Intrinsics.checkNotNullParameter(context, "context");
      SharedPreferences.Editor editor = getPrefs(context).edit();
      Iterator<? extends Map.Entry<?, ?>> iterator = values.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry<?, ?> entry = iterator.next();
         Object rawKey = entry.getKey();
         Object value = entry.getValue();
         String key;
         // Entries with non-String keys are skipped. So are values that are not Boolean, String or
         // Number, including null values.
         if (rawKey instanceof String) {
            key = (String)rawKey;
         } else {
            key = null;
         }

         if (key != null) {
            String prefKey = prefixKey(key);
            if (value instanceof Boolean) {
               editor.putBoolean(prefKey, ((Boolean)value).booleanValue());
            } else if (value instanceof String) {
               editor.putString(prefKey, (String)value);
            } else if (value instanceof Number) {
               // Every Number is stored as a long, so 2.7 is saved as 2.
               editor.putLong(prefKey, ((Number)value).longValue());
            }
         }
      }

      // apply() updates the in-memory values at once and writes to disk asynchronously, without
      // reporting failures.
      editor.apply();
   }

   public static String prefixKey(String subKey) {
      return "flutter." + subKey;
   }

   public static boolean tryMarkNotified(Context context, String dedupKey) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(dedupKey, "dedupKey");
      SharedPreferences prefs = getPrefs(context);
      long cutoffMillis = System.currentTimeMillis() - NOTIFIED_TTL_MS;
      // Marker keys are "flutter.velrerel.notified." followed by the caller's dedup key.
      String dedupPrefix = prefixKey(KEY_NOTIFIED_PREFIX);

      ArrayList<String> dedupKeys = new ArrayList<>();
      for (String storedKey : prefs.getAll().keySet()) {
         Intrinsics.checkNotNull(storedKey);
         if (StringsKt.startsWith(storedKey, dedupPrefix, false)) {
            dedupKeys.add(storedKey);
         }
      }

      // Drop markers older than the time-to-live.
      ArrayList<String> expiredKeys = new ArrayList<>();
      for (String dedupEntry : dedupKeys) {
         // For example, a marker written seven hours ago holds a time earlier than the cutoff, so
         // it is collected here.
         if (prefs.getLong(dedupEntry, 0L) < cutoffMillis) {
            expiredKeys.add(dedupEntry);
         }
      }

      // Expired markers are removed before the lookup below. As a result, any key marked more than
      // six hours ago, the caller's own included, counts as new again.
      if (!expiredKeys.isEmpty()) {
         SharedPreferences.Editor edit = prefs.edit();

         for (String s : expiredKeys) {
            edit.remove(s);
         }

         edit.apply();
      }

      String key = prefixKey(KEY_NOTIFIED_PREFIX.concat(dedupKey));
      // Returns false for a key already marked within the window; otherwise it records the current
      // time and returns true. Marking at hour 0 and asking again at hour 1 gives false; asking at
      // hour 7 gives true.
      if (prefs.contains(key)) {
         return false;
      } else {
         prefs.edit().putLong(key, System.currentTimeMillis()).apply();
         return true;
      }
   }
}
