package unnamed

import kotlinx.coroutines.internal.LockFreeTaskQueue

/**
 * Queue of QueuedTask items; false means it is not limited to one consumer.
 */
internal class ProcessorPool : LockFreeTaskQueue<QueuedTask>(false)
