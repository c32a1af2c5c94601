/*
 * Runs a boolean check and returns its result. It logs the failure marker under the
 * "ReflectionGuard" tag when the check returns false, and returns false when the check throws
 * ClassNotFoundException or NoSuchMethodException.
 */
package app.velrerel.reachability;

import android.util.Log;
import kotlin.jvm.functions.Function0;

public abstract class ReflectionChecks {
   public static final boolean runReflectiveCheck(String failureMarker, Function0<Boolean> block) {
      try {
         // Declares the checked exceptions the block may throw so they can be caught below.
         if (false) {
            throw (ClassNotFoundException) null;
         }
         if (false) {
            throw (NoSuchMethodException) null;
         }

         boolean passed = block.invoke();
         // A false result with a null marker is returned without any log line.
         if (!passed && failureMarker != null) {
            Log.e("ReflectionGuard", failureMarker);
         }

         return passed;
      } catch (ClassNotFoundException e) {
         // With a null marker, only the exception prefix is logged.
         Log.e("ReflectionGuard", "ClassNotFound: ".concat(failureMarker == null ? "" : failureMarker));
      } catch (NoSuchMethodException e) {
         Log.e("ReflectionGuard", "NoSuchMethod: ".concat(failureMarker == null ? "" : failureMarker));
      }

      return false;
   }
}
