package com.vallemex.app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.vallemex.app.data.Account
import com.vallemex.app.data.Prefs
import com.vallemex.app.ui.ChannelsActivity
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The IPTV panel stand-in (stubs/iptv_panel.py) on its sample data, with the requests it logged. */
class Panel private constructor() {
    private val process = ProcessBuilder("python3", "stubs/iptv_panel.py", "stubs/sample.json")
        .redirectErrorStream(true).start()
    val log = CopyOnWriteArrayList<String>()
    val url: String

    init {
        val reader = process.inputStream.bufferedReader()
        url = reader.readLine().substringAfter("listening on ")
        thread(isDaemon = true) { reader.forEachLine { log.add(it) } }
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }

    fun requested(part: String) = log.any { part in it }

    companion object {
        val main by lazy { Panel() }
        val second by lazy { Panel() }
    }
}

val context: Context get() = RuntimeEnvironment.getApplication()

/** Stores an account on [panel] as the login screen would. */
fun signIn(panel: Panel = Panel.main, name: String = "Demo") =
    Prefs(context).addAccount(Account(name, panel.url, "demo", "demo"))

/**
 * Runs the main looper, as the app's coroutines come back to it, until [done] holds. The emulated
 * clock moves with real time, so that the players' timed work goes on.
 */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        idleFor(10)
    }
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Types [text] into the dialog's field and presses OK. */
fun AlertDialog.enter(text: String) {
    find<EditText>(window!!.decorView)!!.setText(text)
    ok()
}

fun AlertDialog.ok() {
    getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun AlertDialog.pick(which: Int) {
    listView.performItemClick(null, which, which.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

inline fun <reified T : View> find(v: View): T? = find(v, T::class.java)

fun <T : View> find(v: View, type: Class<T>): T? = when {
    type.isInstance(v) -> type.cast(v)
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
    else -> null
}

fun Activity.startedActivity() = shadowOf(this).nextStartedActivity

/** The rows of a RecyclerView, laid out on a TV-sized screen. */
fun rows(activity: Activity, id: Int): List<View> {
    val list = activity.findViewById<RecyclerView>(id)
    list.measure(0, 0); list.layout(0, 0, 1920, 1080)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun channelRows(activity: ChannelsActivity) = rows(activity, R.id.recycler)

fun showsEpg(activity: ChannelsActivity) =
    channelRows(activity).size == 3 && channelRows(activity)[0].findViewById<View>(R.id.tvEpg).visibility == View.VISIBLE

/** Opens the channel list of the sample's News category, once its rows and their EPG are shown. */
fun channelsController(): ActivityController<ChannelsActivity> {
    val intent = Intent(context, ChannelsActivity::class.java)
        .putExtra(ChannelsActivity.EXTRA_CAT_ID, "1").putExtra(ChannelsActivity.EXTRA_CAT_NAME, "News")
    val controller = Robolectric.buildActivity(ChannelsActivity::class.java, intent).setup()
    waitUntil { showsEpg(controller.get()) }
    return controller
}

fun openChannels(): ChannelsActivity = channelsController().get()

/** Stops and restarts the activity, as when the user comes back to it from another screen. */
fun <T : Activity> ActivityController<T>.comeBack(): T = pause().stop().restart().start().resume().get()

val Activity.toolbarTitle get() = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title.toString()
