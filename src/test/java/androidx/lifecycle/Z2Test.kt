/*
 * Uses Robolectric and a real LifecycleRegistry to check two things about z_2: it calls its B_2
 * exactly once on ON_CREATE and then removes itself, and any other first event throws.
 */
package androidx.lifecycle

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Z2Test {
    private var calls = 0
    private val provider = object : B_2 {
        override fun c() {
            calls++
        }
    }
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test
    fun onCreateCallsTheProviderOnceAndRemovesTheObserver() {
        owner.registry.addObserver(z_2(provider))
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        // The later ON_START brings no second call, since the observer count is already zero by
        // then.
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals(1, calls)
        assertEquals(0, owner.registry.observerCount)
    }

    @Test(expected = IllegalStateException::class)
    fun anyOtherFirstEventThrows() {
        // This calls the observer directly, with no prior ON_CREATE and no registry involved.
        z_2(provider).onStateChanged(owner, Lifecycle.Event.ON_START)
    }
}
