/*
 * Static hooks that LiteEdition calls for language preparation, command registration, help, about
 * and startup. Every body is empty, so these calls currently change nothing.
 */
package com.gartatro.shardlore.edition;

import com.gartatro.shardlore.ShardlorePlugin;
import com.gartatro.shardlore.command.Subcommands;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/** Lite-only notice hooks; all of them do nothing in this build. */
final class Notices {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private Notices() {}

    static void prepareLanguage(YamlConfiguration installed, YamlConfiguration bundled) {}

    static void registerCommands(Subcommands root, ShardlorePlugin plugin) {}

    static void help(CommandSender sender, ShardlorePlugin plugin) {}

    static void about(CommandSender sender, ShardlorePlugin plugin) {}

    static void startup(ShardlorePlugin plugin) {}
}
