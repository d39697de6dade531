package unnamed

/**
 * A BaseFunction that also exposes a size as an Int.
 */
interface SizedFunction<out R> : BaseFunction<R> {
    val size: Int
}
