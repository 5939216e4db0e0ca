/*
 * Stores each player's playtime and chat-unlock flag in one table, over a MySQL or SQLite
 * connection from a Hikari pool, and keeps a cache of the players still being counted. open must
 * run first to build the connection and the table. create or userOf put players in the cache,
 * tickUsers adds one second to each of them and writes and drops those that reach the configured
 * need, and close flushes every cached player before closing the connection and pool. Every
 * statement goes through safeStatement, which rebuilds the pool when the connection is no longer
 * usable.
 */
package obsanex.data

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource

import java.io.File
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import obsanex.MixBungeeChatLimiterPlugin
import obsanex.objects.BChatUser
import obsanex.toInt

class DataController(private val plugin: MixBungeeChatLimiterPlugin) {
    val COPYRIGHT_STRING = """Made for: https://customer.example"""
    val COPYRIGHT_STRING_1 = """For: https://studio.example & https://developer.example"""
    val COPYRIGHT_STRING_2 = """Buy link: https://forum-minecraft.ru/resources/ & https://developer.example"""
    val COPYRIGHT_STRING_3 = """Distributor: https://studio.example & https://developer.example"""
    private lateinit var connection: Connection
    private lateinit var source: HikariDataSource
    private val cache = Cache()
    /**
     * Inserts a row only when none exists for the UUID, stores the flag as 1 or 0, and then starts
     * caching the user; an existing row leaves both the table and the cache unchanged.
     */
    fun create(user: BChatUser) {
        if (has(user.uuid)) return
        val statement = connection.safeStatement("insert into `obsanex_userdata` values (?,?,?)")
        statement.setString(1, user.uuid.toString())
        statement.setLong(2, user.played.get())
        statement.setInt(3, user.canChat.get().toInt())
        statement.use { it.executeUpdate() }
        cache.add(user)
    }

    /**
     * Checks the database for a row before it looks in the cache. On a cache miss it reads the
     * row: a set can_chat gives null, because that player no longer needs counting. Otherwise it
     * caches a user with the stored playtime and a false flag, and the recursive call returns that
     * user from the cache.
     */
    fun userOf(uuid: UUID): BChatUser? {
        if (!has(uuid)) return null
        if (cache.has(uuid)) return cache[uuid]
        val statement = connection.safeStatement("select * from `obsanex_userdata` where `user_id`=?")
        statement.setString(1, uuid.toString())
        statement.use {
            val result = statement.executeQuery()

            if (result.next()) {
                if (result.getBoolean("can_chat")) return null
                val user = BChatUser(uuid, AtomicLong(result.getLong("playtime")), AtomicBoolean(false))
                cache.add(user)
                return userOf(uuid)
            }
        }
        return null
    }

    /**
     * The unlock fires once, when the count reaches requiredSeconds or is already past it (a lowered
     * need). The user is then removed from the cache and stops being counted. ConcurrentHashMap
     * iteration tolerates that removal.
     */
    fun tickUsers() {
        cache.cachedPlayers.values.forEach {
            if (it.played.incrementAndGet() >= plugin.configFile.requiredSeconds) {
                it.canChat.set(true)
                update(it, true)
            }
        }
    }

    /**
     * The user is removed from the cache before the write, so tickUsers stops counting them even
     * if the write then throws.
     */
    fun update(user: BChatUser, removeFromCache: Boolean) {
        if (removeFromCache) cache.remove(user.uuid)
        val statement = connection.safeStatement("update `obsanex_userdata` set `playtime`=?, `can_chat`=? where `user_id`=?")
        statement.setLong(1, user.played.get())
        statement.setInt(2, user.canChat.get().toInt())
        statement.setString(3, user.uuid.toString())
        statement.use { it.executeUpdate() }
    }

    /**
     * Runs a query on every call, so every call costs a database round trip, including calls for
     * users who are cached.
     */
    @Throws(SQLException::class)
    fun has(uuid: UUID): Boolean {
        val statement = connection.safeStatement("select * from `obsanex_userdata` where `user_id`=?")
        statement.setString(1, uuid.toString())
        return statement.use { it.executeQuery().next() }
    }

    /**
     * Builds the pool and connection before any statement is made, then creates the table; user_id
     * holds 36 characters, the length of UUID.toString().
     */
    fun open() {
        reconstruct()
        connection.safeStatement("create table if not exists `obsanex_userdata`(`user_id`  varchar(36)  not null, `playtime` bigint  not null, `can_chat` int(1) not null)")
            .use { it.executeUpdate() }
    }

    /**
     * Flushes cached users while the connection is still open, since update needs it, and then
     * closes the connection before its pool.
     */
    fun close() {
        cache.runUpdate(this)
        connection.close()
        source.close()
    }

    /**
     * Ignores its receiver and prepares the statement on the connection field, after reconnect has
     * had the chance to replace it.
     */
    @Throws(SQLException::class)
    private fun Connection.safeStatement(query: String): PreparedStatement {
        reconnect()
        return connection.prepareStatement(query)
    }

    @Throws(SQLException::class)
    private fun reconnect() {
        if (connection == null) return reconstruct()
        // isValid(0) checks with no timeout. A valid, open connection is kept; otherwise the old
        // connection and pool are closed and rebuilt.
        if (connection.isValid(0) && !connection.isClosed) return

        connection.close()
        source.close()
        reconstruct()
    }

    private fun reconstruct() {
        val config = plugin.configFile
        val hikariConfig = HikariConfig()
        val dataFile = File(plugin.dataFolder, "database.db")
        // The SQLite file is created in the data folder even when MySQL is configured.
        if (!dataFile.exists()) dataFile.createNewFile()
        val connUrl = "jdbc:" + if (config.mysql) "mysql://" + config.host + ':' + config.port +
                '/' + config.data + "?useSSL=" + config.ssl
        else "sqlite:plugins/" + plugin.dataFolder.name + "/database.db"

        // Only SQLite is given an explicit driver class; for MySQL, the driver is left to be found
        // from the URL.
        if (!config.mysql) hikariConfig.driverClassName = "org.sqlite.JDBC"

        hikariConfig.jdbcUrl = connUrl
        hikariConfig.username = config.user
        hikariConfig.password = config.pass
        source = HikariDataSource(hikariConfig)
        connection = source.connection
    }
}
