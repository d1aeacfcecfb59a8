/*
 * Supplies one shared RxJava Scheduler backed by a thread pool, whose threads come from a private
 * factory that numbers their names, keeps them non-daemon and raises them to maximum priority.
 * Every caller of getExecutor receives the same Scheduler, so all work scheduled through it shares
 * this single pool.
 */
package com.belnerel.bk.utils

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object AppExecutor {
    /**
     * Built once, when the object is first used; the pool keeps 2 core threads, and threads above
     * that exit after 20 idle seconds.
     */
    private val executor: Scheduler =
        Schedulers.from(
            ThreadPoolExecutor(
                2, Runtime.getRuntime().availableProcessors() + 2,
                20, TimeUnit.SECONDS,
                LinkedBlockingQueue<Runnable>(),
                NamedThreadFactory()
            )
        )

    fun getExecutor(): Scheduler = executor

    private class NamedThreadFactory : ThreadFactory {
        private val poolNumber: AtomicInteger = AtomicInteger(1)
        private val group: ThreadGroup
        private val threadNumber = AtomicInteger(1)
        private val namePrefix: String

        init {
            val s = System.getSecurityManager()
            group = if (s != null) s.threadGroup else Thread.currentThread()
                .threadGroup
            namePrefix = "pool-" + poolNumber.getAndIncrement() + "-thread-"
        }

        override fun newThread(r: Runnable): Thread {
            // Only one factory is created, so names run pool-1-thread-1, pool-1-thread-2 and so
            // on.
            val t: Thread = Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0)
            if (t.isDaemon) t.isDaemon = false
            if (t.priority != Thread.MAX_PRIORITY) t.priority = Thread.MAX_PRIORITY
            return t
        }
    }
}
