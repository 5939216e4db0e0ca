/*
 * Runs the packaged plugin end to end. Each test builds a folder and starts the stub proxy there
 * as a separate java process. It drives the proxy by writing console lines and waiting for the
 * printed answers, then reads obsanex_userdata over JDBC, either from the SQLite file or from a
 * local MariaDB. Play time grows by one-second scheduler ticks, so the tests wait with sleeps or
 * polling and assert lower bounds.
 */
package obsanex

import java.io.File
import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test

/**
 * Each job of the plugin, run from the packaged jar in the stand-in proxy (stubs/), in a fresh folder
 * under target/it, with lines typed to it and its output and database read back.
 */
class JobsIT {
    /**
     * Same derivation as the stub's offline players, so it equals the uuid column the plugin
     * stores for Steve.
     */
    private val steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".toByteArray()).toString()
    private val mariaDb = "jdbc:mysql://localhost:3306/test"

    @Test
    fun `start writes config yml from the jar and creates the table`() {
        val dir = folder("start", null)
        StandIn(dir).close()
        assertEquals(File("src/main/resources/config.yml").readText(), File(dir, "plugins/MixBungeeChatLimiter/config.yml").readText())
        assertEquals(listOf<List<Any>>(), rows(sqlite(dir)))
    }

    @Test
    fun `first join stores one row and a rejoin adds none`() {
        val dir = folder("join", 3600)
        StandIn(dir).use {
            it.type("join Steve", "Steve joined")
            // Rows hold uuid, play time and can_chat; 0L and 0 must match the Long and Int that
            // rows() builds.
            assertEquals(listOf(listOf(steve, 0L, 0)), rows(sqlite(dir)))
            it.type("quit Steve", "Steve left")
            it.type("join Steve", "Steve joined")
            assertEquals(1, rows(sqlite(dir)).size)
        }
    }

    @Test
    fun `chat while counting is cancelled with the time left, commands pass`() {
        StandIn(folder("chat", 3600)).use {
            it.type("join Steve", "Steve joined")
            val told = it.type("chat Steve hello", "to Steve:")
            // Either text is accepted because a tick may land before the chat: 3600 seconds left
            // prints as 1ч., and 3599 as 59 мин. 59 сек.
            assertTrue(Regex("to Steve: §cВы сможете писать в чат через §e(1ч\\.|59 мин\\. \\d+ сек\\.)").matches(told), told)
            it.expect("cancelled: hello")
            // Lines starting with / are commands and are not held back while counting.
            it.type("chat Steve /help me", "passed to the server: /help me")
        }
    }

    @Test
    fun `chat passes once need is reached, also after a restart and when need is lowered below the play time`() {
        val dir = folder("unlock", 2)
        StandIn(dir).use {
            it.type("join Steve", "Steve joined")
            // With need 2 and one tick a second, can_chat turns 1 within a few seconds;
            // awaitUnlock allows 30.
            awaitUnlock(dir)
            it.type("chat Steve hello", "passed to the server: hello")
        }
        StandIn(dir).use {
            it.type("join Steve", "Steve joined")
            it.type("chat Steve hello", "passed to the server: hello")
        }
        val lowered = folder("lowered", 3600)
        // Three seconds at need 3600 stores some play time on stop with can_chat still 0, so the
        // restart with need 1 must unlock from the stored time.
        StandIn(lowered).use { it.type("join Steve", "Steve joined"); Thread.sleep(3000) }
        // Relies on the literal need: 3600 that folder() wrote.
        File(lowered, "plugins/MixBungeeChatLimiter/config.yml").apply { writeText(readText().replace("need: 3600", "need: 1")) }
        StandIn(lowered).use { it.type("join Steve", "Steve joined"); awaitUnlock(lowered) }
    }

    @Test
    fun `quit writes the play time and a rejoin counts on from it`() {
        val dir = folder("rejoin", 3600)
        StandIn(dir).use {
            it.type("join Steve", "Steve joined")
            // Four seconds gives about four ticks; asserting only 2 leaves room for scheduling
            // delay.
            Thread.sleep(4000)
            it.type("quit Steve", "Steve left")
            val played = rows(sqlite(dir)).single()[1] as Long
            assertTrue(played >= 2, "played $played")
            it.type("join Steve", "Steve joined")
            it.type("quit Steve", "Steve left")
            assertTrue(rows(sqlite(dir)).single()[1] as Long >= played)
        }
    }

