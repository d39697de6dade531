package unnamed

/**
 * A Function that also exposes a size as an Int.
 */
interface SizedFunction<out R> : Function<R> {
    val size: Int
}
