package app.flow

import kotlin.coroutines.Continuation

// 把 emit 挂起函数引用当作普通的三参数函数使用
@Suppress("UNCHECKED_CAST")
val emitter: Function3<g6.c_2<Any?>, Any?, Continuation<Unit>, Any?> =
    g6.c_2<Any?>::emit as Function3<g6.c_2<Any?>, Any?, Continuation<Unit>, Any?>
