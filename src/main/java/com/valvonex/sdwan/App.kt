/*
 * Holds process-wide state: it keeps the font scale of the application resources at 1, initializes
 * MMKV, stores itself for getAppContext, and tracks live BaseActivity instances in a static list
 * in the order they were added. Activities join through addActivity and leave through
 * removeActivity. When the list becomes empty, a UserQuitRequest goes out through ApiClient and
 * the VPN service is stopped. getAppContext works only after onCreate has run, because the
 * instance is lateinit.
 */
package com.valvonex.sdwan

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.valvonex.sdwan.http.ApiClient
import com.valvonex.sdwan.request.UserQuitRequest
import com.valvonex.sdwan.res.BaseResponse
import com.valvonex.sdwan.ui.activity.BaseActivity
import com.tencent.mmkv.MMKV
import java.util.LinkedList

class App : Application() {


    override fun getResources(): Resources {
        val resources = super.getResources()
        if (resources.configuration.fontScale != 1f) {//非默认值
            val newConfig = Configuration()
            newConfig.setToDefaults()//重置
            newConfig.fontScale = 1f
            resources.updateConfiguration(newConfig, resources.displayMetrics)
        }
        return resources
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.fontScale != 1f)//非默认值
            // The bare property read calls the getResources override above only for its side
            // effect, which resets the scale back to 1.
            resources
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()

        MMKV.initialize(this)
        instance = this
    }


    override fun onTerminate() {
        super.onTerminate()
        MyVPNService.stopVpn()

    }

    companion object {
        private lateinit var instance: App

        private val activities: LinkedList<BaseActivity> = LinkedList()

        fun finishAll() {
            for (activity in activities) {
                activity.finish()
            }
        }

        fun getAppContext(): Context {
            return instance.applicationContext
        }

        fun getTopActivity(): Activity? {
            // The most recently added activity counts as the top one; with no tracked activities
            // the result is null.
            return if (activities.isEmpty()) null else activities.last
        }


        fun addActivity(activity: BaseActivity) {
            activities.add(activity)
        }

        fun removeActivity(activity: BaseActivity) {
            activities.remove(activity)
            // This also fires when the list is already empty and the activity was never in it, so
            // a repeated removal sends the quit request and stops the VPN again.
            if (activities.isEmpty()) {
                ApiClient.getInstance().sendRequest(
                    UserQuitRequest(),
                    BaseResponse::class.java
                )
                MyVPNService.stopVpn()
            }
        }
    }
}
