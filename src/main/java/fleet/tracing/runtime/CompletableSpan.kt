/*
 * Times a named span from construction until complete(), which returns SyntheticSpanInfo holding
 * millisecond start and end.
 */
package fleet.tracing.runtime

import fleet.reporting.opentelemetry.ChanSpan
import fleet.reporting.opentelemetry.SyntheticSpanInfo

class CompletableSpan(val name: String) : ChanSpan {
  private val start = System.currentTimeMillis()

  fun complete() = SyntheticSpanInfo(name, start, System.currentTimeMillis())
}
