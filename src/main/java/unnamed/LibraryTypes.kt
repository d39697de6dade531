package unnamed

/** A function whose result is of type R. */
interface BaseFunction<out R>

/** Base of AbstractCacheEntry. */
open class ImplResourceCache

/** Base of AbstractJobHolder. */
open class CoroutineQueueingTaskHolder

/** The element of ProcessorPool. */
class QueuedTask(val task: Runnable)

/** Something shown in a list by its title. */
interface TitledItem {
    val title: String
}
