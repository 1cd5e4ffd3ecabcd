/*
 * Runs the app under Robolectric with native graphics and replays the script named by
 * device.script, one command per line. The first word picks an AppHost action and the rest of the
 * line is its argument. After each step it idles 50 ms and prints the step with every text on
 * screen.
 */
package app.lorvezo.checkpoint01

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: runs MainActivity under Robolectric and follows a script, one step a line
 * (`mvn -B test -Dtest=Device -Ddevice.script=FILE`, see the README). After each line it prints the
 * texts on the screen. Its name keeps surefire's default patterns from picking it up.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Device {
    @Test
    fun run() {
        val script = File(checkNotNull(System.getProperty("device.script")) { "give -Ddevice.script=FILE" })
        val host = AppHost().launch()
        // Lines are trimmed before the comment check, so blank lines and indented # lines are both
        // skipped.
        for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            // "type" and "field" split once more at the first space, so "field 2 Anna Rossi"
            // passes 2 and "Anna Rossi"; any other word stops the run.
            when (word) {
                "tap" -> host.tap(rest)
                "type" -> host.type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                "field" -> host.field(rest.substringBefore(' ').toInt(), rest.substringAfter(' ', ""))
                "date" -> host.date(rest)
                "time" -> host.time(rest)
                "ime" -> host.ime(rest)
                "back" -> host.back()
                "link" -> host.link(rest)
                "mail" -> host.mail(rest)
                "resume" -> host.resume()
                "restart" -> host.restart()
                "wait" -> host.idle(rest.toLong())
                "shot" -> host.shot(File("target/screens/$rest.png"))
                else -> error("unknown step: $line")
            }
            host.idle(50)
            println("> $line\n" + host.texts().joinToString(" | "))
        }
    }
}
