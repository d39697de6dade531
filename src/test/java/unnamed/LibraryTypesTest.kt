/*
 * Checks that an interceptor is found and removed by its own key, and by a polymorphic sub-key
 * only when the element is of the sub-key's type, and that GlobalQueue returns tasks first in,
 * first out.
 */
package unnamed

import kotlinx.coroutines.scheduling.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class LibraryTypesTest {
    private open class Interceptor : ContinuationInterceptor {
        override val key: CoroutineContext.Key<*> get() = ContinuationInterceptor
        override fun <T> interceptContinuation(continuation: Continuation<T>) = continuation
        override fun releaseInterceptedContinuation(continuation: Continuation<*>) {}
    }

    private class SubInterceptor : Interceptor() {
        /**
         * The cast lambda yields the element only when it is a SubInterceptor, so the base
         * Interceptor never matches this key.
         */
        companion object Key : AbstractContextKey<ContinuationInterceptor, SubInterceptor>(ContinuationInterceptor, { it as? SubInterceptor })
    }

    private object OtherKey : CoroutineContext.Key<CoroutineContext.Element>

    @Test
    fun interceptorMatchesItsExactKeyAndPolymorphicSubKeysOnly() {
        val plain = Interceptor()
        val sub = SubInterceptor()
        assertSame(plain, plain[ContinuationInterceptor])
        assertSame(EmptyContext, plain.minusKey(ContinuationInterceptor))
        // A polymorphic sub-key matches only an element of its own type.
        assertSame(sub, sub[SubInterceptor])
        assertSame(EmptyContext, sub.minusKey(SubInterceptor))
        /**
         * plain fails that cast, so the lookup gives null and minusKey returns plain unchanged.
         */
        assertNull(plain[SubInterceptor])
        assertSame(plain, plain.minusKey(SubInterceptor))
        assertNull(plain[OtherKey])
        assertSame(plain, plain.minusKey(OtherKey))
    }

    @Test
    fun globalQueueIsAFirstInFirstOutQueue() {
        val pool = GlobalQueue()
        val first = object : Task() { override fun run() {} }
        val second = object : Task() { override fun run() {} }
        pool.addLast(first)
        pool.addLast(second)
        assertEquals(2, pool.size)
        assertSame(first, pool.removeFirstOrNull())
        assertSame(second, pool.removeFirstOrNull())
        // Both tasks are gone, so the empty queue gives null instead of throwing.
        assertNull(pool.removeFirstOrNull())
    }
}
