/*
 * Registers as a one-shot lifecycle observer: the first event must be ON_CREATE or it throws;
 * otherwise it removes itself and calls c() on the provider.
 */
package androidx.lifecycle

class z_2(private val provider: B_2) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event != Lifecycle.Event.ON_CREATE) {
            throw IllegalStateException("Next event must be ON_CREATE, it was $event")
        }
        source.lifecycle.removeObserver(this)
        provider.c()
    }
}
