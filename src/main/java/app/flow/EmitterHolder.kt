package app.flow

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

// 把 emit 挂起函数引用当作普通的三参数函数使用
@Suppress("UNCHECKED_CAST")
val emitter: Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?> =
    FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
