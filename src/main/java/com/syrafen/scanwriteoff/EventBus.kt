/*
 * Routes event objects to callbacks grouped by a context name. register stores a per-context map
 * from event class to an Event wrapper. post walks a snapshot of all contexts and hands the event
 * to each matching wrapper, and unRegister or unRegisterAll cancel the wrappers and drop them.
 * Sticky events are kept per exact runtime class and are replayed only when registerSticky is
 * called. Delayed posts run as coroutines in this object's own scope on the IO dispatcher.
 */
package com.syrafen.scanwriteoff

import android.util.Log
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

private const val TAG = "EventBus"

/**
 * Logs any value at info level under TAG; a null receiver logs an empty string rather than "null".
 */
fun Any?.log() {
    Log.i(TAG, this?.toString() ?: "")
}

/**
 * @describe Kotlin协程实现EventBus
 */
object EventBus : CoroutineScope {
    /**
     * The getter runs on each access, but it always pairs IO with the same job, so every launch
     * from this scope is a child of that one SupervisorJob and cancelChildren reaches all of them.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job
    /**
     * A SupervisorJob means one failing delayed post cancels neither the scope nor the other
     * pending posts.
     */
    private val job: CompletableJob = SupervisorJob()

    //事件类回调缓存Mapo<按StringID分类的事件, Map<事件message类型，事件event>>
    private val contextMap = ConcurrentHashMap<String, MutableMap<Class<*>, Event<*>>>()

    //存储订阅发布模式的事件
    private val mStickyEventMap = ConcurrentHashMap<Class<*>, Any>()


    /**
     * 执行注册
     * @param contextName 注册上下文名称，一般为注册的Activity或着Fragment的name，需要确保这个注册时唯一的，一般传this.javaClass.name即可
     * @param dispatcher 调用线程的调度器，默认主线程执行
     * @param eventClass 注册监听的事件类型
     * @param exceptionCallBack 运行时报错的回调，报错通常是由自己代码引起的，在回调中处理即可
     * @param eventCallBack 事件回调，主体代码在这里执行
     */
    @JvmStatic
    fun <T : Any> register(
        contextName: String,
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
        eventClass: Class<T>,
        exceptionCallBack: ((Throwable) -> Unit)? = null,
        eventCallBack: (T) -> Unit
    ) {
        "register contextName=$contextName eventClass=$eventClass".log()
        // Reuses the context's class map or creates and stores a new one; a context can hold many
        // event classes but only one callback per class.
        val eventDataMap = if (contextMap.containsKey(contextName)) {
            "registered".log()
            contextMap[contextName]!!
        } else {
            "registering".log()
            mutableMapOf<Class<*>, Event<*>>().also {
                contextMap[contextName] = it
            }
        }
        // Registering the same class again in the same context overwrites the earlier Event entry.
        eventDataMap[eventClass] = Event(this, dispatcher, eventCallBack, exceptionCallBack)
    }

    /**
     * 执行注册，事件类型由泛型参数 T 给出
     */
    inline fun <reified T : Any> register(
        contextName: String,
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
        noinline exceptionCallBack: ((Throwable) -> Unit)? = null,
        noinline eventCallBack: (T) -> Unit
    ) = register(contextName, dispatcher, T::class.java, exceptionCallBack, eventCallBack)

    /**
     * 执行粘性事件类型的注册。如果发布此类事件的时候没有订阅，订阅后依然可以收到
     * @param contextName 注册上下文名称，一般为注册的Activity或着Fragment的name，需要确保这个注册时唯一的，一般传this.javaClass.name即可
     * @param dispatcher 调用线程的调度器，默认主线程执行
     * @param eventClass 注册监听的事件类型
     * @param exceptionCallBack 运行时报错的回调，报错通常是由自己代码引起的，在回调中处理即可
     * @param eventCallBack 事件回调，主体代码在这里执行
     */
    @JvmStatic
    fun <T : Any> registerSticky(
        contextName: String,
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
        eventClass: Class<T>,
        exceptionCallBack: ((Throwable) -> Unit)? = null,
        eventCallBack: (T) -> Unit
    ) {
        "registerSticky contextName=$contextName eventClass=$eventClass".log()
        register(contextName, dispatcher, eventClass, exceptionCallBack, eventCallBack)//执行注册
        // The replay goes through postEvent, which reaches every context registered for that
        // class, not only contextName, and the sticky value stays stored afterwards.
        mStickyEventMap[eventClass]?.let {
            postEvent(it)
        }//如果已存有该类型的粘性事件，注册后直接发布
    }

