/*
 * Checks start rules with AppHost or a bare activity. It covers which screen comes first with and
 * without a saved gateway, and that a screen opened outside the start flow finishes while still
 * completing onCreate. It also checks that the default random source fills the array it is given.
 */
package com.valvonex.sdwan

import android.app.Activity
import app.random.BytesProvider
import com.valvonex.sdwan.ui.activity.BaseActivity
import com.valvonex.sdwan.ui.activity.ConfigActivity
import com.valvonex.sdwan.ui.activity.LoginActivity
import com.valvonex.sdwan.ui.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun firstLaunchRestsOnTheGatewayScreen() {
        host.launch()
        // One quiet second with nothing saved must leave ConfigActivity on top.
        host.settle(1_000)
        assertEquals(ConfigActivity::class.java, host.top?.javaClass)
    }

    @Test
    fun savedGatewayGoesOnToLogin() {
        SdwanSettings.host = "127.0.0.1"
        SdwanSettings.post = "1"
        host.launch()
        assertTrue(host.waitUntil { host.top is LoginActivity })
    }

    @Test
    fun screenNotOpenedThroughStartFinishes() {
        BaseActivity.setAllowed(false)
        // Only create runs, so isFinishing shows what onCreate decided.
        val activity = Robolectric.buildActivity(SettingActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        assertFalse(App.getTopActivity() === activity)
        // What Android checks after onCreate, and fails the start without
        assertTrue(Activity::class.java.getDeclaredField("mCalled").apply { isAccessible = true }.getBoolean(activity))
    }

    @Test
    fun randomBytesFillTheCallersArray() {
        val array = ByteArray(64)
        val result = BytesProvider.DEFAULT.fillBytes(array)
        assertSame(array, result)
        // Sixty-four random bytes all being zero is too unlikely to make this check flaky.
        assertFalse(array.all { it == 0.toByte() })
    }
}
