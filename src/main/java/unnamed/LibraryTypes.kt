package unnamed

/** Base of AbstractCacheEntry. */
open class ImplResourceCache

/** Base of AbstractJobHolder. */
open class CoroutineQueueingTaskHolder

/** Something shown in a list by its title. */
interface TitledItem {
    val title: String
}