    /**
     * 发布事件
     * @param event 事件消息类型
     * @param delayTime 延迟事件所执行的操作，默认0不延迟
     */
    @JvmStatic
    fun post(event: Any, delayTime: Long = 0L) {
        "post event=$event delayTime=$delayTime".log()
        // With delayTime > 0 the event is re-posted from a coroutine after the delay; with 0 or a
        // negative value postEvent runs at once on the caller's thread.
        if (delayTime > 0) {
            launch {
                delay(delayTime)
                // The recursive call passes no delay, so it goes straight to postEvent;
                // unRegisterAll cancels any delays still waiting.
                post(event)
            }
        } else {
            postEvent(event)//执行发布
        }
    }

    /**
     * 发布订阅模式的时间，时间发布后如果没有人订阅，当有订阅的时候他依然会收到
     * @param event 事件消息类型
     */
    @JvmStatic
    fun postSticky(event: Any) {
        "postSticky event=$event ".log()
        // Only stores the event, keyed by its runtime class and replacing any earlier one; current
        // subscribers are not notified, and only later registerSticky calls see it.
        mStickyEventMap[event::class.java] = event
    }

    /**
     * 取消所有的注册
     */
    @JvmStatic
    fun unRegisterAll() {
        "unRegisterAll ".log()
        // Cancels pending delayed posts but leaves the SupervisorJob itself active, so the bus
        // stays usable afterwards.
        coroutineContext.cancelChildren()//取消监听并且删除所有监听回调。
        contextMap.forEach { entry ->
            entry.value.apply {
                forEach {
                    it.value.cancel()
                }//释放与之关联的所有的协程任务
                clear()
            }
        }
        contextMap.clear()
    }

    /**
     * 取消注册
     * @param contextName 注册的域名称，eg:class.java.name
     */
    @JvmStatic
    fun unRegister(contextName: String) {
        "unRegister contextName=$contextName ".log()
        // Filtering the snapshot by key finds at most one entry, and an unknown name does nothing.
        cloneMap().filter { it.key == contextName }.forEach { entry ->
            entry.value.apply {
                forEach {
                    //注销协程任务，强制取消监听。
                    it.value.cancel()
                }
                //清除监听
                clear()
            }
        }
        contextMap.remove(contextName)
    }

    /**
     * 删除 StickEvent （订阅发布模式）类的事件
     * @param eventType 事件类型
     */
    @JvmStatic
    fun <T : Any> removeStickyEvent(eventType: Class<T>) {
        "removeStickyEvent eventType=$eventType ".log()
        mStickyEventMap.remove(eventType)
    }

    /**
     * 实际操作eventBean类的clazz对应的事件
     * @param event 要操作的事件的具体数据
     */
    private fun postEvent(event: Any) {
        // Iterates a snapshot so that contexts added or removed during dispatch do not disturb the
        // loop, though the inner maps are still the live ones.
        cloneMap().forEach { entry ->
            // eventBean::class.java 事件类
            entry.value[entry.value.keys.firstOrNull {
                // Matches only the exact runtime class or java.lang.Object, the superclass of this
                // object, so a registration for Any::class.java can receive events while one for
                // an interface or parent class gets nothing; posting ScanData reaches only
                // ScanData or Any registrations.
                it == event::class.java || it == EventBus::class.java.superclass
            }]?.let {
                (it as Event<Any>).post(event)
            }
        }
    }

    /**
     * 需要复制一份，防止stickyEvent 操作时线程安全
     * @return ConcurrentHashMap<String, MutableMap<Class<*>, Event<*>>>
     * 拷贝了一份新的集合
     */
    private fun cloneMap(): ConcurrentHashMap<String, MutableMap<Class<*>, Event<*>>> {
        // The copy is shallow: only the outer map is new, and the inner class maps are shared with
        // contextMap.
        val temp = ConcurrentHashMap<String, MutableMap<Class<*>, Event<*>>>()
        temp.putAll(contextMap)
        return temp
    }
}