    @Test
    fun `stop writes the play time of players online and a restart keeps it`() {
        val dir = folder("stop", 3600)
        StandIn(dir).use {
            it.type("join Steve", "Steve joined")
            // Leaving the use block types stop, and onDisable must then write Steve's time even
            // though he never quit.
            Thread.sleep(3000)
        }
        val played = rows(sqlite(dir)).single()[1] as Long
        assertTrue(played >= 1, "played $played")
        StandIn(dir).use {
            it.type("join Steve", "Steve joined")
            it.type("quit Steve", "Steve left")
        }
        assertTrue(rows(sqlite(dir)).single()[1] as Long >= played)
    }

    @Test
    fun `mysql use stores into MariaDB`() {
        // Dropping the table makes the plugin create it anew; needs MariaDB on localhost:3306 with
        // root and no password.
        DriverManager.getConnection(mariaDb, "root", "").use { it.createStatement().execute("drop table if exists `obsanex_userdata`") }
        StandIn(folder("mysql", 3600, true)).use {
            it.type("join Steve", "Steve joined")
            it.type("chat Steve hello", "to Steve:")
            it.expect("cancelled: hello")
            assertEquals(listOf(steve, 0), rows(mariaDb).single().let { row -> listOf(row[0], row[2]) })
            // The server drops the plugin's connections; the next chat line is checked on a new one.
            DriverManager.getConnection(mariaDb, "root", "").use { c ->
                val ids = c.createStatement().executeQuery("select id from information_schema.processlist where db = 'test' and id <> connection_id()")
                // Only sessions on the test database other than this one are killed, so the loop
                // keeps its own connection.
                while (ids.next()) c.prepareStatement("kill ?").apply { setLong(1, ids.getLong(1)) }.execute()
            }
            it.type("chat Steve again", "to Steve:")
            it.expect("cancelled: again")
        }
    }

    /** A folder with the plugin jar in plugins/ and, unless need is null, a config.yml with that need. */
    private fun folder(name: String, need: Int?, mysql: Boolean = false): File {
        val dir = File("target/it/$name")
        // Clearing first matters: copyTo throws if the jar is still there from an earlier run.
        dir.deleteRecursively()
        File("target/MixBungeeChatLimiter.jar").copyTo(File(dir, "plugins/MixBungeeChatLimiter.jar"))
        if (need == null) return dir
        // Relies on the shipped config holding need: 1800 literally; otherwise the need silently
        // stays as shipped.
        var config = File("src/main/resources/config.yml").readText().replace("need: 1800", "need: $need")
        if (mysql) config = config.replace("use: false", "use: true").replace("data: minecraft", "data: test")
        File(dir, "plugins/MixBungeeChatLimiter/config.yml").apply { parentFile.mkdir() }.writeText(config)
        return dir
    }

    private fun sqlite(dir: File) = "jdbc:sqlite:${dir.path}/plugins/MixBungeeChatLimiter/database.db"

    private fun awaitUnlock(dir: File) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        // Index 2 is can_chat; single() fails the test unless there is exactly one row.
        while (rows(sqlite(dir)).single()[2] != 1) {
            assertTrue(System.nanoTime() < deadline, "can_chat never became 1")
            Thread.sleep(200)
        }
    }

    private fun rows(url: String) = DriverManager.getConnection(url, "root", "").use {
        val result = it.createStatement().executeQuery("select * from `obsanex_userdata`")
        generateSequence { if (result.next()) listOf(result.getString(1), result.getLong(2), result.getInt(3)) else null }.toList()
    }

    /** The stand-in proxy running in dir; closing it types stop and waits for it to end. */
    private class StandIn(dir: File) : AutoCloseable {
        /**
         * Source-file mode runs the stub file directly, with dir as the working folder so its
         * relative plugins/ resolves inside it.
         */
        private val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            File("target/proxy-lib").absolutePath + "/*", File("stubs/StandInProxy.java").absolutePath)
            .directory(dir).redirectErrorStream(true).start()
        private val lines = LinkedBlockingQueue<String>()

        init {
            // Each line is echoed and queued; a daemon thread cannot keep the test JVM alive.
            thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { println(it); lines.put(it) } }
            expect("Ready")
        }

        fun type(line: String, answer: String): String {
            process.outputStream.write("$line\n".toByteArray())
            process.outputStream.flush()
            return expect(answer)
        }

        fun expect(start: String): String {
            while (true) {
                // Lines that do not match are discarded for good; fail returns Nothing, so it can
                // stand after the elvis.
                val line = lines.poll(60, TimeUnit.SECONDS) ?: fail("the proxy did not print '$start'")
                if (line.startsWith(start)) return line
            }
        }

        override fun close() {
            // The stub exits after printing Proxy stopped; destroy only matters if it has not
            // ended within 30 seconds.
            type("stop", "Proxy stopped")
            process.waitFor(30, TimeUnit.SECONDS)
            process.destroy()
        }
    }
}
