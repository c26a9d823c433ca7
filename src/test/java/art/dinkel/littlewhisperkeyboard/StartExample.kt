package art.dinkel.littlewhisperkeyboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: does the host's part only. It starts the stand-in servers and the keystore
 * the device would have, creates the keyboard service as the system does, binds an editor to it,
 * shows the keyboard and saves a screenshot under target/; then it opens the settings screen.
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartExample {
    @Before
    fun host() {
        AndroidKeyStoreStandIn.register()
        StandInServer.start()
    }

    @Test
    fun keyboard() {
        val ime = ImeHarness()
        ime.type("hallo welt")
        val shot = ime.screenshot(File("target/keyboard.png"))
        println("Editor: ${ime.text}")
        println("Status: ${ime.status}")
        println("Screenshot: ${shot.absolutePath}")
    }

    @Test
    fun settings() {
        val activity: Activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/settings.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Settings: ${File("target/settings.png").absolutePath}")
    }
}
