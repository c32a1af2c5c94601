package app.velrerel.reachability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReflectionChecksTest {
   private static List<String> logged() {
      return ShadowLog.getLogsForTag("ReflectionGuard").stream().map(item -> item.msg).collect(Collectors.toList());
   }

   @Test
   public void returnsTheResultAndLogsTheMarkerWhenFalse() {
      assertTrue(ReflectionChecks.runReflectiveCheck("marker", () -> true));
      assertTrue(logged().isEmpty());
      assertFalse(ReflectionChecks.runReflectiveCheck("marker", () -> false));
      assertEquals(List.of("marker"), logged());
   }

   @Test
   public void missingClassIsLoggedAndFalse() {
      assertFalse(ReflectionChecks.runReflectiveCheck("marker", () -> Class.forName("no.such.Missing")));
      assertEquals(List.of("ClassNotFound: marker"), logged());
   }
}
