/*
 * Records in private preferences whether a notice has been shown, as one boolean that defaults to
 * false. markDisplayed saves with apply, so the disk write may finish after the method returns.
 */
package app.lorvezo.checkpoint01

import android.content.Context

import app.lorvezo.checkpoint01.login.NoticeDisplayStore

internal class AndroidNoticeDisplayStore(context: Context) : NoticeDisplayStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        "lorvezo_notice_display",
        Context.MODE_PRIVATE
    )

    override fun hasBeenDisplayed(): Boolean =
        preferences.getBoolean(INDEPENDENCE_NOTICE_V1_SEEN_KEY, false)

    override fun markDisplayed() {
        preferences.edit().putBoolean(INDEPENDENCE_NOTICE_V1_SEEN_KEY, true).apply()
    }

    private companion object {
        const val INDEPENDENCE_NOTICE_V1_SEEN_KEY = "independence_notice_v1_seen"
    }
}
