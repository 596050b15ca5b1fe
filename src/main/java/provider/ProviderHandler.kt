/*
 * Functional types: a handler that accepts an observer, and an observer that yields a value.
 */
package provider

fun interface ProviderHandler {
    fun accept(observer: ProviderObserver)
}

fun interface ProviderObserver {
    fun get(): Any?
}
