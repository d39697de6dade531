/*
 * Defines a context element that wraps continuations and looks itself up by key. Its companion Key
 * is the identity it answers to. For keys of type AbstractContextKey, both get and minusKey defer
 * to that key's isSubKey and tryCast calls.
 */
package unnamed

interface ContinuationInterceptor : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    fun releaseInterceptedContinuation(continuation: Continuation<*>)

    /**
     * For an AbstractContextKey, returns tryCast's result only when isSubKey accepts this
     * element's key. Any other key matches only if it is the companion Key itself.
     */
    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        if (key is AbstractContextKey<*, *>) {
            @Suppress("UNCHECKED_CAST")
            return if (key.isSubKey(this.key)) key.tryCast(this) as? E else null
        }
        @Suppress("UNCHECKED_CAST")
        return if (Key === key) this as E else null
    }

    /**
     * Removal mirrors get: the result is EmptyContext when this element matches the key, and
     * otherwise the element itself.
     */
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        if (key is AbstractContextKey<*, *>) {
            return if (key.isSubKey(this.key) && key.tryCast(this) != null) EmptyContext else this
        }
        return if (Key === key) EmptyContext else this
    }
}
