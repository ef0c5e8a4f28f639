/*
 * Drives the VPN client's home screen. connect() checks notification access, asks the server for a
 * cipher change, gets VPN permission and starts MyVPNService. Callers report the result back
 * through requestVpnRunning, which binds or unbinds the service and redraws the screen. The
 * connecting flag is set in connect() and cleared in updateVpnRunning. It picks which of three
 * screen states updateConnectionUi draws and turns away repeat connects. Once connected,
 * refreshStats reposts itself every second to show speed, totals and duration, and stops when the
 * speed panel is hidden. The back key asks before exiting while the VPN runs; otherwise it needs
 * two presses within two seconds.
 */
package com.valvonex.sdwan.ui.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.gyf.immersionbar.ImmersionBar
import com.valvonex.sdwan.DebugUtils
import com.valvonex.sdwan.MyVPNService
import com.valvonex.sdwan.NetworkReceiver
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.http.ApiClient
import com.valvonex.sdwan.request.ChangeCipherRequest
import com.valvonex.sdwan.request.UserQuitRequest
import com.valvonex.sdwan.res.BaseResponse
import com.valvonex.sdwan.res.ChangeCipherResponse
import com.valvonex.sdwan.utils.AppUtils
import com.valvonex.sdwan.utils.NetworkUtils
import com.valvonex.sdwan.utils.NotificationUtils
import com.sdwan.sslvpn.R
import java.util.Locale

class MainActivity : BaseActivity() {
    /**
     * True from a connect() attempt until updateVpnRunning runs. While it is true, connect() and
     * the stop button only show a wait toast, and updateConnectionUi draws the connecting state
     * whatever its argument.
     */
    private var connecting = false
    /**
     * Wall-clock millis of the latest connected update; refreshStats shows the current time minus
     * this as the duration.
     */
    private var connectStartTime = 0L
    private var serviceConnection: ServiceConnection? = null
    /**
     * Byte totals seen at the previous stats tick. updateSpeedViews subtracts them from the
     * current totals to get the bytes moved since that tick.
     */
    private var lastDownloadBytes = 0L
    private var lastUploadBytes = 0L
    /**
     * Time of the back press that showed the exit hint. It starts at 0, so the first press always
     * shows the hint.
     */
    private var lastBackPressTime = 0L
    /**
     * A single shared Runnable, so removeCallbacks in updateConnectionUi can cancel a pending tick
     * before a new loop starts.
     */
    private val statsTick = Runnable { refreshStats() }

    companion object {
        /**
         * Set in onCreate and cleared in its onDestroy; while it is null, requestVpnRunning calls
         * do nothing. Only the most recently created MainActivity gets the updates.
         */
        private var instance: MainActivity? = null

        /**
         * Static entry point for code that holds no activity reference. It forwards to the live
         * instance, which moves to the UI thread itself.
         */
        fun requestVpnRunning(value: Boolean) {
            instance?.updateVpnRunning(value)
        }
    }

