/*
 * Checks that runReflectiveCheck returns its block's result and logs under the ReflectionGuard tag
 * only on failure.
 */
package app.velrerel.reachability

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ReflectionChecksTest {
  private fun logged() = ShadowLog.getLogsForTag("ReflectionGuard").map { it.msg }

  @Test
  fun returnsTheResultAndLogsTheMarkerWhenFalse() {
    assertTrue(ReflectionChecks.runReflectiveCheck("marker") { true })
    assertTrue(logged().isEmpty())
    assertFalse(ReflectionChecks.runReflectiveCheck("marker") { false })
    // A false result logs the marker text alone.
    assertEquals(listOf("marker"), logged())
  }

  @Test
  fun missingClassIsLoggedAndFalse() {
    assertFalse(ReflectionChecks.runReflectiveCheck("marker") { Class.forName("no.such.Missing") != null })
    // A ClassNotFoundException is caught, returned as false and logged with a ClassNotFound
    // prefix.
    assertEquals(listOf("ClassNotFound: marker"), logged())
  }
}
