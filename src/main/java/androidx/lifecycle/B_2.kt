/*
 * One-method callback; Z2Test counts its c calls to prove a single invocation on create.
 */
package androidx.lifecycle

/**
 * The provider that z_2 calls once its lifecycle is created.
 */
interface B_2 {
    fun c()
}
