package art.dinkel.littlewhisperkeyboard

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: does the host's part only. It creates the keyboard service as the system
 * does, binds an editor to it, shows the keyboard and saves a screenshot under target/.
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartExample {
    @Test
    fun keyboard() {
        val ime = ImeHarness()
        ime.type("hallo welt")
        val shot = ime.screenshot(File("target/keyboard.png"))
        println("Editor: ${ime.text}")
        println("Status: ${ime.status}")
        println("Screenshot: ${shot.absolutePath}")
    }
}
