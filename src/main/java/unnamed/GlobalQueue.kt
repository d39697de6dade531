package unnamed

import kotlinx.coroutines.internal.LockFreeTaskQueue
import kotlinx.coroutines.scheduling.Task

/**
 * Queue of Task items; false means it is not limited to one consumer.
 */
internal class GlobalQueue : LockFreeTaskQueue<Task>(false)
