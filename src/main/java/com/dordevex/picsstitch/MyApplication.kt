package com.dordevex.picsstitch

import android.app.Application
import android.content.Context
import android.os.Bundle
import app.util.AnalyticsHelper
import com.blankj.utilcode.util.LogUtils

class MyApplication : Application() {
    companion object {

        /**
         * Both are set in onCreate. Reading them before Application.onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
        lateinit var instance: MyApplication
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = applicationContext

        //初始化Analytics
        AnalyticsHelper.init(this)

        //设置渠道名
        val bundle = Bundle()
        // The channel name is fixed in code. The same value is logged to analytics and passed to
        // LogUtils.iTag.
        bundle.putString("channel_name", "kuan")
        AnalyticsHelper.logEvent("channel_name", bundle)
        LogUtils.iTag("Channel_name", "kuan")
    }
}
