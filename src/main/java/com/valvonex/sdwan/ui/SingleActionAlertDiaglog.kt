/*
 * Shows a full-screen alert with one confirm button and keeps at most one companion-made instance
 * in a static field. The companion show() closes any tracked instance, sets cancelability and
 * calls showAlert(). showAlert() stores listener, title and tips, then adds the fragment under tag
 * "loading", replacing any fragment already under that tag. onViewCreated() fills the texts and
 * wires the button to the listener followed by dismissCurrent(), while onStart() stretches the
 * window over the screen.
 */
package com.valvonex.sdwan.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.valvonex.sdwan.App
import com.sdwan.sslvpn.R

class SingleActionAlertDiaglog : DialogFragment() {
    /**
     * Called on a button click, before the tracked instance is dismissed.
     */
    interface SingleActionListener {
        fun onConfirm()
    }

    /**
     * Set only by showAlert(); while it is null a click does nothing, not even close the dialog.
     */
    private var listener : SingleActionListener? = null
    /**
     * In one transaction, removes any fragment under tag and adds this one. It returns without
     * showing once state is saved and drops any exception, so the caller is not told about a
     * skipped show.
     */
    private fun showFragment(manager: FragmentManager?, tag: String) {
        try {
            if(manager != null){    //此处进行检查
                if (manager.isStateSaved) {//判断manager 当前状态
                    return
                }
                val ft = manager.beginTransaction()
                val prev = manager.findFragmentByTag(tag)
                if (prev != null) {
                    ft.remove(prev)
                }
                ft.add(this, tag)
                ft.commit()
            }
        } catch (e: Throwable) {
        }
    }
    /**
     * An empty title or tips leaves the layout's own text shown.
     */
    private var title = ""
    private var tips = ""
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restored by the system (e.g. on rotation) without its listener, title and tips: closed.
        if (listener == null) return dismiss()
        dialog?.let { dialog ->
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCanceledOnTouchOutside(true)
            // The click closes whatever dismissCurrent() tracks, which is this instance only while
            // no newer alert has replaced it.
            view.findViewById<Button>(R.id.btn_click).let{
                it.setOnClickListener{
                    listener?.let {
                        it.onConfirm()
                        dismissCurrent()
                    }
                }
            }
            val tvtitle = view.findViewById<TextView>(R.id.tv_title)
            val tvTips=view.findViewById<TextView>(R.id.tv_tips)
            if(!TextUtils.isEmpty(title)) {
                tvtitle.setText(title)
            }
            if(!TextUtils.isEmpty(tips))
                tvTips.setText(tips)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_single_action, container, false)
    }
    override fun dismiss() {
        // Any exception thrown while dismissing is caught and dropped.
        runCatching{
            // runCatching is inline, so each return exits dismiss() directly. A missing or dying
            // activity leaves the dialog shown; after state is saved it is dismissed allowing
            // state loss, since super.dismiss() commits a transaction.
            if (activity != null) {
                if (activity?.isFinishing == true || activity?.isDestroyed == true || !isAdded) {
                    return
                }
                val manager = fragmentManager
                if (manager != null) {
                    if (manager.isStateSaved) {    //判断manager 当前状态
                        return super.dismissAllowingStateLoss()
                    }
                    super.dismiss()
                }
            }
        }
    }


    /**
     * After super.onStart() the window exists; zero padding, a transparent background and
     * MATCH_PARENT size make the layout cover the screen, and the attributes are assigned back so
     * they take effect.
     */
    override fun onStart() = super.onStart().apply{
        dialog?.let{ dialog ->
            dialog.window?.decorView?.setPadding(0, 0, 0, 0)

            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.window?.attributes?.let {
                it.width = WindowManager.LayoutParams.MATCH_PARENT
                it.height = WindowManager.LayoutParams.MATCH_PARENT
                dialog.window?.attributes = it
            }
        }
    }
    fun dismissDialog() = dismiss()


    /**
     * Returns early for a null, finishing or destroyed activity, leaving the fields unset.
     * Otherwise the fields are filled before the commit, so onViewCreated() finds them.
     */
    fun showAlert(activity: FragmentActivity?, tag: String,listener : SingleActionListener,title:String,tips:String) {
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }
        this.listener = listener
        this.title = title
        this.tips = tips
        showFragment(activity.supportFragmentManager  , tag)
    }

    companion object{
        /**
         * Holds the fragment, and through it its activity, from show() until dismissCurrent()
         * clears it.
         */
        @SuppressLint("StaticFieldLeak")
        private  var currentInstance: SingleActionAlertDiaglog? = null

        /**
         * If the dismissal throws, the exception is dropped and the field is still cleared.
         */
        fun dismissCurrent() {
            runCatching {
                val activity = App.getTopActivity()
                // without a usable activity the current instance is kept
                if (activity == null || activity.isFinishing || activity.isDestroyed) {
                    return
                }
                currentInstance?.dismissDialog()
            }
            currentInstance = null
        }
        /**
         * Returns null unless the top activity is a live FragmentActivity. For example, show(l,
         * "", "Done", true) closes any earlier alert and shows a cancelable one with the layout's
         * default title and tips "Done".
         */
        fun show(listener : SingleActionListener,title:String,tips:String,cancelable: Boolean) : SingleActionAlertDiaglog? {
            val activity = App.getTopActivity() as? FragmentActivity
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                return null
            }
            if (currentInstance != null) {
                dismissCurrent()
            }
            currentInstance = SingleActionAlertDiaglog()
            currentInstance?.apply {
                isCancelable = cancelable
            }
            // The tag "loading" is shared with the other dialogs, so this add removes whichever of
            // them holds it in the same manager.
            currentInstance?.showAlert( activity, "loading",listener,title,tips)
            return currentInstance
        }
    }
}
