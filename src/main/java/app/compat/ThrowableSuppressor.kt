package app.compat

/** Calls [Throwable.addSuppressed] through reflection when the platform provides it; otherwise the
 * suppressed exception is dropped. */
internal abstract class ThrowableSuppressor {
    open fun addSuppressed(
        cause: Throwable,
        exception: Throwable,
    ) {
        // The method is looked up once per class load; without it the suppressed exception is
        // silently dropped.
        SuppressionMethods.addSuppressedMethod ?: return
        SuppressionMethods.addSuppressedMethod.invoke(cause, exception)
    }

    open fun createSuppressionSink(): SuppressionSink = NoopSuppressionSink()

    private object SuppressionMethods {
        // Matched by name and a trailing Throwable parameter.
        val addSuppressedMethod = Throwable::class.java.methods.firstOrNull { it.name == "addSuppressed" && it.parameterTypes.last() == Throwable::class.java }
        val getSuppressedMethod = Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }
}
