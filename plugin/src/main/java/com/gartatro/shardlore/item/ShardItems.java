/*
 * Builds the shard, unbound, catalyst and tuning-fork stacks and reads them back. Each builder
 * gets a stack from base, fills name and lore from Messages, then calls tag before storing the
 * meta on the item. The look step maps a configured look to a material with a fallback and sets
 * stack size and visuals. read reverses tag, and isShardlore is true only when read succeeds.
 * Settings and messages are fetched from ConfigService on every call, so a reload affects the next
 * item built but not items already handed out.
 */
package com.gartatro.shardlore.item;

import com.gartatro.shardlore.config.ConfigService;
import com.gartatro.shardlore.config.Messages;
import com.gartatro.shardlore.core.AbilityDefinition;
import com.gartatro.shardlore.core.AbilitySlot;
import com.gartatro.shardlore.core.ShardDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds and recognises the plugin's items.
 *
 * <p>Every item carries a {@link PersistentDataContainer} tag in the
 * {@code shardlore} namespace: a kind plus, for a shard, the shard id and its
 * tier. The tag is the source of truth; lore text is for humans only and is
 * never parsed back.</p>
 */
public final class ShardItems {

    /** Namespace used for every PDC tag. */
    public static final String NAMESPACE = "shardlore";

    /**
     * The decoded tag.
     */
    public record Info(ItemKind kind, String shardId, int tier) {
    }

    /**
     * Looked up on every build, never cached, so values always reflect the current config.
     */
    private final ConfigService config;
    /**
     * The three keys are built once and shared by tag and read; renaming one would make existing
     * items unreadable.
     */
    private final NamespacedKey kindKey;
    private final NamespacedKey shardKey;
    private final NamespacedKey tierKey;

    public ShardItems(final ConfigService config) {
        this.config = config;
        this.kindKey = new NamespacedKey(NAMESPACE, "kind");
        this.shardKey = new NamespacedKey(NAMESPACE, "shard");
        this.tierKey = new NamespacedKey(NAMESPACE, "tier");
    }

