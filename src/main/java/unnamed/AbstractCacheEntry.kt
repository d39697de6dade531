/*
 * Declares an open internal subclass of ImplResourceCache that adds no members.
 */
package unnamed

internal open class AbstractCacheEntry : ImplResourceCache()
