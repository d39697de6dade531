package unnamed

/**
 * A BaseFunction whose result comes from provide(), which takes no arguments.
 */
interface ResultProvider<R> : BaseFunction<R> {
    fun provide(): R
}
