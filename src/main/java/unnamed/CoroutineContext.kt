package unnamed

/**
 * A set of elements, each found by its key.
 */
interface CoroutineContext {
    operator fun <E : Element> get(key: Key<E>): E?

    fun minusKey(key: Key<*>): CoroutineContext

    interface Key<E : Element>

    interface Element : CoroutineContext {
        val key: Key<*>

        @Suppress("UNCHECKED_CAST")
        override operator fun <E : Element> get(key: Key<E>): E? = if (this.key == key) this as E else null

        override fun minusKey(key: Key<*>): CoroutineContext = if (this.key == key) EmptyContext else this
    }
}

/**
 * The context that holds no element.
 */
object EmptyContext : CoroutineContext {
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = null

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this
}

/**
 * A key that also matches the elements of a sub-key: baseKey is the key it extends, safeCast
 * turns an element into E, or null when it is not one.
 */
abstract class AbstractContextKey<B : CoroutineContext.Element, E : B>(
    baseKey: CoroutineContext.Key<B>,
    private val safeCast: (element: CoroutineContext.Element) -> E?
) : CoroutineContext.Key<E> {
    private val topmostKey: CoroutineContext.Key<*> =
        if (baseKey is AbstractContextKey<*, *>) baseKey.topmostKey else baseKey

    fun tryCast(element: CoroutineContext.Element): E? = safeCast(element)

    fun isSubKey(key: CoroutineContext.Key<*>): Boolean = key === this || topmostKey === key
}
