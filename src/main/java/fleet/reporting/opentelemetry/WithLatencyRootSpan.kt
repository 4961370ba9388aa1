/*
 * Times a block against a span and, when a filter accepts the completed span's info, logs its
 * duration in milliseconds to the global java.util.logging logger; withLatencyRootSpan applies
 * this to a root span and logs it only when it is named "userEvent".
 */
package fleet.reporting.opentelemetry

import fleet.tracing.runtime.CompletableSpan
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [body] with [rootChanSpan] as root span, with latency reporting for "userEvent" spans.
 */
@Suppress("RecordComposable")
internal suspend fun CoroutineScope.withLatencyRootSpan(
  rootChanSpan: ChanSpan,
  body: suspend CoroutineScope.() -> Unit,
) {
  withLatencyReporting(spanFilter = { info -> info.name == "userEvent" }) {
    // The cast throws ClassCastException unless the given ChanSpan is also a CompletableSpan.
    withRootSpan(rootChanSpan as CompletableSpan) {
      body()
    }
  }
}

interface ChanSpan

class SyntheticSpanInfo(val name: String, val startTimestampMs: Long, val endTimestampMs: Long)

typealias ChanSpanEvent = SyntheticSpanInfo

fun <T> syntheticSpan(name: String, body: () -> T): Pair<T, SyntheticSpanInfo> =
  CompletableSpan(name).let { body() to it.complete() }

suspend fun withLatencyReporting(spanFilter: (SyntheticSpanInfo) -> Boolean, body: suspend () -> SyntheticSpanInfo) {
  val info = body()
  // For example, a span from 1000 to 1250 ms is logged as "userEvent: 250 ms".
  if (spanFilter(info)) Logger.getGlobal().info("${info.name}: ${info.endTimestampMs - info.startTimestampMs} ms")
}

suspend fun withRootSpan(span: CompletableSpan, body: suspend () -> Unit): SyntheticSpanInfo {
  body()
  return span.complete()
}
