package policy.prefs

import com.blankj.utilcode.util.SPUtils

/**
 * Tracks policy acceptance in `SPUtils`' default store. `isFirstLaunch` stays true until
 * `markPolicyAccepted` writes false under the same key.
 */
object PolicyPrefs {
    // 策略是否是首次启动
    private const val IS_FIRST_POLICY1_0 = "IS_FIRST_POLICY1.0"

    fun isFirstLaunch(): Boolean {
        return SPUtils.getInstance().getBoolean(IS_FIRST_POLICY1_0, true)
    }

    fun markPolicyAccepted() {
        SPUtils.getInstance().put(IS_FIRST_POLICY1_0, false)
    }
}
