/*
 * Drives the whole app inside one Robolectric test and gives tests a small API over it. launch
 * opens the launcher activity. step, waitUntil and settle then pump the app forward, and
 * visibleTexts and savePng read the top screen. Activity controllers form a stack with the top
 * last, and services form a list searched by class name; only these methods change them. AppStart
 * uses the host to print and picture the screen the app comes to rest on.
 */
package com.valvonex.sdwan

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.VpnService
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

/**
 * Android's part, done under Robolectric: starts the launcher activity, hands each activity the
 * app starts to Robolectric, destroys the ones that finish, runs the services it starts until they
 * stop themselves, grants the run-time permissions and the VPN consent the app asks for, and runs
 * the main looper in step with real time.
 */
class AppHost {
    /**
     * Stack of activities; the last entry is on top and is the only one left resumed.
     */
    private val controllers = ArrayList<ActivityController<out Activity>>()
    private val services = ArrayList<ServiceController<out Service>>()
    /**
     * Last start id handed out. A service's first start uses 1, so later starts, counted across
     * all services, get 2, 3 and so on.
     */
    private var starts = 1

    /** Intents for other apps (a browser, the system settings), which are not started here. */
    val external = ArrayList<Intent>()

    /** The service running, if any. */
    val service: Service?
        get() = services.lastOrNull()?.get()

    /** The activity on top, or null once every activity is gone. */
    val top: Activity?
        get() = controllers.lastOrNull()?.get()

    fun launch(): AppHost {
        val app = RuntimeEnvironment.getApplication()
        // Granted up front so the app's checks for these permissions pass without a prompt.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Robolectric records a bind as a start; the app binds only to a running service without
        // BIND_AUTO_CREATE, which starts nothing on Android, so binds are left out of the starts.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services
            ?.forEach { shadowOf(app).declareComponentUnbindable(ComponentName(app, it.name)) }
        // The !! fails the launch at once if no launcher activity is declared.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(launcher)
        return this
    }

    /**
     * The current top is paused and stopped before the new one is set up, as when one screen
     * covers another. A top that is already finishing is left for step to destroy.
     */
    private fun start(intent: Intent) {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent)
        controllers.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
        controllers.add(controller)
        controller.setup()
    }

    /** Runs one step: started activities come up, finished ones go, the looper runs. */
    fun step(millis: Long = 20) {
        // Sleeping and then moving the looper clock by the same span keeps the app's delayed posts
        // in step with real time. At 20 ms a call, a one-second wait takes about fifty steps.
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            // Drains every activity start queued so far, including those made by activities set up
            // inside this loop.
            val intent = shadowOf(app).nextStartedActivity ?: break
            val component = intent.component
            // An intent with no component that equals what VpnService.prepare returns is the
            // consent prompt. Once prepare gives null, the comparison is against a bare intent
            // with action none, so other component-less intents go to external.
            if (component == null && intent.filterEquals(VpnService.prepare(app) ?: Intent("none"))) {
                // The user agrees to the VPN at the system prompt.
                ShadowVpnService.setPrepareResult(null)
                // The result goes to the current top, which is taken to be the activity that asked
                // for consent.
                top?.let { shadowOf(it).receiveResult(intent, Activity.RESULT_OK, null) }
            } else if (component == null) external.add(intent)
            else start(intent)
        }
        while (true) {
            // A service that runs already is not created again: the start goes to its onStartCommand.
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            val running = services.firstOrNull { it.get().javaClass.name == name }
            // withIntent swaps in the new intent before onStartCommand, so the running service
            // reads the new extras.
            if (running != null) running.withIntent(intent).startCommand(0, ++starts)
            else services.add(Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create().startCommand(0, 1))
        }
        // Copies are iterated because matching entries are removed from the lists inside the
        // loops.
        for (service in services.toList()) {
            // Only services that stopped themselves are destroyed here; the others keep running
            // until close.
            if (shadowOf(service.get()).isStoppedBySelf) {
                services.remove(service)
                service.destroy()
            }
        }
        for (controller in controllers.toList()) {
            if (controller.get().isFinishing) {
                // Taken before removal: only when the finishing activity was on top does the one
                // under it come back, through restart and resume, unless it is finishing too.
                val wasTop = controller === controllers.last()
                controllers.remove(controller)
                controller.pause().stop().destroy()
                if (wasTop) controllers.lastOrNull()?.let { if (!it.get().isFinishing) it.restart().resume() }
            }
        }
        // A final idle runs what these lifecycle calls posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Steps until the condition holds or the time runs out; gives the condition's last value. */
    fun waitUntil(millis: Long = 10_000, condition: () -> Boolean): Boolean {
        // The condition is checked after each step, so the call returns true as soon as it holds.
        // The check after the loop covers a zero wait, where no step ran, and changes made by
        // other threads since the last check.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            step()
            if (condition()) return true
        }
        return condition()
    }

    /** Steps until nothing has started or finished for quietMillis. */
    fun settle(quietMillis: Long = 3_000, maxMillis: Long = 30_000) {
        val end = System.currentTimeMillis() + maxMillis
        // Only a change of top activity restarts the quiet clock; services and dialogs do not.
        // Example: with 3 s quiet and a new screen at 2 s, stepping goes on until about 5 s, or
        // until maxMillis runs out.
        var last = top
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - since < quietMillis) {
            step()
            if (top !== last) {
                last = top
                since = System.currentTimeMillis()
            }
        }
    }

    /** Finishes and destroys every activity still up. */
    fun close() {
        // The top goes first, so each activity ends after the ones above it. finish is called
        // first, so isFinishing is true during the destroy.
        for (controller in controllers.reversed()) {
            controller.get().finish()
            controller.pause().stop().destroy()
        }
        controllers.clear()
        // Services are destroyed whatever their state, then the looper runs what the teardown
        // posted.
        services.forEach { it.destroy() }
        services.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun visibleTexts(): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            // isShown is false when the view or any ancestor is hidden, so a hidden group's texts
            // are skipped along with it. The walk is depth-first, parents before children.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        top?.let { walk(it.window.decorView) }
        return texts
    }

    fun savePng(file: File) {
        val view = top?.window?.decorView ?: return
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
        // gives a 1 by 1 picture.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Creates the parent folder if it is absent; a relative path resolves against the working
        // directory.
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/**
 * The README's start command: launches the app, waits while it works, then prints the screen it
 * rests on and saves a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // -Dgateway=host:port starts as if that gateway had been saved by an earlier run.
        System.getProperty("gateway")?.let {
            SdwanSettings.host = it.substringBeforeLast(":")
            SdwanSettings.post = it.substringAfterLast(":")
        }
        val host = AppHost().launch()
        // Nothing is printed until the top screen has stayed the same for three seconds, or thirty
        // seconds have passed.
        host.settle()
        println("Screen: " + (host.top?.javaClass?.name ?: "none"))
        host.visibleTexts().forEach { println("  " + it) }
        // Gives the latest toast the app showed at any time, even if it is no longer on screen.
        ShadowToast.getTextOfLatestToast()?.let { println("Last toast: $it") }
        host.savePng(File("target/screen.png"))
    }
}
