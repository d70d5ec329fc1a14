/*
 * Drives the update prompt built on UpdateDialog. It finds its child views in contentView at
 * construction and shows the cancel control only when the dialog is cancelable. Clicks on confirm
 * and cancel go to a Listener. showMessage shows the dialog, then stores the listener and sets the
 * text, so clicks before the first showMessage reach no listener.
 */
package app.update

import android.content.Context
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class UpgradeDialog(context: Context, cancelable: Boolean) :
    UpdateDialog<UpgradeDialog>(context, DialogTheme.DEFAULT, cancelable) {
    private var messageView: TextView? = null
    var subtitleView: TextView? = null

    private var titleView: TextView? = null
    var progressBar: ProgressBar? = null
    private var cancelView: TextView? = null
    var confirmButton: Button? = null
    private var listener: Listener? = null


    var buttonLayout: LinearLayout? = null

    /**
     * initViews reads contentView from UpdateDialog, so it relies on the base constructor having
     * prepared it.
     */
    init {
        initViews()
    }

    /**
     * A view whose id is missing from the layout stays null, which is why every later use goes
     * through a safe call.
     */
    fun initViews() {
        titleView = contentView.findViewById(R.id.title)
        messageView = contentView.findViewById(R.id.message)
        progressBar = contentView.findViewById(R.id.progress)
        confirmButton = contentView.findViewById(R.id.confirm)
        cancelView = contentView.findViewById(R.id.cancel)
        subtitleView = contentView.findViewById(R.id.subtitle)
        buttonLayout = contentView.findViewById(R.id.buttonLayout)

        // Lets a message longer than the view scroll inside the TextView instead of being cut off.
        messageView?.movementMethod = ScrollingMovementMethod.getInstance()
        confirmButton?.let {
            // Confirm goes through setThrottledClickListener while cancel below uses a plain click
            // listener.
            it.setThrottledClickListener {
                listener?.onConfirm(this@UpgradeDialog)
            }
        }


        // isCancelable is read only once here; changing it later does not update the cancel view's
        // visibility.
        if (isCancelable) {
            cancelView?.visibility = View.VISIBLE
        } else {
            cancelView?.visibility = View.GONE
        }
        cancelView?.setOnClickListener { view ->
            onCancelClicked(
                view
            )
        }

    }

    /**
     * The dialog is not dismissed here; closing it is left to the listener.
     */
    private fun onCancelClicked(view: View) {
        listener?.onCancel(this)
    }

    fun setMessage(content: String?): UpgradeDialog {
        messageView?.text = content
        return this
    }

    /**
     * Returns this so calls can be chained; a second call replaces the earlier listener.
     */
    fun showMessage(content: String?, onClickListener: Listener): UpgradeDialog {
        super.show()
        this.listener = onClickListener
        setMessage(content)
        return this
    }


    /**
     * Both callbacks get the dialog, so one listener can handle and dismiss it.
     */
    interface Listener {
        fun onConfirm(dialog: UpgradeDialog)
        fun onCancel(dialog: UpgradeDialog)
    }
}
