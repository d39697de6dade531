/*
 * Declares a continuation with a CoroutineContext whose resume accepts Any? rather than T.
 */
package unnamed

interface Continuation<in T> {
    val context: CoroutineContext

    fun resume(value: Any?)
}
