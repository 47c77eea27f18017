package com.cyrenix.kaogong

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its users run it here, in its host Robolectric: the backend stand-in on a
 * loopback port, the app pointed at it through its own server setting, MainActivity launched; the
 * first screen is written to target/start/first-screen.png and its texts to texts.txt.
 * Run: mvn -B test -Dtest=StartApp (README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTestBase() {
    @Test fun start() {
        val scenario = launch()
        see("登录")
        val out = File("target/start").apply { mkdirs() }
        scenario.onActivity { a ->
            val root = a.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val texts = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        File(out, "texts.txt").writeText(texts.joinToString("\n"))
        println("first screen: ${File(out, "first-screen.png").absolutePath}\n" + texts.joinToString(" | "))
    }
}
