/*
 * Checks screen rules on single activities built directly by Robolectric, outside AppHost. Dialog
 * fragments dismissed while a screen is stopped must be gone when it resumes, and dialogs
 * recreated without their data must close. A password InputView must drop the characters it strips
 * from set text.
 */
package com.valvonex.sdwan

import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.sdwan.sslvpn.R
import com.valvonex.sdwan.acl.ZtnaAccessManager.ZtnaAccessBean
import com.valvonex.sdwan.ui.LoadingDiaglog
import com.valvonex.sdwan.ui.SingleActionAlertDiaglog
import com.valvonex.sdwan.ui.activity.BaseActivity
import com.valvonex.sdwan.ui.activity.SettingActivity
import com.valvonex.sdwan.ui.view.AccessDetailAlertDiaglog
import com.valvonex.sdwan.ui.view.InputView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    private val alert = object : SingleActionAlertDiaglog.SingleActionListener {
        override fun onConfirm() {}
    }

    /**
     * setAllowed(true) comes first because, as StartTest shows, a screen not opened through the
     * start flow finishes in onCreate. setup then brings it up to resumed.
     */
    private fun screen() = BaseActivity.setAllowed(true).let { Robolectric.buildActivity(SettingActivity::class.java).setup() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun FragmentActivity.fragment(tag: String) = supportFragmentManager.findFragmentByTag(tag)

    @Test
    fun dialogsDismissedInTheBackgroundAreGoneOnReturn() {
        // Both dialog kinds are added under the tag loading, so one loop checks each the same way
        // on a fresh screen.
        for (show in listOf({ LoadingDiaglog.show(false) }, { SingleActionAlertDiaglog.show(alert, "警告", "提示", false) })) {
            val controller = screen()
            show()
            idle()
            assertNotNull(controller.get().fragment("loading"))
            // After saveInstanceState a plain fragment commit would throw, so both dismissCurrent
            // calls are made in exactly that state.
            controller.pause().stop().saveInstanceState(Bundle())
            LoadingDiaglog.dismissCurrent()
            SingleActionAlertDiaglog.dismissCurrent()
            controller.restart().resume()
            idle()
            assertNull(controller.get().fragment("loading"))
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun dialogsRestoredWithoutTheirDataClose() {
        val controller = screen()
        AccessDetailAlertDiaglog.show(true, ZtnaAccessBean(host = "10.9.0.0", mask = "24", port = arrayOf("80"), protocal = "1", addrType = "1"))
        idle()
        assertNotNull(controller.get().fragment("access_detail"))
        // recreate destroys the activity and builds it again from saved state. The fragment comes
        // back restored without the data passed to show, and it must close.
        controller.recreate()
        idle()
        assertNull(controller.get().fragment("access_detail"))
        SingleActionAlertDiaglog.show(alert, "警告", "首次登录需要修改密码", false)
        idle()
        controller.recreate()
        idle()
        assertNull(controller.get().fragment("loading"))
    }

    @Test
    fun passwordFieldDropsWhatItStripsFromSetContent() {
        val input = InputView(RuntimeEnvironment.getApplication()).enablePasswordMode()
        // The space and the ? are dropped: ten characters go in, eight are kept, and the cursor
        // ends after the last.
        input.setContent("Abc 123?45")
        assertEquals("Abc12345", input.getInputText())
        assertEquals(8, input.findViewById<EditText>(R.id.et_input).selectionEnd)
    }
}
