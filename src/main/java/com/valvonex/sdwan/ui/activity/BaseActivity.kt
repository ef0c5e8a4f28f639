package com.valvonex.sdwan.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valvonex.sdwan.App

@SuppressLint("Registered")
open class BaseActivity: AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        // Until setAllowed(true) runs, every subclass finishes here, after super.onCreate as the
        // framework requires, and is never registered with App.
        if(!ALLOWED){
            Toast.makeText(App.getAppContext(), "非法启动！！！！！", Toast.LENGTH_LONG).show()
            super.onCreate(savedInstanceState)
            finish()
            return
        }
        super.onCreate(savedInstanceState)
        App.addActivity(this)
    }

    override fun onDestroy() {
        // Pairs with the addActivity call in onCreate.
        App.removeActivity(this)
        super.onDestroy()
    }
    companion object {
        private var ALLOWED: Boolean = false

        fun setAllowed(allowed:Boolean) {
            ALLOWED = allowed
        }
    }
}
