/*
 * Hosts the keyboard service inside a Robolectric activity so tests can type by touching the
 * keyboard's own views. HostedImeService replaces the system's editor binding with two fields,
 * which ImeHarness fills from an EditText. The init block then calls the service lifecycle in the
 * system's order and attaches the input view to a window so it gets laid out. Tests find keys by
 * label and send synthetic touch events. They move time either on the looper clock with advance or
 * in real time with waitFor, for work done on background threads.
 */
package art.dinkel.littlewhisperkeyboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The keyboard service as the system runs it; only the editor binding comes from the host. */
class HostedImeService : LittleWhisperImeService() {
    /**
     * ImeHarness sets this before onStartInput; null means no editor is bound.
     */
    var connection: InputConnection? = null
    var editorInfo: EditorInfo? = null

    override fun getCurrentInputConnection(): InputConnection? = connection

    override fun getCurrentInputEditorInfo(): EditorInfo? = editorInfo
}

/**
 * Plays the host's part: an app with one text field, the keyboard service created as the system
 * creates it, the field bound to it and its input view shown.
 */
class ImeHarness(
    inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
    packageName: String? = null,
) {
    /**
     * These properties are declared before init, which reads activity, editText, service and
     * editorInfo; property order is the order of initialization.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val editText = EditText(activity).also {
        it.inputType = inputType
        activity.setContentView(it)
        it.requestFocus()
    }
    val service: HostedImeService = Robolectric.buildService(HostedImeService::class.java).create().get()
    val editorInfo = EditorInfo()
    val inputView: View

    init {
        // Filling editorInfo from the field first gives it the field's input type; the package
        // name is overridden afterwards when one is given.
        val connection = editText.onCreateInputConnection(editorInfo)
        editorInfo.packageName = packageName ?: activity.packageName
        service.connection = connection
        service.editorInfo = editorInfo
        // onStartInput runs before onCreateInputView and onStartInputView, the order the system
        // uses.
        service.onStartInput(editorInfo, false)
        inputView = service.onCreateInputView()
        // The keyboard's own window at the bottom of the screen, as the system shows it.
        activity.windowManager.addView(
            inputView,
            WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.BOTTOM },
        )
        service.onStartInputView(editorInfo, false)
        // Runs whatever the start-up calls posted to the main looper.
        idle()
    }

    val text: String get() = editText.text.toString()
    val status: String get() = service.statusView.text.toString()

    /**
     * Walks depth-first from inputView, parents before children, and includes hidden TextViews,
     * since visibility is not checked.
     */
    fun views(): List<TextView> {
        val found = mutableListOf<TextView>()
        fun walk(view: View) {
            if (view is TextView) found += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        // Runs pending main-looper work first so the labels reflect the latest state.
        idle()
        walk(inputView)
        return found
    }

    /**
     * Returns the first match in tree order, case-insensitive, so "a" also finds a shifted "A";
     * the error lists every label found.
     */
    fun key(label: String): TextView = views().firstOrNull { it.text.toString().equals(label, ignoreCase = true) }
        ?: error("no key $label in ${views().map { it.text }}")

    /**
     * Coordinates are relative to the view and default to its centre; down time and event time are
     * the same moment.
     */
    fun touch(view: View, action: Int, x: Float = view.width / 2f, y: Float = view.height / 2f) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    fun tap(label: String) {
        val view = key(label)
        touch(view, MotionEvent.ACTION_DOWN)
        touch(view, MotionEvent.ACTION_UP)
        idle()
    }

    fun longPress(label: String) {
        val view = key(label)
        touch(view, MotionEvent.ACTION_DOWN)
        // Waits 50 ms past the platform long-press timeout on the looper clock, so the long-press
        // callback runs before the release.
        advance(ViewConfiguration.getLongPressTimeout() + 50L)
        touch(view, MotionEvent.ACTION_UP)
    }

    /**
     * A space maps to the space key's label; every other character is tapped by its own label, so
     * each must exist as a key.
     */
    fun type(text: String) = text.forEach { if (it == ' ') tap("Leertaste") else tap(it.toString()) }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until [done] holds, for work that comes back from background threads. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        // Uses real time, not looper time, because background threads only progress as the wall
        // clock runs; 20 seconds gives a 20000 ms deadline.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; status: $status" }
            Thread.sleep(20)
            // Each pass gives background threads 20 ms, then runs whatever they posted to the main
            // looper.
            idle()
        }
    }

    fun screenshot(file: File): File {
        idle()
        val view = inputView as ViewGroup
        // The height runs to the bottom of the last child, which sets the captured area.
        val bitmap = Bitmap.createBitmap(view.width, view.getChildAt(view.childCount - 1).bottom, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
