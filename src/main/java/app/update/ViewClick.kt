/*
 * Runs the callback only when at least throttleMillis have passed since the last accepted click;
 * the first click always passes.
 */
package app.update

import android.view.View

// 两次点击间隔小于 throttleMillis 时忽略
fun View.setThrottledClickListener(throttleMillis: Long = 1000L, callback: View.() -> Unit) {
    var lastClickTime: Long = 0
    setOnClickListener {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime >= throttleMillis) {
            it.callback()
            lastClickTime = System.currentTimeMillis()
        }
    }
}
