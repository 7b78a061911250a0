/*
 * Runs one registered callback per posted value, each run on its own coroutine in the given scope
 * and dispatcher. A SupervisorJob under the scope's job holds these coroutines, so a throw in one
 * run doesn't cancel the others or stop later posts. cancel ends pending runs and makes later
 * posts start already cancelled.
 */
package com.syrafen.scanwriteoff

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 一个注册的事件回调：每次发布在 scope 中以 dispatcher 启动一个协程执行回调
 */
class Event<T>(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val eventCallBack: (T) -> Unit,
    exceptionCallBack: ((Throwable) -> Unit)?
) {
    // Child of the scope's job, so cancel() stops this registration's coroutines only.
    private val job = SupervisorJob(scope.coroutineContext[Job])
    /**
     * A child of a SupervisorJob handles its own uncaught throw through the handler in its
     * context: it goes to exceptionCallBack, or to log when there is none.
     */
    private val handler = CoroutineExceptionHandler { _, e -> exceptionCallBack?.invoke(e) ?: e.log() }

    fun post(event: T) {
        // Each post is a separate launch, so on a thread pool two runs can overlap or swap order,
        // while with Dispatchers.Unconfined the callback runs inside post.
        scope.launch(dispatcher + job + handler) { eventCallBack(event) }
    }

    fun cancel() {
        job.cancel()
    }
}
