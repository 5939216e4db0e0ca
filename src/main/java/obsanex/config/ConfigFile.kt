/*
 * Reads the plugin settings once, at construction, from a BungeeCord Configuration: database
 * connection options with defaults, the seconds of play needed before a player may chat, a list of
 * blocked commands, and a colored error message.
 */
package obsanex.config

import net.md_5.bungee.api.ChatColor
import net.md_5.bungee.config.Configuration

class ConfigFile(config: Configuration) {
    val COPYRIGHT_STRING = """Made for: https://customer.example"""
    val COPYRIGHT_STRING_1 = """For: https://studio.example & https://developer.example"""
    val COPYRIGHT_STRING_2 = """Buy link: https://forum-minecraft.ru/resources/ & https://developer.example"""
    val COPYRIGHT_STRING_3 = """Distributor: https://studio.example & https://developer.example"""
    val mysql = config.getBoolean("mysql.use", false)
    val host = config.getString("mysql.host", "localhost")
    val port = config.getInt("mysql.port", 3306)
    val user = config.getString("mysql.user", "password")
    val pass = config.getString("mysql.pass", "localhost")
    val data = config.getString("mysql.data", "mixref_referrals")
    val ssl = config.getBoolean("mysql.use-ssl", false)
    /**
     * DataController.tickUsers compares each cached player's second count against this, and
     * unlocks chat for a player who reaches it.
     */
    val requiredSeconds = config.getLong("settings.need")
    val blockedCommands = config.getStringList("settings.blocked-commands")
    /**
     * Replaces '&' color codes with the section-sign form that chat output uses, so '&c' becomes
     * red.
     */
    val errorMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.error"))
}
