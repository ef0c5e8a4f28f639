/*
 * Base for tests that run the app against a Gateway. Each test gets a fresh gateway on a free port
 * and cleared in-memory settings. It also gets helpers to launch, type, click, wait, and read
 * toasts and dialogs. Subclasses adjust the gateway through configure and tunnel, and tearDown
 * closes the app before stopping the gateway.
 */
package com.valvonex.sdwan

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.sdwan.sslvpn.R
import com.valvonex.sdwan.ui.activity.LoginActivity
import com.valvonex.sdwan.ui.activity.MainActivity
import com.valvonex.sdwan.ui.view.InputView
import gateway.Gateway
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import vpn.ShadowVpnBuilder
import java.nio.file.Path
import java.util.Properties

/** Runs the app against the stand-in gateway, started on a free port with its shipped settings. */
@RunWith(RobolectricTestRunner::class)
abstract class GatewayTest {
    val host = AppHost()
    lateinit var gateway: Gateway

    open fun configure(settings: Properties) {}

    open val tunnel = false

    /**
     * Settings apply in order: the shipped file, port 0 so the system picks a free port, the
     * subclass's configure, then change, so one call can override the subclass. Only a test's
     * first gateway is started with tunnel: the setUp call runs before gateway is assigned, so
     * isInitialized is false only then.
     */
    fun startGateway(change: (Properties) -> Unit = {}): Gateway {
        val settings = Gateway.load(Path.of("stubs/gateway/gateway.properties"))
        settings["port"] = "0"
        configure(settings)
        change(settings)
        return Gateway(settings).apply { start(tunnel && !this@GatewayTest::gateway.isInitialized) }
    }

    @Before
    fun setUp() {
        gateway = startGateway()
        // SdwanSettings lives for the whole process, so the in-memory values a previous test left
        // are cleared; values kept in MMKV are not touched here.
        SdwanSettings.serviceType = null
        SdwanSettings.networkConfig = null
        SdwanSettings.changeCipher = null
        SdwanSettings.ztnaAclList.list.clear()
        ShadowVpnBuilder.reset()
    }

    @After
    fun tearDown() {
        host.close()
        gateway.stop()
    }

    /** A gateway saved by an earlier run, with the auth type it named. */
    fun saved(authType: String = "3") {
        SdwanSettings.host = "127.0.0.1"
        SdwanSettings.post = gateway.port().toString()
        SdwanSettings.authType = authType
    }

    inline fun <reified T> launchTo(): T {
        host.launch()
        // Waits up to the default ten seconds and fails the test if T never comes on top.
        assertTrue(host.waitUntil { host.top is T })
        return host.top as T
    }

    fun input(id: Int, text: String) = host.top!!.findViewById<InputView>(id).setContent(text)

    /**
     * performClick returns true only when a click listener ran, so clicking a view without one
     * fails the test.
     */
    fun click(id: Int) = assertTrue(host.top!!.findViewById<View>(id).performClick())

    fun waitFor(condition: () -> Boolean) = assertTrue(host.waitUntil(condition = condition))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitForToast(text: String) = waitFor { ShadowToast.showedToast(text) }

    /** The dialog fragment the app shows (every one of them is added under the tag "loading"). */
    fun dialogButton(id: Int): Button {
        waitFor { dialog()?.view?.findViewById<Button>(id) != null }
        return dialog()!!.requireView().findViewById(id)
    }

    /**
     * Null when the top activity is not a FragmentActivity or has no fragment tagged loading.
     */
    fun dialog() = (host.top as? FragmentActivity)?.supportFragmentManager?.findFragmentByTag("loading") as? DialogFragment

    fun text(id: Int) = host.top!!.findViewById<TextView>(id).text.toString()

    /** Logs in as alice and waits until the main screen shows the VPN connected. */
    fun connected() {
        saved()
        launchTo<LoginActivity>()
        login()
        waitFor { host.top is MainActivity && MyVPNService.isRunning() && text(R.id.tv_state_connect) == "已连接" }
    }

    fun login(user: String = "alice", password: String = "Abc12345!") {
        input(R.id.iv_user_name, user)
        input(R.id.iv_pwd, password)
        click(R.id.iv_next)
    }
}
