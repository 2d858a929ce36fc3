package app.compat

/** Receives suppressed exceptions. */
interface SuppressionSink

/** Drops them. */
class NoopSuppressionSink : SuppressionSink
