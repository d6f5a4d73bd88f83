package br.com.alletix.suporte

import android.widget.LinearLayout
import kotlin.concurrent.thread

// Polls the team chat every 5s while the list is attached. pull() runs on a background
// thread and the list is repainted only when it reports a change.
class TeamChatPoller(
    private val list: LinearLayout,
    private val teamId: Int,
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        // A detached list ends the loop, because no further run is posted.
        if (!list.isAttachedToWindow) return
        thread {
            if (Team.pull(teamId)) activity.runOnUiThread { MainActivity.teamChatPaint(list, teamId, activity) }
        }
        // The next run is scheduled at once, not after the pull finishes.
        list.postDelayed(this, 5000L)
    }

}
