package fleet.reporting.opentelemetry

import fleet.tracing.runtime.CompletableSpan
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [body] with [rootChanSpan] as root span, with latency reporting for "userEvent" spans.
 */
@Suppress("RecordComposable")
internal suspend fun CoroutineScope.withLatencyRootSpan(
  rootChanSpan: ChanSpan,
  body: suspend CoroutineScope.() -> Unit,
) {
  // Only spans named exactly "userEvent" pass this filter.
  withLatencyReporting(spanFilter = { info -> info.name == "userEvent" }) {
    // The cast throws ClassCastException unless rootChanSpan is a CompletableSpan.
    withRootSpan(rootChanSpan as CompletableSpan) {
      body()
    }
  }
}
