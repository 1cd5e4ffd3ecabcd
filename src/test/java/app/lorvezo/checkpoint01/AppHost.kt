/*
 * Stands in for the device and the person under Robolectric: launch prepares the JVM and builds
 * MainActivity, and every later call works on the semantics trees of the Compose views in each
 * visible window. launch must run first, because controller is set there and every other method
 * reads it. Lookups search the top window first. Actions run a node's semantics action directly
 * instead of sending touches. Each action ends in idle, which advances the paused Choreographer
 * and main looper in 16 ms frames and lays out pending Compose views. waitFor and shown poll every
 * 50 ms and, on timeout, fail with the screen's texts.
 */
package app.lorvezo.checkpoint01

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStoreStandIn
import stubs.StubServers

/**
 * Plays the device's part for the app under Robolectric: launches MainActivity from its launcher
 * intent and drives Compose through its semantics tree, as a person would through the screen.
 * As a test rule it closes the app after each test.
 */
class AppHost : ExternalResource() {
    /**
     * Set by launch and replaced on every restart. It is lateinit, so after() checks isInitialized
     * before closing.
     */
    lateinit var controller: ActivityController<MainActivity>
        private set

    fun launch(intent: Intent = launcherIntent()): AppHost {
        // Installed on every launch, before the activity is built, so it is in place when the app
        // starts.
        AndroidKeyStoreStandIn.install()
        allowPatch()
        // Serves in this JVM unless the copy Maven started already holds the port.
        StubServers.start()
        // With the Choreographer paused, frames run only as idle advances the looper, and the 16
        // ms delay matches idle's step.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Registers the Compose resources provider under this authority, so resource loading has a
        // context before the activity exists.
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "app.lorvezo.checkpoint01.resources.AndroidContextProvider")
        // setup drives the activity through create, start, resume and visible, so the first frame
        // is pending when launch returns.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return this
    }

    /** A new activity over the same stored data, as after the system ended the process. */
    fun restart(): AppHost {
        // Only the activity is rebuilt; files and preferences written earlier in the test stay, as
        // after a process death.
        close()
        return launch()
    }

    /** Closes the app and lets Compose settle: a frame left pending would stall the next test's UI. */
    fun close() {
        // Runs the remaining lifecycle callbacks in order, then idles so Compose finishes its
        // teardown frames.
        controller.pause().stop().destroy()
        idle(100)
    }

    override fun after() {
        // A test that never launched has no controller to close.
        if (::controller.isInitialized) close()
    }

    fun resume() {
        // The activity is paused and resumed without being stopped, which fires its resume-time
        // work alone.
        controller.pause().resume()
    }

    fun link(uri: String) {
        // Hands the link to the running activity as a new VIEW intent rather than starting a
        // second activity.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    /** Follows the newest link mailed to [address], as a mail app and browser would, into the app. */
    fun mail(address: String) {
        // The mailbox holds link strings, and only the newest is followed; an empty mailbox fails
        // with the address.
        var next = checkNotNull(StubServers.mailbox(address).lastOrNull()) { "no mail for $address" }
        // Follows https redirects by hand, each of which must answer 3xx, until the Location is a
        // non-https link such as the app's own scheme, which is then handed to the activity.
        while (next.startsWith("https://")) {
            val c = URL(next).openConnection() as HttpsURLConnection
            c.instanceFollowRedirects = false
            check(c.responseCode in 300..399) { "mailed link answered ${c.responseCode}" }
            next = c.getHeaderField("Location")
            c.disconnect()
        }
        link(next)
    }

    fun back() {
        // The topmost showing dialog gets back first, as on a device; otherwise the activity's
        // back dispatcher handles it.
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
        if (dialog != null) dialog.onBackPressed() else controller.get().onBackPressedDispatcher.onBackPressed()
        idle(100)
    }

    /** Advances the main looper in frame steps, about as fast as real time: worker threads and
     * coroutine delays (kotlinx's DefaultExecutor) run on the wall clock. Each step lays out what
     * Compose has pending, as a device's frame does: without it a text field keeps the layout of
     * its first text, and focusing it after its text changed throws. */
    fun idle(ms: Long) {
        // Steps until the budget is used up, so the looper can run up to 15 ms past ms: idle(100)
        // runs 7 steps, 112 ms of looper time and 84 ms of sleep.
        var left = ms
        while (left > 0) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            // Only Compose views with measure or layout pending are laid out, which is what a
            // device frame would do for them.
            windows().flatMap { composeViews(it) }.filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            // The sleep lets wall-clock work on other threads, such as stub replies and coroutine
            // delays, move on between frames.
            Thread.sleep(12)
            left -= 16
        }
    }

    /** Idles until [target] shows, for at most [ms]. */
    fun waitFor(target: String, ms: Long = 10_000): SemanticsNode {
        // Looks before checking the timeout, so ms = 0 still looks once, and the default of 10 s
        // allows 201 looks.
        var waited = 0L
        while (true) {
            find(target)?.let { return it }
            check(waited < ms) { "'$target' not shown; screen: ${texts()}" }
            idle(50)
            waited += 50
        }
    }

    /**
     * A single look with no waiting, for checking that something is absent.
     */
    fun shows(target: String) = find(target) != null

    fun tap(target: String) {
        // Tags and texts often sit on a child of the clickable node, so the search climbs to the
        // nearest ancestor that has OnClick and fails if none has.
        var node: SemanticsNode? = waitFor(target)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$target' can't be tapped" }.invoke()
        idle(100)
    }

    /**
     * Takes the first node with SetText in the tagged subtree, the tagged node itself first, since
     * the tag may sit on a wrapper around the field.
     */
    fun type(tag: String, text: String) = setText(withAction(waitFor(tag)) { it.config.getOrNull(SemanticsActions.SetText) != null }, text)

    /** Types into the [n]-th editable field on the screen, from 1, top to bottom then left to
     * right: the way to reach fields that carry no tag. */
    fun field(n: Int, text: String) {
        // Fields from every window are ordered by screen y, then x, so index 1 is the top-left
        // field.
        val fields = roots().flatMap { all(it) }.filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            .sortedWith(compareBy({ it.positionOnScreen.y }, { it.positionOnScreen.x }))
        setText(checkNotNull(fields.getOrNull(n - 1)) { "no field $n of ${fields.size}; screen: ${texts()}" }, text)
    }

    private fun setText(node: SemanticsNode, text: String) {
        // SetText replaces the whole content at once instead of typing keystrokes.
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        idle(50)
    }

    /** Sets the open date picker to [day] (YYYY-MM-DD) and presses its positive button. */
    fun date(day: String) {
        // DatePickerDialog counts months from zero, so a May date is set as month 4.
        val at = LocalDate.parse(day)
        shown<DatePickerDialog>().apply {
            updateDate(at.year, at.monthValue - 1, at.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle(100)
    }

    /** Sets the open time picker to [time] (HH:MM) and presses its positive button. */
    fun time(time: String) {
        // An "HH:MM" string such as "09:30" becomes updateTime(9, 30).
        val at = LocalTime.parse(time)
        shown<TimePickerDialog>().apply {
            updateTime(at.hour, at.minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle(100)
    }

    /** The newest showing dialog of type [T], idling until one opens, for at most ten seconds. */
    private inline fun <reified T : Dialog> shown(): T {
        // Polls up to 200 times at 50 ms, about ten seconds, and takes the newest showing dialog
        // of the type.
        repeat(200) {
            ShadowDialog.getShownDialogs().lastOrNull { it is T && it.isShowing }?.let { return it as T }
            idle(50)
        }
        error("no ${T::class.java.simpleName} open; screen: ${texts()}")
    }

    fun ime(tag: String) {
        // Finds the node in the tagged subtree that has an IME action and runs it, as pressing the
        // keyboard's action key would.
        val node = withAction(waitFor(tag)) { it.config.getOrNull(SemanticsActions.OnImeAction) != null }
        node.config[SemanticsActions.OnImeAction].action?.invoke()
        idle(100)
    }

    /**
     * Searches the node and its descendants in pre-order and fails, naming the node's config, when
     * none matches.
     */
    private fun withAction(node: SemanticsNode, has: (SemanticsNode) -> Boolean): SemanticsNode =
        checkNotNull(all(node).firstOrNull(has)) { "no such action on '${node.config}'" }

    /**
     * Windows are searched newest first, so a dialog's node wins over one behind it. Tags, texts
     * and content descriptions must each match exactly.
     */
    fun find(target: String): SemanticsNode? = roots().reversed().flatMap { all(it) }.firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.TestTag) == target ||
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == target } == true ||
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(target) == true
    }

    /** The texts the screen shows, top window last, one entry per text. */
    fun texts(): List<String> = roots().flatMap { all(it) }.flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
    }.filter { it.isNotBlank() }

    /**
     * Draws every window at its screen position onto a bitmap the size of the activity's decor
     * view, at least 1×1 because createBitmap refuses zero sizes.
     */
    fun shot(file: File) {
        val decor = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in windows()) {
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        // Writes the bitmap as a PNG, creating the parent folders first.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Android's HttpURLConnection sends PATCH; the JDK's, which stands in for it here, refuses it. */
    @Suppress("UNCHECKED_CAST")
    private fun allowPatch() {
        // Reads the JDK's private static list of allowed methods by reflection.
        val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
        // Overwrites the TRACE slot in place, and the check makes repeated launches in one JVM a
        // no-op.
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    /**
     * Pre-order, so a node comes before its descendants.
     */
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    /**
     * Unmerged trees keep a child's own tag and text apart from the clickable parent they would
     * merge into.
     */
    private fun roots(): List<SemanticsNode> = windows().flatMap { composeViews(it) }
        .map { it.semanticsOwner.unmergedRootSemanticsNode }

    /**
     * Goes depth first through view groups and stops at each Compose root, without looking inside
     * it.
     */
    private fun composeViews(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every window the app shows: the activity's, then its dialogs and popups. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        // Reads the framework window manager's list of root views by reflection, in the order the
        // windows were added.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        // Detached or hidden windows are dropped, so closed dialogs don't answer lookups.
        return views.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
    }

    companion object {
        /**
         * An explicit class name with MAIN and LAUNCHER mirrors the intent a home screen sends.
         */
        fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
    }
}
