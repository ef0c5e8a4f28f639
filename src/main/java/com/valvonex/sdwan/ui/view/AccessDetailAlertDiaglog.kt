/*
 * Shows a dialog with the address lines, port range and protocol name of one ZtnaAccessBean. The
 * companion show finds the top activity and needs it to be a FragmentActivity that is not
 * finishing or destroyed. It dismisses any dialog it showed before, then builds a new fragment,
 * sets its data and adds it under the tag "access_detail". Only one instance is kept in the
 * companion; the close button and the companion dismiss act on that instance and clear it. Every
 * show and dismiss path skips finishing or destroyed activities and swallows any errors.
 */
package com.valvonex.sdwan.ui.view

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.valvonex.sdwan.App
import com.valvonex.sdwan.acl.ZtnaAccessManager
import com.sdwan.sslvpn.R

class AccessDetailAlertDiaglog : DialogFragment() {

    /**
     * Set by the companion show before the fragment is added and read when its view is created. A
     * fragment restored by the system has none and closes.
     */
    private lateinit var data: ZtnaAccessManager.ZtnaAccessBean

    /**
     * Goes through the companion dismiss rather than the fragment's own, so the kept instance is
     * cleared too.
     */
    private object CloseClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            AccessDetailAlertDiaglog.dismiss()
        }
    }

    private fun showFragment(fm: FragmentManager?, tag: String) {
        try {
            // Committing after state is saved would throw, so the dialog is simply not shown then.
            if (fm == null || fm.isStateSaved) {
                return
            }
            val ft = fm.beginTransaction()
            val prev = fm.findFragmentByTag(tag)
            // Removing a fragment already under the same tag in the same transaction keeps at most
            // one dialog with that tag attached.
            if (prev != null) {
                ft.remove(prev)
            }
            ft.add(this, tag)
            ft.commit()
        } catch (e: Throwable) {

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!this::data.isInitialized) return dismiss()
        // The three text fields are filled from the bean each time the view is created; nothing is
        // filled when the fragment has no dialog.
        dialog?.apply {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setCanceledOnTouchOutside(true)
            val closeIv = view.findViewById<ImageView>(R.id.iv_close)
            closeIv.setOnClickListener(CloseClickListener)

            val addrTv = view.findViewById<TextView>(R.id.tv_addr)
            addrTv.text = data.getAddressLines()
            val portTv = view.findViewById<TextView>(R.id.tv_port)
            portTv.text = data.getPortRange()
            val protocolTv = view.findViewById<TextView>(R.id.tv_protocol)
            protocolTv.text = data.getProtocolName()
        }


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_access_detail, container, false)
    }


    /**
     * Dismisses only while the host activity is alive and this fragment is added, allowing state
     * loss once state is saved. Otherwise the call does nothing, and any error is swallowed.
     */
    override fun dismiss() {
        try {
            if (activity != null &&
                    (activity == null || !(activity as Activity).isFinishing) &&
                    (activity == null || !(activity as Activity).isDestroyed) &&
                    this.isAdded) {
                val fm = fragmentManager
                if (fm == null) {
                    return
                } else if (fm.isStateSaved) {
                    super.dismissAllowingStateLoss()
                } else {
                    super.dismiss()
                }
            }
        } catch (e: Throwable) {

        }
    }

    override fun onStart() {
        super.onStart()

        // The dialog window exists by onStart. A transparent background, zero decor padding and
        // match-parent size let the layout itself draw the full-screen dialog.
        val dialog = dialog ?: return
        val window = dialog.window
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val layoutParams = window?.attributes
        if (layoutParams != null) {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
            window?.attributes = layoutParams
        }
    }
    fun dismissDialog() {
        dismiss()
    }

    fun show(activity: FragmentActivity? , tag: String) {
        if (activity != null && !activity.isFinishing && !activity.isDestroyed){
            showFragment(activity.supportFragmentManager,tag)
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AccessDetailAlertDiaglog? = null

        /**
         * Dismisses the kept instance only if the app's top activity is still alive, then forgets
         * it.
         */
        fun dismiss() {
            try {
                val activity = App.getTopActivity()
                // Without a live activity the current instance is kept as it is
                if (activity == null || activity.isFinishing || activity.isDestroyed) {
                    return
                }
                instance?.dismissDialog()
            } catch (e: Throwable) {

            }
            // Runs even when the dismiss call threw, so a failed dismiss still leaves no kept
            // instance.
            instance = null
        }


        /**
         * Returns null without showing anything when the top activity is missing, not alive, or
         * not a FragmentActivity (the safe cast yields null). Otherwise it returns the new
         * instance, and isCan sets whether back or an outside tap can cancel it.
         */
        fun show(isCan: Boolean , data: ZtnaAccessManager.ZtnaAccessBean): AccessDetailAlertDiaglog? {
            val activity = App.getTopActivity() as? FragmentActivity
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                return null
            }
            // Closes the earlier dialog first, so a second call replaces the shown dialog rather
            // than stacking a new one on it.
            if (instance != null) {
                dismiss()
            }
            instance = AccessDetailAlertDiaglog()
            instance?.isCancelable = isCan
            instance?.data = data
            instance?.show(activity, "access_detail")
            return instance
        }
    }
}
