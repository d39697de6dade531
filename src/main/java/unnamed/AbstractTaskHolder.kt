/*
 * Declares an open internal subclass of AbstractJobHolder that adds no members.
 */
package unnamed

internal open class AbstractTaskHolder : AbstractJobHolder()
