package policy.prefs

import b.a.a.d.u

object PolicyPrefs {
    // 策略是否是首次启动
    private const val IS_FIRST_POLICY1_0 = "IS_FIRST_POLICY1.0"

    /**
     * Reads the same key that markPolicyAccepted sets to false.
     */
    fun isFirstLaunch(): Boolean {
        return u.b().a(IS_FIRST_POLICY1_0, true)
    }

    fun markPolicyAccepted() {
        u.b().h(IS_FIRST_POLICY1_0, false)
    }
}
