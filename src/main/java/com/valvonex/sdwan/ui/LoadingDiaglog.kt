/*
 * Shows a full-screen loading dialog with no buttons or callbacks, and keeps at most one
 * companion-made instance in a static field. The companion show() closes any earlier instance,
 * makes a new one and adds it under tag "loading". dismissCurrent() closes it after checking the
 * top activity. onStart() stretches the window over the screen with a transparent background.
 */
package com.valvonex.sdwan.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.valvonex.sdwan.App
import com.sdwan.sslvpn.R

class LoadingDiaglog : DialogFragment() {

    /**
     * Removes any fragment already under tag and adds this one in a single transaction. It does
     * nothing for a null manager or once state is saved, and it drops exceptions.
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
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only sets up the dialog; nothing in the layout is wired, so closing comes from
        // dismissCurrent() or from the user cancelling the dialog.
        dialog?.let { dialog ->
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCanceledOnTouchOutside(true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_loading, container, false)
    }
    override fun dismiss() {
        // Exceptions thrown during dismissal are caught and dropped.
        runCatching{
            // runCatching is inline, so each return leaves dismiss() itself. Without an attached,
            // live activity the dialog stays shown; after state is saved it is dismissed allowing
            // state loss.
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
    fun dismissDialog() = dismiss()


    /**
     * Runs after the dialog window exists; zero padding, a transparent background and MATCH_PARENT
     * size let the layout fill the screen.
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
    /**
     * A null activity passes this check and reaches showFragment() with a null manager, which
     * shows nothing. A finishing or destroyed activity returns early.
     */
    fun show(activity: FragmentActivity?, tag: String) {
        if (activity != null) {
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }
        }
        showFragment(activity?.supportFragmentManager  , tag)
    }

    companion object{
        /**
         * Kept from show() until dismissCurrent() clears it; this static reference holds the
         * fragment and, through it, its activity.
         */
        @SuppressLint("StaticFieldLeak")
        private  var currentInstance: LoadingDiaglog? = null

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
         * cancelable defaults to true. Returns null without a live top FragmentActivity; otherwise
         * it returns the new instance even when showFragment() skipped adding it.
         */
        fun show(cancelable: Boolean = true) : LoadingDiaglog? {
            val activity = App.getTopActivity() as? FragmentActivity
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                return null
            }
            if (currentInstance != null) {
                dismissCurrent()
            }
            currentInstance = LoadingDiaglog()
            currentInstance?.apply {
                isCancelable = cancelable
            }
            // Shares the tag "loading" with the alert dialogs, so this add replaces any of them
            // held under it by the same manager.
            currentInstance?.show(activity, "loading")
            return currentInstance
        }
    }
}
