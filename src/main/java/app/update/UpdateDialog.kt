/*
 * Base full-screen dialog that inflates its layout as soon as it is constructed, so callers and
 * subclasses can reach its views before it is shown. In onCreate it installs that view, applies
 * the single isCancelable flag to back-press, outside-touch and content-tap dismissal, and then
 * styles the window with a transparent status bar, dark status-bar icons and the given dim amount.
 */
package app.update

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

open class UpdateDialog<T> @JvmOverloads constructor(context: Context, layoutId: Int,
                      val isCancelable: Boolean, private val dimAmount: Float = 0.3f)
    : Dialog(context,  DialogTheme.themeId) {

    /**
     * Inflating with a null parent drops the root's layout_* attributes, so the window's own
     * MATCH_PARENT layout set in onCreate decides the size.
     */
    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(context).inflate(layoutId, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentView)

        //是否可以取消
        setCancelable(isCancelable)
        //设置点击外部是否可以取消
        setCanceledOnTouchOutside(isCancelable)

        // Taps on the content view dismiss the dialog, but child views that handle their own
        // clicks consume those taps first.
        if (isCancelable){
            contentView.setOnClickListener {
                dismiss()
            }
        }

        //窗口配置
        val window = window
        if (window != null) {
            //大小
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            //透明状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // statusBarColor needs API 21, and it only takes effect once
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added.
            if( Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {  //并且改变所有系统栏颜色
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT   //设置颜色为透明
            }
            // The light-status-bar flag needs API 23; it is OR-ed in so other system UI flags
            // already set are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }

            //背景灰度
            window.setDimAmount(dimAmount)
        }

    }
}