    /**
     * Shown by the back key only while the VPN service reports running. The negative button
     * finishes this activity; the positive one sends the task to the background and stops nothing
     * here.
     */
    private fun showExitDialog() {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("退出应用将停止VPN服务，是否确认退出？")
            .setNegativeButton("确认退出") { dialog, _ ->
                finish()
                dialog?.dismiss()
            }
            .setPositiveButton("回到桌面") { dialog, _ ->
                moveTaskToBack(true)
                dialog?.dismiss()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * 更新VPN的状态
     * @param start 是启动还是关闭
     */
    private fun updateVpnRunning(start: Boolean) {
        // Cleared before the UI update so updateConnectionUi draws the connected or disconnected
        // state instead of the connecting one. It is set on the calling thread, before the posted
        // block runs.
        connecting = false
        // Views must be touched on the main thread, and this method can be reached through
        // requestVpnRunning from other threads.
        runOnUiThread {
            try {
                if (start) {
                    // Created once and reused, so the same object is later handed to unbindService
                    // here and in onDestroy.
                    if (serviceConnection == null) serviceConnection = VpnServiceConnection()
                    val serviceIntent = Intent(this, MyVPNService::class.java)
                    bindService(serviceIntent, serviceConnection!!, BIND_ADJUST_WITH_ACTIVITY)
                } else {
                    try {
                        // unbindService throws when this connection is not bound, such as a stop
                        // before any start. That is swallowed so the quit request is still sent.
                        if (serviceConnection != null) unbindService(serviceConnection!!)
                    } catch (ignored: Throwable) {
                    }
                    // Sent without callbacks, so its result is not used.
                    ApiClient.getInstance().sendRequest(UserQuitRequest(), BaseResponse::class.java)
                }
            } catch (ignored: Throwable) {
            }
            // Runs even when binding or the request threw, because the outer catch swallows every
            // Throwable.
            this.updateConnectionUi(start)
        }
    }

    /**
     * 启动VPN
     */
    private fun connect() {
        //如果未开启通知权限，则引导开启
        if (!NotificationUtils.areNotificationsEnabled(this)) {
            NotificationUtils.openChannelSettings(this)
            Toast.makeText(this, "请先允许使用 通知栏 权限。", Toast.LENGTH_LONG).show()
            // Returns before connecting is set, so a later tap or network callback can try again
            // once notifications are allowed.
            return
        }
        //如果正在连接中则无法点击
        if (connecting) {
            Toast.makeText(this, "正在连接中，请稍后", Toast.LENGTH_LONG).show()
            return
        }
        // Set before the UI call so updateConnectionUi takes its connecting branch; the false
        // argument is then ignored.
        connecting = true
        updateConnectionUi(false)
        requestCipherChange()
    }

    /**
     * First network step of a connect. A successful response is stored in
     * SdwanSettings.changeCipher, the tip text changes, and the flow goes on to prepareVpn. An
     * unsuccessful response and a request error both lead to the login screen.
     */
    @SuppressLint("SetTextI18n")
    private fun requestCipherChange() {
        val request = ChangeCipherRequest()
        ApiClient.getInstance().sendRequest(request, ChangeCipherResponse::class.java, { response ->
            if (response.isSuccess) {
                SdwanSettings.changeCipher = response
                val statusText = findViewById<TextView>(R.id.tv_connecting_tip)
                statusText.text = "正在创建VPN连接..."
                prepareVpn()
            } else {
                returnToLogin()
            }
        }, { _ ->
            returnToLogin()
        }
        )
    }

    /**
     * Opens the login screen and finishes this one, so onDestroy runs and drops the instance
     * reference.
     */
    private fun returnToLogin() {
        LoginActivity.start(this)
        finish()
    }

    /**
     * 为VPN建立权限
     */
    private fun prepareVpn() {
        // prepare returns an Intent when the user still has to grant VPN permission and null when
        // permission is already granted. The null case feeds RESULT_OK straight into
        // onActivityResult, so both paths continue in one place.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, 1002)
        } else {
            onActivityResult(1002, RESULT_OK, null)
        }
    }

    /**
     * 统计显示的刷新 下载/上传速度
     */
    private fun refreshStats() {
        // Ticks posted before the activity ends can still fire; this check ends the loop then.
        if (isFinishing || isDestroyed) return
        //如果速度和时长区域已经隐藏，像是未连接上，则不需要再继续显示数据了
        val clSpeed = findViewById<ConstraintLayout>(R.id.cl_speed)
        // The loop ends whenever the speed panel is not visible, which both the connecting and
        // disconnected states cause. A later connected update starts it again.
        if (clSpeed == null || clSpeed.visibility != View.VISIBLE) return

        //更新速度数据
        this.updateSpeedViews()
        this.updateTotalViews()

        //更新连接时长
        val currentTime = System.currentTimeMillis()
        val tvTime = findViewById<TextView>(R.id.tv_time)
        // Example: connected at 1000000 ms and now at 1065000 ms gives 65000 ms, which is passed
        // to formatDuration.
        tvTime.text = AppUtils.formatDuration(currentTime - connectStartTime)

        //1秒后再更新
        val tvTotalDownload = findViewById<TextView>(R.id.tv_total_download) ?: return
        // Posted on a view so the tick runs on the main thread. If the view is missing, the loop
        // simply ends.
        tvTotalDownload.postDelayed(statsTick, 1000)
    }

    /**
     * 当前连接状态的动画
     * @param show 显示（或隐藏）动画
     */
    private fun setConnectingAnimation(show: Boolean) {
        if (show) {
            // A fresh animation is loaded on every call; the else branch stops it with
            // clearAnimation.
            val rotation = AnimationUtils.loadAnimation(this, R.anim.anim_connecting)
            findViewById<ImageView>(R.id.iv_connecting).startAnimation(rotation)
        } else {
            findViewById<ImageView>(R.id.iv_connecting).clearAnimation()
        }
    }

    /**
     * 更新上下速度显示
     */
    @SuppressLint("SetTextI18n")
    private fun updateSpeedViews() {
        val currentDown = SdwanSettings.receiveByteCountTotal
        val currentUp = SdwanSettings.sendByteCountTotal
        // These are bytes since the previous tick, so with one tick per second they are bytes per
        // second. Example: totals of 5000 then 8000 give 3000. The first tick after connecting
        // shows 0 because the baselines were just set.
        val speedDown = currentDown - lastDownloadBytes
        val speedUp = currentUp - lastUploadBytes
        lastDownloadBytes = currentDown
        lastUploadBytes = currentUp

        val tvDownloadSpeed = findViewById<TextView>(R.id.tv_speed_download)
        tvDownloadSpeed?.text = NetworkUtils.formatBytes(speedDown)
        val tvDownloadUnit = findViewById<TextView>(R.id.tv_speed_download_unit)
        // The unit chosen for the delta gets ps appended and is lowercased in the device locale.
        tvDownloadUnit?.text = (NetworkUtils.getSizeUnit(speedDown) + "ps")
            .lowercase(Locale.getDefault())

        val tvUpSpeed = findViewById<TextView>(R.id.tv_speed_upload)
        tvUpSpeed?.text = NetworkUtils.formatBytes(speedUp)
        val tvUpUnit = findViewById<TextView>(R.id.tv_speed_upload_unit)
        tvUpUnit?.text = (NetworkUtils.getSizeUnit(speedUp) + "ps")
            .lowercase(Locale.getDefault())
    }

    /**
     * Shows the cumulative totals as they stand, with no baseline. It is also called once from
     * onCreate, before any connection.
     */
    private fun updateTotalViews() {
        val totalDown = SdwanSettings.receiveByteCountTotal
        val totalUp = SdwanSettings.sendByteCountTotal

        val tvTotalDownload = findViewById<TextView>(R.id.tv_total_download)
        tvTotalDownload?.text = NetworkUtils.formatBytes(totalDown)
        val tvTotalDownloadUnit = findViewById<TextView>(R.id.tv_total_download_unit)
        tvTotalDownloadUnit?.text = NetworkUtils.getSizeUnit(totalDown)

        val tvTotalUpload = findViewById<TextView>(R.id.tv_total_upload)
        tvTotalUpload?.text = NetworkUtils.formatBytes(totalUp)
        val tvTotalUploadUnit = findViewById<TextView>(R.id.tv_total_upload_unit)
        tvTotalUploadUnit?.text = NetworkUtils.getSizeUnit(totalUp)
    }

    /**
     * 根据VPN状态，更新主页显示
     * @param connected VPN是否连接成功
     */
    private fun updateConnectionUi(connected: Boolean) {
        // Three states. The connecting flag wins over the argument. Otherwise connected draws the
        // layout with address, speed and time panels, and not connected draws the idle layout.
        if (connecting) {
            //显示正在连接中的动画，显示提示
            setConnectingAnimation(true)
            //设置标题栏背景
            findViewById<View>(R.id.v_status).setBackgroundColor(Color.parseColor("#ff4ab05a"))
            //设置标题
            findViewById<TextView>(R.id.tv_title).setBackgroundColor(
                Color.parseColor("#ff4ab05a"))
            //设置顶部的背景
            findViewById<View>(R.id.v_bg_top).setBackgroundColor(Color.parseColor("#ff4ab05a"))
            //连接中的背景空间和提示信息
            val ivConnecting = findViewById<ImageView>(R.id.iv_connecting)
            ivConnecting.visibility = View.VISIBLE
            val tvConnecting = findViewById<TextView>(R.id.tv_connecting)
            tvConnecting.visibility = View.VISIBLE
            val tvConnectingTip = findViewById<TextView>(R.id.tv_connecting_tip)
            tvConnectingTip.visibility = View.VISIBLE
            tvConnectingTip.text = "正在获取配置信息..."
            //隐藏连接状态的内容
            val tvStateTip = findViewById<TextView>(R.id.tv_state_tip)
            tvStateTip.visibility = View.INVISIBLE
            val tvStateConnect = findViewById<TextView>(R.id.tv_state_connect)
            tvStateConnect.visibility = View.INVISIBLE
            val ivStateConnect = findViewById<ImageView>(R.id.iv_state_connect)
            ivStateConnect.visibility = View.INVISIBLE
            //虚拟地址和连接速率区域
            val ivAddressConnect = findViewById<ImageView>(R.id.iv_address_connect)
            ivAddressConnect.visibility = View.GONE
            val tvAddressConnect = findViewById<TextView>(R.id.tv_address_connect)
            tvAddressConnect.visibility = View.GONE
            val clSpeed = findViewById<ConstraintLayout>(R.id.cl_speed)
            // Hiding the speed panel makes the next refreshStats tick end the loop.
            clSpeed.visibility = View.GONE
            val clTime = findViewById<ConstraintLayout>(R.id.cl_time)
            clTime.visibility = View.GONE
            //换个图标
            val ivOpt = findViewById<ImageView>(R.id.iv_opt)
            // While connecting, a tap on this button only shows the wait toast, either from
            // connect() or from the click handler.
            ivOpt.setImageResource(R.mipmap.ic_to_disconnect)
        } else {
            //隐藏正在连接中显示的内容
            setConnectingAnimation(false)
            val ivConnecting = findViewById<ImageView>(R.id.iv_connecting)
            ivConnecting.visibility = View.INVISIBLE
            val tvConnecting = findViewById<TextView>(R.id.tv_connecting)
            tvConnecting.visibility = View.INVISIBLE
            val tvConnectingTip = findViewById<TextView>(R.id.tv_connecting_tip)
            tvConnectingTip.visibility = View.INVISIBLE
            //显示未连接或已经连接中的内容
            val tvStateConnect = findViewById<TextView>(R.id.tv_state_connect)
            tvStateConnect.visibility = View.VISIBLE
            val ivStateConnect = findViewById<ImageView>(R.id.iv_state_connect)
            ivStateConnect.visibility = View.VISIBLE
            if (connected) {
                //设置标题栏背景
                findViewById<View>(R.id.v_status).setBackgroundColor(Color.parseColor("#3293F2"))
                //设置标题
                findViewById<TextView>(R.id.tv_title).setBackgroundColor(
                    Color.parseColor("#3293F2"))
                //设置顶部的背景
                findViewById<View>(R.id.v_bg_top).setBackgroundResource(R.drawable.bg_top_blue)
                //设置连接的状态
                tvStateConnect.text = "已连接"
                ivStateConnect.setImageResource(R.mipmap.ic_ok_connect)
                val tvStateTip = findViewById<TextView>(R.id.tv_state_tip)
                tvStateTip.visibility = View.INVISIBLE
                val tvServerAddr = findViewById<TextView>(R.id.tv_address_server)
                // networkConfig may be null here; the nullable address is passed on to
                // normalizeIpAddress as it is.
                tvServerAddr.text =
                        NetworkUtils.normalizeIpAddress(SdwanSettings.networkConfig?.address)
                val ivLocAddr = findViewById<ImageView>(R.id.iv_address_connect)
                ivLocAddr.visibility = View.VISIBLE
                val tvLocAddr = findViewById<TextView>(R.id.tv_address_connect)
                tvLocAddr.visibility = View.VISIBLE
                val clSpeed = findViewById<ConstraintLayout>(R.id.cl_speed)
                clSpeed.visibility = View.VISIBLE
                val clTime = findViewById<ConstraintLayout>(R.id.cl_time)
                clTime.visibility = View.VISIBLE
                val ivOpt = findViewById<ImageView>(R.id.iv_opt)
                ivOpt.setImageResource(R.mipmap.ic_to_disconnect)
                // The timer restarts on every connected update, so the duration counts from the
                // latest one; the speed counts from the totals now, and one stats loop runs.
                connectStartTime = System.currentTimeMillis()
                lastDownloadBytes = SdwanSettings.receiveByteCountTotal
                lastUploadBytes = SdwanSettings.sendByteCountTotal
                findViewById<View>(R.id.tv_total_download).removeCallbacks(statsTick)
                this.refreshStats()
            } else {
                //设置标题栏背景
                findViewById<View>(R.id.v_status).setBackgroundColor(Color.parseColor("#f5b92d"))
                //设置标题
                findViewById<TextView>(R.id.tv_title).setBackgroundColor(
                    Color.parseColor("#f5b92d"))
                //设置顶部的背景
                findViewById<View>(R.id.v_bg_top).setBackgroundColor(Color.parseColor("#f5b92d"))
                //设置未连接的状态
                tvStateConnect.text = "未连接"
                ivStateConnect.setImageResource(R.mipmap.ic_disconnect)
                val tvStateTip = findViewById<TextView>(R.id.tv_state_tip)
                tvStateTip.visibility = View.VISIBLE
                val tvServerAddr = findViewById<TextView>(R.id.tv_address_server)
                tvServerAddr.text = "-"
                val ivLocAddr = findViewById<ImageView>(R.id.iv_address_connect)
                ivLocAddr.visibility = View.GONE
                val tvLocAddr = findViewById<TextView>(R.id.tv_address_connect)
                tvLocAddr.visibility = View.GONE
                val clSpeed = findViewById<ConstraintLayout>(R.id.cl_speed)
                clSpeed.visibility = View.GONE
                val clTime = findViewById<ConstraintLayout>(R.id.cl_time)
                clTime.visibility = View.GONE
                val ivOpt = findViewById<ImageView>(R.id.iv_opt)
                ivOpt.setImageResource(R.mipmap.ic_to_connect)
            }
        }
    }

    /**
     * Handles request code 1002 from prepareVpn. That covers both the real permission result and
     * the direct call made when permission was already granted. A denial or any other result is
     * handled as a stop, which also sends the quit request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            val serviceIntent = Intent(this, MyVPNService::class.java)
            // From Android O on, the service is started as a foreground service. A failure is
            // logged and handled as a stop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    startForegroundService(serviceIntent)
                } catch (e: Exception) {
                    DebugUtils.log("startVPN", e.toString())
                    updateVpnRunning(false)
                }
            } else {
                // Below Android O a plain start is used, with no catch around it.
                startService(serviceIntent)
            }
        } else {
            updateVpnRunning(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Set before connect() at the end of onCreate, so status updates sent through
        // requestVpnRunning reach this activity.
        instance = this

        ImmersionBar.with(this).statusBarView(findViewById(R.id.v_status)).statusBarDarkFont(false).init()
        //本机地址显示
        val tvLocAddr = findViewById<TextView>(R.id.tv_address_loc)
        tvLocAddr.text = NetworkUtils.getLocalIpAddress()
        //远程地址显示
        val tvServerAddr = findViewById<TextView>(R.id.tv_address_server)
        tvServerAddr.text = "-"
        //将标题栏颜色设置为连接之前的状态
        findViewById<View>(R.id.v_status).setBackgroundColor(Color.parseColor("#f5b92d"))
        //将标题栏颜色设置为连接之前的状态
        findViewById<TextView>(R.id.tv_title).setBackgroundColor(Color.parseColor("#f5b92d"))
        //将头部的背景设置为连接之前的状态
        findViewById<View>(R.id.v_bg_top).setBackgroundColor(Color.parseColor("#f5b92d"))

        // Shows the current totals at once, even though no stats loop runs yet.
        updateTotalViews()

        //首页设置图标点击监听器
        val ivSetting = findViewById<ImageView>(R.id.iv_setting)
        ivSetting.setOnClickListener {
            val intent = Intent(this, SettingActivity::class.java)
            startActivity(intent)
        }
        //首页连接（断开）VPN图标点击监听器
        val ivOpt = findViewById<ImageView>(R.id.iv_opt)
        ivOpt.setOnClickListener {
            // The click decides by the service's running state, not by the screen state. Not
            // running starts a connect; running stops the VPN unless a connect is still in
            // progress.
            if (!MyVPNService.isRunning()) {
                connect()
            } else {
                if (connecting) {
                    Toast.makeText(this, "正在连接中，请稍后", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                // The screen is not changed here; it changes only when updateVpnRunning runs.
                MyVPNService.stopVpn()
            }
        }
        //注册上网状态监听
        NetworkReceiver.register(this) { this.connect() }
        //开始连接VPN
        this.connect()
    }

    override fun onDestroy() {
        // Unregistered before super so that no network callback reaches a destroyed activity. The
        // service binding goes with the screen, and status updates stop reaching it.
        NetworkReceiver.unregister(this)
        // runCatching covers a connection that was never bound or is already unbound, so
        // super.onDestroy still runs.
        runCatching { serviceConnection?.let { unbindService(it) } }
        // Compared by identity, so a newer MainActivity that was created before this one is
        // destroyed keeps its reference.
        if (instance === this) instance = null
        super.onDestroy()
    }



    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (MyVPNService.isRunning()) {
                showExitDialog()
            } else {
                // 记录按下返回键的时间
                val currentTime = System.currentTimeMillis()
                // Example: a press at 10000 ms shows the hint. A press at 11500 ms, 1500 ms later,
                // finishes. A press at 12500 ms instead shows the hint again and restarts the
                // window.
                if (currentTime - lastBackPressTime > 2000) {
                    // 如果当前时间与上次按下返回键的时间差大于2000ms(2s)，则弹出提示
                    lastBackPressTime = currentTime
                    Toast.makeText(this, "再按一次退出应用。", Toast.LENGTH_LONG).show()
                } else {
                    // 如果两次按下的时间差小于2000ms，则退出程序
                    finish()
                }
            }
            // Consumes the back key in both branches, so the default back handling does not also
            // run.
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
