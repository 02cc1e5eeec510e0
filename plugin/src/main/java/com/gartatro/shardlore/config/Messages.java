/*
 * Resolves text for the active language. raw looks up a key in the chosen language tree, then the
 * bundled English, then returns the key itself. get, item and itemList turn those templates into
 * Adventure components through MiniMessage with named resolvers. send adds the prefix built once
 * at construction, and the shard, ability and slot helpers build keys such as shards.<id>.name and
 * resolve them through raw.
 */
package com.gartatro.shardlore.config;

import com.gartatro.shardlore.core.AbilitySlot;
import com.gartatro.shardlore.core.ShardDefinition;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The active language: MiniMessage strings with {@code <placeholder>} resolution.
 *
 * <p>Resolves a key from the chosen language file first, falling back to the bundled English so a
 * partially-translated file is safe. Placeholders are bound by name, never by position, so
 * reordering a sentence within the translation is safe.
 */
public final class Messages {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final YamlConfiguration lang;
    private final YamlConfiguration fallback;
    private final Component prefix;

    public Messages(YamlConfiguration lang, YamlConfiguration fallback) {
        this.lang = lang;
        this.fallback = fallback;
        // The prefix is resolved once, so a changed prefix needs a new Messages instance, which
        // ConfigService builds on load.
        this.prefix = MM.deserialize(raw("prefix"));
    }

    /** Build a resolver binding {@code name} to a plain string placeholder. */
    public static TagResolver p(String name, Object value) {
        // An unparsed placeholder inserts the value as literal text, so tags inside the value are
        // shown rather than applied. A null value becomes the text "null".
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    /** Build a resolver binding {@code name} to a component placeholder. */
    public static TagResolver c(String name, Component value) {
        // The component is inserted as is, keeping its own styling.
        return Placeholder.component(name, value);
    }

    /** Raw MiniMessage template for {@code key}, falling back to bundled English, then the key itself. */
    public String raw(String key) {
        String v = lang.getString(key);
        // If neither tree has the key, the key itself is returned, so a missing "foo.bar" shows
        // the text foo.bar.
        if (v == null) v = fallback.getString(key, key);
        return v;
    }

    /** A template list, falling back to the bundled English. */
    public List<String> rawList(String key) {
        List<String> v = lang.getStringList(key);
        // An empty list in the language file counts as missing, so a translation cannot blank out
        // a list the English file fills.
        if (v.isEmpty()) v = fallback.getStringList(key);
        return v;
    }

    /** Resolve {@code key}'s template with placeholders bound by name. */
    public Component get(String key, TagResolver... resolvers) {
        return MM.deserialize(raw(key), resolvers);
    }

    /** As {@link #get} but with italics forced off, for item names/lore (the client italicizes them by default). */
    public Component item(String key, TagResolver... resolvers) {
        return get(key, resolvers).decoration(TextDecoration.ITALIC, false);
    }

    /** A list key resolved into lore lines with italics off. */
    public List<Component> itemList(String key, TagResolver... resolvers) {
        var out = new ArrayList<Component>();
        for (String line : rawList(key)) {
            // Each line is deserialized separately, so a tag opened on one lore line does not
            // carry into the next.
            out.add(MM.deserialize(line, resolvers).decoration(TextDecoration.ITALIC, false));
        }
        return out;
    }

    /** The resolved message as plain text. */
    public String plain(String key, TagResolver... resolvers) {
        // Serializing to plain text drops colours and decorations.
        return PlainTextComponentSerializer.plainText().serialize(get(key, resolvers));
    }

    /** Send {@code key} to a command sender, with the language file's prefix. */
    public void send(CommandSender to, String key, TagResolver... resolvers) {
        to.sendMessage(prefix.append(get(key, resolvers)));
    }

    /** Send without the prefix. */
    public void sendPlain(CommandSender to, String key, TagResolver... resolvers) {
        to.sendMessage(get(key, resolvers));
    }

    /** A shard's display name, rendered in its definition color. */
    public Component shardName(ShardDefinition def) {
        // fromHexString returns null for a value that is not valid hex, and the name is then built
        // without a colour.
        TextColor color = TextColor.fromHexString(def.color());
        return Component.text(shardNamePlain(def.id()), color).decoration(TextDecoration.ITALIC, false);
    }

    /** The plain (uncolored) display name for a shard id. */
    public String shardNamePlain(String id) {
        // Example: id "x" gives key shards.x.name; if no tree has it, the key text itself is
        // returned.
        return raw("shards." + id + ".name");
    }

    /** An ability's display name within a shard. */
    public String abilityName(String shardId, AbilitySlot slot) {
        // The slot's key() forms the middle segment, giving shards.<id>.<slot>.name.
        return raw("shards." + shardId + "." + slot.key() + ".name");
    }

    /** An ability's description within a shard. */
    public String abilityDescription(String shardId, AbilitySlot slot) {
        return raw("shards." + shardId + "." + slot.key() + ".description");
    }

    /** A slot's label, shared across every shard. */
    public String slotName(AbilitySlot slot) {
        return raw("slots." + slot.key());
    }
}
