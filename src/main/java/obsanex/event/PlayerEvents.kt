/*
 * Gates proxy chat on each player's recorded play time. On login a user record is fetched from the
 * data controller or created fresh. Plain chat from a user whose canChat flag is false is
 * cancelled, with an error showing the time still needed. On disconnect the record is handed to
 * update with true.
 */
package obsanex.event

import obsanex.MixBungeeChatLimiterPlugin
import obsanex.TimeFormatter
import obsanex.config.ConfigFile
import obsanex.data.DataController
import obsanex.objects.BChatUser
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.event.ChatEvent
import net.md_5.bungee.api.event.PlayerDisconnectEvent
import net.md_5.bungee.api.event.PostLoginEvent
import net.md_5.bungee.api.plugin.Listener
import net.md_5.bungee.event.EventHandler

class PlayerEvents(plugin: MixBungeeChatLimiterPlugin) : Listener {
    val COPYRIGHT_STRING = "Made for: https://customer.example/profile"
    val COPYRIGHT_STRING_1 = "For: https://studio.example/page & https://developer.example/page"
    val COPYRIGHT_STRING_2 = "Buy link: https://forum-minecraft.ru/resources/ & https://developer.example/page"
    val COPYRIGHT_STRING_3 = "Distributor: https://studio.example/page & https://developer.example/page"
    private val data: DataController = plugin.dataController
    private val config: ConfigFile = plugin.configFile

    @EventHandler
    fun onChat(event: ChatEvent) {
        // Commands and proxy commands pass untouched; only ordinary messages are limited.
        if (!event.isCommand && !event.isProxyCommand) {
            val pSender = event.sender as ProxiedPlayer
            // Players who have not yet played long enough may not chat
            data.userOf(pSender.uniqueId)?.let { user ->
                if (!user.canChat.get()) {
                    // Remaining time is requiredSeconds minus played; with 3600 required and 600
                    // played, 3000 seconds are formatted into the {passed} placeholder.
                    pSender.sendMessage(
                        TextComponent(
                            config.errorMessage.replace(
                                "{passed}",
                                TimeFormatter.formatSeconds(config.requiredSeconds - user.played.get())
                            )
                        )
                    )
                    // Cancelling keeps the message from being forwarded.
                    event.isCancelled = true
                }
            }
        }
    }

    @EventHandler
    fun onJoin(event: PostLoginEvent) {
        // A record is created only when none exists, so a rejoining player keeps the played time
        // already stored.
        data.userOf(event.player.uniqueId) ?: data.create(BChatUser(event.player.uniqueId))
    }

    @EventHandler
    fun onQuit(event: PlayerDisconnectEvent) {
        // Players without a record are skipped.
        data.userOf(event.player.uniqueId)?.let { user ->
            data.update(user, true)
        }
    }
}