    /**
     * Reads a Shardlore item's tag. Empty for anything that is not one.
     */
    public Optional<Info> read(final ItemStack item) {
        // Returns before getItemMeta, so air and meta-less items never reach the data container.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return Optional.empty();
        }
        final PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        // tag stores the kind lowercased, e.g. "tuning_fork", and the uppercasing below maps it
        // back to TUNING_FORK.
        final String kind = pdc.get(kindKey, PersistentDataType.STRING);
        if (kind == null) {
            return Optional.empty();
        }
        try {
            // The shard id is null for kinds tagged without one, and a missing tier reads as 1.
            return Optional.of(new Info(ItemKind.valueOf(kind.toUpperCase(Locale.ROOT)),
                    pdc.get(shardKey, PersistentDataType.STRING),
                    pdc.getOrDefault(tierKey, PersistentDataType.INTEGER, 1)));
        } catch (IllegalArgumentException ex) {
            return Optional.empty(); // unknown kind
        }
    }

    public boolean isShardlore(final ItemStack item) {
        // Runs the full read, so any item read rejects counts as foreign.
        return read(item).isPresent();
    }

    // -- shards ----------------------------------------------------------

    /**
     * A shard item at {@code tier}, clamped to the configured tiers. Abilities
     * the shard has not yet unlocked still show in the lore, marked as locked.
     */
    public ItemStack shard(final ShardDefinition def, final int tier) {
        final Messages m = config.messages();
        final int max = config.settings().tiers().maxTier();
        // The clamped tier t, not the requested one, is what the lore shows and what gets stored
        // in the tag.
        final int t = config.settings().tiers().clamp(tier);

        // Falls back to an amethyst shard when the shard has no usable look.
        final ItemStack item = base(def.look(), Material.AMETHYST_SHARD);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(m.shardName(def));

        // Copied into an ArrayList because further lines are appended below.
        final List<Component> lore = new ArrayList<>(m.itemList("shards." + def.id() + ".lore"));
        lore.add(Component.empty());
        // The mythic line, when present, sits between the blank spacer and the tier line.
        if (def.mythic()) {
            lore.add(m.item("items.shard.mythic"));
        }
        lore.add(m.item("items.shard.tier",
                Messages.p("tier", t), Messages.p("max", max)));
        // Lore follows the AbilitySlot declaration order; a slot with no ability or a disabled one
        // gets no line at all.
        for (final AbilitySlot slot : AbilitySlot.values()) {
            final AbilityDefinition a = def.ability(slot);
            if (a == null || !a.enabled()) {
                continue;
            }
            // unlockedAt(t) only picks the message key; both variants show the ability's unlock
            // tier.
            final String key = a.unlockedAt(t)
                    ? "items.shard.ability" : "items.shard.ability-locked";
            lore.add(m.item(key,
                    Messages.p("slot", m.slotName(slot)),
                    Messages.p("ability", m.abilityName(def.id(), slot)),
                    Messages.p("tier", a.unlockTier())));
        }
        lore.add(Component.empty());
        lore.add(m.item("items.shard.use"));
        meta.lore(lore);

        // Tagging happens after lore so both land on the same meta before it is written back.
        tag(meta, ItemKind.SHARD, def.id(), t);
        // getItemMeta hands out a copy, so none of the edits above reach the item without this
        // call.
        item.setItemMeta(meta);
        return item;
    }

    /** The unbound shard. */
    public ItemStack unbound() {
        final Messages m = config.messages();
        // A missing "unbound" look yields null, which base turns into the fallback material.
        final ItemStack item = base(config.settings().itemLooks().get("unbound"), Material.AMETHYST_SHARD);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(m.item("items.unbound.name"));
        meta.lore(m.itemList("items.unbound.lore"));
        // No shard id is written, so read returns a null shardId for this item.
        tag(meta, ItemKind.UNBOUND, null, 1);
        item.setItemMeta(meta);
        return item;
    }

    /** A tier catalyst for climbing into {@code tier}; never below tier 2. */
    public ItemStack catalyst(final int tier) {
        final Messages m = config.messages();
        // The clamp runs first and the floor of 2 after it: catalyst(1) gives tier 2, so
        // "previous" is always at least 1.
        final int t = Math.max(2, config.settings().tiers().clamp(tier));
        final ItemStack item = base(config.settings().itemLooks().get("catalyst"), Material.GHAST_TEAR);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(m.item("items.catalyst.name", Messages.p("tier", t)));
        meta.lore(m.itemList("items.catalyst.lore", Messages.p("tier", t), Messages.p("previous", t - 1)));
        tag(meta, ItemKind.CATALYST, null, t);
        item.setItemMeta(meta);
        return item;
    }

    /** A tuning fork; its lore shows the configured amount. */
    public ItemStack tuningFork() {
        final Messages m = config.messages();
        final ItemStack item = base(config.settings().itemLooks().get("tuning-fork"), Material.FIREWORK_STAR);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(m.item("items.tuning-fork.name"));
        meta.lore(m.itemList("items.tuning-fork.lore",
                Messages.p("amount", config.settings().tuningForkAmount())));
        tag(meta, ItemKind.TUNING_FORK, null, 1);
        item.setItemMeta(meta);
        return item;
    }

    /** Chat-safe display name for {@code {item}} placeholders. */
    public Component chatName(final ItemStack item) {
        // getItemMeta returns null for air, hence the null check before hasDisplayName.
        final ItemMeta meta = item.getItemMeta();
        // displayName() may still return null.
        final Component name = meta != null && meta.hasDisplayName()
                ? meta.displayName() : Component.text(item.getType().name());
        // Callers always receive a non-null Component.
        return name != null ? name : Component.empty();
    }

    // -- internals -------------------------------------------------------

    private ItemStack base(final ShardDefinition.ItemLook look, final Material fallback) {
        // matchMaterial returns null for an unknown name, which the next check treats as unusable.
        Material material = look == null ? null : Material.matchMaterial(look.material());
        // Unknown names, materials that cannot exist as items, and air all fall back.
        if (material == null || !material.isItem() || material.isAir()) {
            material = fallback;
        }
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        // Every plugin item stacks to at most 16.
        meta.setMaxStackSize(16);
        if (look != null) {
            if (look.glint()) {
                meta.setEnchantmentGlintOverride(true);
            }
            // Only positive custom model data is applied; 0 leaves the default model.
            if (look.customModelData() > 0) {
                meta.setCustomModelData(look.customModelData());
            }
            if (!look.itemModel().isEmpty()) {
                // Lowercased because namespaced keys only accept lowercase; fromString yields null
                // for a malformed string and the model is then left unset.
                final NamespacedKey model = NamespacedKey.fromString(look.itemModel().toLowerCase(Locale.ROOT));
                if (model != null) {
                    meta.setItemModel(model);
                }
            }
        }
        // Written back so builders that fetch the meta again start from these settings.
        item.setItemMeta(meta);
        return item;
    }

    private void tag(final ItemMeta meta, final ItemKind kind, final String shardId, final int tier) {
        final PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Stored as the lowercase enum name, e.g. CATALYST becomes "catalyst".
        pdc.set(kindKey, PersistentDataType.STRING, kind.name().toLowerCase(Locale.ROOT));
        // The shard key is left out for non-shard items rather than written empty.
        if (shardId != null) {
            pdc.set(shardKey, PersistentDataType.STRING, shardId);
        }
        // The tier is always written, so read's default of 1 only applies to items tagged
        // elsewhere.
        pdc.set(tierKey, PersistentDataType.INTEGER, tier);
    }
}
