/*
 * Declares an open internal subclass of CoroutineQueueingTaskHolder that adds no members.
 */
package unnamed

internal open class AbstractJobHolder : CoroutineQueueingTaskHolder()
