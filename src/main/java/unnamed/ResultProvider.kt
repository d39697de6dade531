package unnamed

/**
 * A Function whose result comes from provide(), which takes no arguments.
 */
interface ResultProvider<R> : Function<R> {
    fun provide(): R
}
