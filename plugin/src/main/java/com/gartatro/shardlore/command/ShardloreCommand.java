/*
 * Handles the /shardlore command: onCommand lowercases the first argument, maps aliases, looks it
 * up in the subcommand registry built in the constructor, checks permission and the player-only
 * flag, then passes the remaining arguments to that subcommand's runner. The handlers read and
 * change player profiles, resonance, cooldowns, items and the shard config through the plugin's
 * services, and answer through the Messages object returned by m(). Player arguments go through
 * resolve, which accepts online players or known offline ones, and numbers go through number and
 * tier, which message the sender themselves and return null on bad input, so callers only need to
 * return. onTabComplete walks the same registry, aliases and permission checks to suggest
 * arguments position by position.
 */
package com.gartatro.shardlore.command;

import static com.gartatro.shardlore.config.Messages.c;
import static com.gartatro.shardlore.config.Messages.p;

import com.gartatro.shardlore.ShardlorePlugin;
import com.gartatro.shardlore.config.ConfigService;
import com.gartatro.shardlore.config.Messages;
import com.gartatro.shardlore.core.AbilityDefinition;
import com.gartatro.shardlore.core.AbilitySlot;
import com.gartatro.shardlore.core.Durations;
import com.gartatro.shardlore.core.FeedbackReport;
import com.gartatro.shardlore.core.ResonanceRules;
import com.gartatro.shardlore.core.ShardDefinition;
import com.gartatro.shardlore.core.TriggerType;
import com.gartatro.shardlore.data.PlayerProfile;
import com.gartatro.shardlore.service.AttunementService;
import com.gartatro.shardlore.service.FeedbackService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** All the /shardlore subcommands: info, cast, give, set, hud, admin, report... */
public final class ShardloreCommand implements TabExecutor {

    /**
     * Maps alternate spellings onto registered subcommand names; both onCommand and onTabComplete
     * apply it before lookup. The aliases are not registered themselves, so they never appear in
     * help or in first-argument completion.
     */
    private static final Map<String, String> ALIASES = Map.of("resonance", "energy", "?", "help");

    private final ShardlorePlugin plugin;
    /**
     * Read once at construction, so usage texts, the catalyst item and tier completions follow the
     * edition as it was when the command was built, not after a later reload.
     */
    private final boolean tiers;
    /**
     * Registry of every subcommand, keyed by lowercase name; filled in the constructor and also
     * read by help, usage and tab completion.
     */
    private final Subcommands subs = new Subcommands();

    public ShardloreCommand(ShardlorePlugin plugin) {
        this.plugin = plugin;
        this.tiers = plugin.edition().hasTiers();

        // Built-in subcommands are registered first; the edition then adds its own through
        // registerCommands at the end of the constructor. A null permission means anyone may run
        // the subcommand and see it in help.
        subs.add("help", Subcommands.Subcommand.of(null, "/shardlore help", false,
                (sender, args) -> help(sender)));
        subs.add("info", Subcommands.Subcommand.of("shardlore.command.info",
                "/shardlore info [player]", false, this::info));
        subs.add("list", Subcommands.Subcommand.of("shardlore.command.info", "/shardlore list", false,
                (sender, args) -> list(sender)));
        subs.add("cast", Subcommands.Subcommand.of("shardlore.command.info",
                "/shardlore cast <primary|secondary>", true, (sender, args) -> cast((Player) sender, args)));
        subs.add("hud", Subcommands.Subcommand.of("shardlore.command.info", "/shardlore hud", true,
                (sender, args) -> hud((Player) sender)));

        subs.add("give", Subcommands.Subcommand.of("shardlore.admin.give",
                tiers ? "/shardlore give <player> <shard|unbound|catalyst|tuning-fork> [amount] [tier]"
                        : "/shardlore give <player> <shard|unbound|tuning-fork> [amount]",
                false, this::give));
        subs.add("set", Subcommands.Subcommand.of("shardlore.admin.set",
                tiers ? "/shardlore set <player> <shard|none> [tier]" : "/shardlore set <player> <shard|none>",
                false, this::set));
        subs.add("energy", Subcommands.Subcommand.of("shardlore.admin.energy",
                "/shardlore energy <player> [get|set|add|take] [amount]", false, this::energy));
        subs.add("resetcd", Subcommands.Subcommand.of("shardlore.admin.set",
                "/shardlore resetcd <player>", false, this::resetCooldowns));
        subs.add("toggle", Subcommands.Subcommand.of("shardlore.admin.toggle",
                "/shardlore toggle <shard> [passive|primary|secondary]", false, this::toggle));
        subs.add("reload", Subcommands.Subcommand.of("shardlore.admin.reload", "/shardlore reload", false,
                (sender, args) -> reload(sender)));
        // The extra function gives report its own completions: at args.length 2 (subcommand plus
        // the word being typed) it offers the wire names of every report type, otherwise nothing.
        subs.add("report", Subcommands.Subcommand.of("shardlore.report",
                "/shardlore report <bug|suggestion> <message>", false, this::report, (sender, args) ->
                        args.length == 2 ? Arrays.stream(FeedbackReport.Type.values())
                                .map(FeedbackReport.Type::wire).toList() : List.of()));

        // Runs last so the edition sees every built-in entry already in the registry.
        plugin.edition().registerCommands(subs);
    }

    /**
     * Fetched fresh on every call instead of being cached, so messages follow whatever config is
     * loaded after a reload.
     */
    private Messages m() {
        return plugin.config().messages();
    }

    // --- dispatch ---

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments at all behaves like /shardlore help; for example "/shardlore ?" and
        // "/shardlore" both end up at help.
        String name = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        name = ALIASES.getOrDefault(name, name);

        // An unknown name stops here with a message; returning true keeps the server from printing
        // the plugin.yml usage as well.
        var sub = subs.get(name).orElse(null);
        if (sub == null) {
            m().send(sender, "general.unknown-subcommand");
            return true;
        }
        // Permission is checked before the player-only flag, so a console without the permission
        // is told about the permission, not about being a console.
        if (sub.permission() != null && !sender.hasPermission(sub.permission())) {
            m().send(sender, "general.no-permission");
            return true;
        }
        if (sub.playerOnly() && !(sender instanceof Player)) {
            m().send(sender, "general.players-only");
            return true;
        }

        // Drops the subcommand name: ["give","Steve","unbound"] becomes ["Steve","unbound"]. With
        // an empty args array the length is max(0,-1)=0 and the copy starts at min(1,0)=0, so
        // nothing is copied and no index goes out of range.
        String[] rem = new String[Math.max(0, args.length - 1)];
        System.arraycopy(args, Math.min(1, args.length), rem, 0, rem.length);
        sub.runner().run(sender, rem);
        return true;
    }

    /**
     * Looks up the usage text of the named subcommand and falls back to "/shardlore help" when
     * that name is not registered.
     */
    private void usage(CommandSender sender, String sub) {
        m().send(sender, "general.usage", p("usage", subs.get(sub)
                .map(Subcommands.Subcommand::usage).orElse("/shardlore help")));
    }

    // --- help / info / list ---

    private void help(CommandSender sender) {
        m().sendPlain(sender, "help.header", p("version", plugin.getPluginMeta().getVersion()));
        // Lists subcommands in the registry's own iteration order, hiding unlisted ones and those
        // the sender lacks permission for; each description is read from the key
        // help.commands.<name>.
        subs.all().forEach((name, sub) -> {
            if (sub.listed() && (sub.permission() == null || sender.hasPermission(sub.permission()))) {
                m().sendPlain(sender, "help.line", p("usage", sub.usage()),
                        p("description", m().raw("help.commands." + name)));
            }
        });
        plugin.edition().afterHelp(sender);
    }

    /**
     * Naming yourself (case-insensitive) needs only the base permission that dispatch already
     * checked; naming anyone else needs shardlore.command.info.others. This check runs before
     * resolve, so a sender without the permission learns nothing about whether the name exists.
     */
    private void info(CommandSender sender, String[] args) {
        Target target;
        if (args.length >= 1) {
            if (!((sender instanceof Player self && self.getName().equalsIgnoreCase(args[0]))
                    || sender.hasPermission("shardlore.command.info.others"))) {
                m().send(sender, "general.no-permission");
                return;
            }
            var t = resolve(sender, args[0]);
            if (t.isEmpty()) return;
            target = t.get();
        } else {
            // Without a player argument the console has no self to show, so it gets the usage
            // text.
            if (!(sender instanceof Player self)) {
                usage(sender, "info");
                return;
            }
            target = new Target(self.getUniqueId(), self.getName(), self);
        }

        PlayerProfile profile = profile(target);
        ResonanceRules rules = plugin.config().settings().resonance();
        m().sendPlain(sender, "info.header", p("player", target.name()));

        Optional<ShardDefinition> def = plugin.config().catalog().get(profile.shardId());
        if (def.isEmpty()) {
            m().sendPlain(sender, "info.no-shard");
        } else {
            m().sendPlain(sender, "info.shard", c("shard", m().shardName(def.get())),
                    p("tier", profile.tier()), p("max", plugin.config().settings().tiers().maxTier()));
        }

        m().sendPlain(sender, "info.resonance", p("value", profile.resonance()), p("max", rules.max()));
        // Low resonance adds a shattered line but the rest of the info still prints.
        if (rules.powersLocked(profile.resonance())) m().sendPlain(sender, "info.shattered");

        if (def.isPresent()) {
            // Status precedence for each slot: dormant (resonance locks powers) beats disabled
            // (shard or ability off), which beats tier-locked, then passive, then cooldown or
            // ready. For example, a disabled ability on a player whose powers are locked shows
            // dormant, not disabled.
            for (AbilitySlot slot : AbilitySlot.values()) {
                AbilityDefinition a = def.get().ability(slot);
                Component status;
                if (rules.powersLocked(profile.resonance())) {
                    status = m().get("info.status-dormant");
                } else if (!def.get().enabled() || !a.enabled()) {
                    status = m().get("info.status-disabled");
                } else if (!a.unlockedAt(profile.tier())) {
                    status = m().get("info.status-locked", p("tier", a.unlockTier()));
                } else if (slot == AbilitySlot.PASSIVE) {
                    status = m().get("info.status-passive");
                } else {
                    // Only active slots reach this branch; a remaining time above zero is shown in
                    // compact form, and zero or less counts as ready.
                    long left = plugin.powers().remainingMillis(profile, slot.key());
                    status = left > 0 ? m().get("info.status-cooldown", p("time", Durations.compact(left)))
                            : m().get("info.status-ready");
                }
                m().sendPlain(sender, "info.ability", p("slot", m().slotName(slot)),
                        p("ability", m().abilityName(def.get().id(), slot)), c("status", status));
            }
            // The control hints come from the global bindings, not from the player's shard, so
            // they are the same for every player.
            m().sendPlain(sender, "info.controls", p("primary", controls(AbilitySlot.PRIMARY)),
                    p("secondary", controls(AbilitySlot.SECONDARY)));
        }
    }

    /**
     * Builds the hint by looking up each bound trigger as controls.<TRIGGER NAME> and joining the
     * labels with the configured separator; a slot with no triggers shows the unbound text.
     */
    private String controls(AbilitySlot slot) {
        List<TriggerType> triggers = plugin.config().settings().bindings().triggersFor(slot);
        if (triggers.isEmpty()) return m().raw("controls.unbound");
        return triggers.stream().map(t -> m().raw("controls." + t.name()))
                .collect(Collectors.joining(m().raw("controls.separator")));
    }

    private void list(CommandSender sender) {
        var all = plugin.config().catalog().all();
        m().sendPlain(sender, "list.header", p("amount", all.size()));
        for (ShardDefinition def : all) {
            List<Component> tags = new ArrayList<>();
            if (def.mythic()) tags.add(m().get("list.tag-mythic"));
            if (!def.enabled()) tags.add(m().get("list.tag-disabled"));
            // A maxHolders of zero or less means no cap and no holders tag; otherwise the tag
            // shows the current holder count against the cap, for example 2 of 3.
            if (def.maxHolders() > 0) {
                tags.add(m().get("list.tag-holders",
                        p("value", plugin.mythics().holders(def.id()).size()), p("max", def.maxHolders())));
            }
            // Tags are joined with single spaces; a shard with no tags gets an empty component.
            Component joined = Component.join(JoinConfiguration.separator(Component.text(" ")), tags);
            m().sendPlain(sender, "list.entry", c("shard", m().shardName(def)), p("id", def.id()),
                    c("tags", joined));
        }
    }

    // --- cast / hud ---

    private void cast(Player player, String[] args) {
        // Only active slots are accepted, so "passive", an unknown key or a missing argument all
        // end in the usage text.
        Optional<AbilitySlot> slot = args.length == 0 ? Optional.empty()
                : AbilitySlot.fromKey(args[0]).filter(AbilitySlot::isActive);
        if (slot.isEmpty()) {
            usage(player, "cast");
            return;
        }
        plugin.powers().tryCast(player, slot.get(), true);
    }

    private void hud(Player player) {
        PlayerProfile profile = plugin.profiles().get(player);
        // Flips the stored flag and saves right away, and the reply reads the flag after the flip,
        // so it names the new state.
        profile.hud(!profile.hud());
        plugin.profiles().save(profile);
        m().send(player, profile.hud() ? "hud.toggled-on" : "hud.toggled-off");
    }

    // --- give / set / energy / resetcd ---

    private void give(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "give");
            return;
        }
        // Items can only go to an online player. For an unknown name, resolve has already sent the
        // never-joined message; for a known offline player, the offline message is sent here.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            if (resolve(sender, args[0]).isPresent()) m().send(sender, "general.player-offline", p("player", args[0]));
            return;
        }
        Integer amount = args.length >= 3 ? number(sender, args[2]) : Integer.valueOf(1);
        if (amount == null) return;
        // Clamps the amount into 1..64: 100 becomes 64, and 0 or -5 becomes 1.
        amount = Math.max(1, Math.min(64, amount));

        String what = args[1].toLowerCase(Locale.ROOT);
        int maxTier = plugin.config().settings().tiers().maxTier();
        // Every branch that fails has already messaged the sender and yields null, which the check
        // after the switch turns into a silent return.
        ItemStack item = switch (what) {
            case "unbound" -> plugin.items().unbound();
            case "tuning-fork", "tuningfork" -> plugin.items().tuningFork();
            case "catalyst" -> {
                if (!tiers) {
                    m().send(sender, "general.unknown-item", p("value", args[1]));
                    yield null;
                }
                // A catalyst defaults to tier 2. tier() first enforces 1..maxTier, and this check
                // then rejects tier 1, so with maxTier 1 no catalyst tier passes.
                Integer tier = tier(sender, args.length >= 4 ? args[3] : "2");
                if (tier == null) yield null;
                if (tier < 2) {
                    m().send(sender, "general.invalid-tier", p("max", maxTier));
                    yield null;
                }
                yield plugin.items().catalyst(tier);
            }
            default -> {
                // The lookup uses the lowercased argument, unlike set and toggle, which pass the
                // argument as typed.
                Optional<ShardDefinition> def = plugin.config().catalog().get(what);
                if (def.isEmpty()) {
                    m().send(sender, "general.unknown-item", p("value", args[1]));
                    yield null;
                }
                // A shard item defaults to tier 1 when no tier argument is given.
                Integer tier = args.length >= 4 ? tier(sender, args[3]) : Integer.valueOf(1);
                yield tier == null ? null : plugin.items().shard(def.get(), tier);
            }
        };
        if (item == null) return;

        // The display name is taken once from the template item, before the clones are split into
        // stacks.
        Component itemName = plugin.items().chatName(item);
        int remaining = amount;
        List<ItemStack> stacks = new ArrayList<>();
        // Splits the amount into stacks no larger than the item's max stack size: 64 of an item
        // that stacks to 16 gives four stacks of 16, and 10 of an item that stacks to 64 gives a
        // single stack of 10.
        while (remaining > 0) {
            ItemStack stack = item.clone();
            int n = Math.min(remaining, stack.getMaxStackSize());
            stack.setAmount(n);
            stacks.add(stack);
            remaining -= n;
        }
        // The hand-over is scheduled on the target's own entity thread; the confirmation messages
        // below are sent at once, before that task has run.
        plugin.scheduling().onEntity(target, () -> stacks.forEach(stack -> AttunementService.give(target, stack)));

        m().send(sender, "give.given", p("amount", amount), c("item", itemName), p("player", target.getName()));
        // A player giving to themselves gets only the confirmation, not a second received notice.
        if (!sender.equals(target)) m().send(target, "give.received", p("amount", amount), c("item", itemName));
    }

    private void set(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "set");
            return;
        }
        var t = resolve(sender, args[0]);
        if (t.isEmpty()) return;
        Target target = t.get();
        PlayerProfile profile = profile(target);

        // "none" clears the shard by applying a null definition at tier 1.
        if (args[1].equalsIgnoreCase("none")) {
            plugin.attunement().apply(profile, null, 1);
            m().send(sender, "set.removed", p("player", target.name()));
            if (target.online() != null && !target.online().equals(sender)) {
                m().send(target.online(), "set.notify-removed");
            }
            return;
        }

        Optional<ShardDefinition> def = plugin.config().catalog().get(args[1]);
        if (def.isEmpty()) {
            // Lists the valid shard ids so the sender can retry.
            unknownShard(sender, args[1]);
            return;
        }
        Integer tier = args.length >= 3 ? tier(sender, args[2]) : Integer.valueOf(1);
        if (tier == null) return;

        // Records the resolved name on profiles that have none yet, so a profile loaded for an
        // offline target still gets a name.
        if (profile.lastName() == null) profile.lastName(target.name());
        plugin.attunement().apply(profile, def.get(), tier);

        Component shard = m().shardName(def.get());
        // The tier in the message is read back from the profile after apply, not taken from the
        // argument.
        m().send(sender, "set.done", p("player", target.name()), c("shard", shard), p("tier", profile.tier()));
        // Holders are counted after the assignment, so the count includes the target. Going over
        // the cap only warns: with a cap of 3 and 4 holders the sender is told, but the shard
        // stays set.
        int holders = plugin.mythics().holders(def.get().id()).size();
        if (def.get().maxHolders() > 0 && holders > def.get().maxHolders()) {
            m().send(sender, "set.mythic-over-limit", c("shard", shard), p("value", holders),
                    p("max", def.get().maxHolders()));
        }
        if (target.online() != null && !target.online().equals(sender)) {
            m().send(target.online(), "set.notify", c("shard", shard), p("tier", profile.tier()));
        }
    }

    private void energy(CommandSender sender, String[] args) {
        if (args.length < 1) {
            usage(sender, "energy");
            return;
        }
        var t = resolve(sender, args[0]);
        if (t.isEmpty()) return;
        Target target = t.get();
        PlayerProfile profile = profile(target);
        int max = plugin.config().settings().resonance().max();

        // With no action argument the command only reports the current value.
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "get";
        if (action.equals("get")) {
            m().send(sender, "energy.get", p("player", target.name()), p("value", profile.resonance()),
                    p("max", max));
            return;
        }
        // Any change action needs an amount, and an unknown action word gets the same usage reply
        // as a missing amount.
        if (args.length < 3 || !List.of("set", "add", "take").contains(action)) {
            usage(sender, "energy");
            return;
        }
        Integer amount = number(sender, args[2]);
        if (amount == null) return;

        // Done in long so that adding to or taking from a large int value cannot wrap around:
        // 2,000,000,000 plus 2,000,000,000 stays 4,000,000,000 here. The int returned by set is
        // what gets reported. A negative amount makes "add" lower the value and "take" raise it.
        long next = switch (action) {
            case "set" -> amount;
            case "add" -> (long) profile.resonance() + amount;
            default -> (long) profile.resonance() - amount;
        };
        // The online player, or null when offline, is passed along with the profile.
        int after = plugin.resonance().set(profile, next, target.online());
        m().send(sender, "energy.changed", p("player", target.name()), p("value", after), p("max", max));
        if (target.online() != null && !target.online().equals(sender)) {
            m().send(target.online(), "energy.notify", p("value", after), p("max", max));
        }
    }

    private void resetCooldowns(CommandSender sender, String[] args) {
        if (args.length < 1) {
            usage(sender, "resetcd");
            return;
        }
        // resolve has already messaged the sender when the name is unknown, so an empty result
        // needs no further reply.
        resolve(sender, args[0]).ifPresent(target -> {
            plugin.powers().resetCooldowns(profile(target));
            m().send(sender, "resetcd.done", p("player", target.name()));
        });
    }

    // --- toggle ---

    private void toggle(CommandSender sender, String[] args) {
        if (args.length < 1) {
            usage(sender, "toggle");
            return;
        }
        Optional<ShardDefinition> def = plugin.config().catalog().get(args[0]);
        if (def.isEmpty()) {
            unknownShard(sender, args[0]);
            return;
        }
        // The config path uses the catalog's id, not the typed argument, so the write lands on the
        // shard's real key.
        String id = def.get().id();
        Component shard = m().shardName(def.get());

        if (args.length == 1) {
            // Without a slot argument the whole shard is toggled; the new value is the inverse of
            // the currently loaded flag, written to shards.<id>.enabled in the shards file.
            boolean next = !def.get().enabled();
            // When the write fails, nothing is reloaded and the state is not reported as changed.
            if (!plugin.config().write(ConfigService.FileKind.SHARDS, "shards." + id + ".enabled", next)) {
                m().send(sender, "general.save-failed");
                return;
            }
            plugin.afterEdit(true);
            m().send(sender, "toggle.shard", c("shard", shard),
                    c("state", m().get(next ? "toggle.enabled" : "toggle.disabled")));
            return;
        }

        // Unlike cast, any slot is accepted here, including passive.
        Optional<AbilitySlot> slot = AbilitySlot.fromKey(args[1]);
        if (slot.isEmpty()) {
            usage(sender, "toggle");
            return;
        }
        boolean next = !def.get().ability(slot.get()).enabled();
        // The ability flag is written under shards.<id>.<slot key>.enabled; afterEdit gets false
        // here and true for a whole-shard toggle.
        if (!plugin.config().write(ConfigService.FileKind.SHARDS,
                "shards." + id + "." + slot.get().key() + ".enabled", next)) {
            m().send(sender, "general.save-failed");
            return;
        }
        plugin.afterEdit(false);
        m().send(sender, "toggle.ability", c("shard", shard), p("slot", m().slotName(slot.get())),
                c("state", m().get(next ? "toggle.enabled" : "toggle.disabled")));
    }

    // --- reload ---

    private void reload(CommandSender sender) {
        long start = System.currentTimeMillis();
        // The elapsed time covers the whole reloadAll call; only the number of warnings is shown
        // to the sender, not their text.
        List<String> warnings = plugin.reloadAll();
        m().send(sender, "general.reloaded", p("time", System.currentTimeMillis() - start));
        if (!warnings.isEmpty()) {
            m().send(sender, "general.reload-warnings", p("amount", warnings.size()));
        }
    }

    // --- report ---

    private void report(CommandSender sender, String[] args) {
        FeedbackService feedback = plugin.feedback();
        if (!feedback.enabled()) {
            m().send(sender, "report.disabled");
            return;
        }
        // A type alone is not enough: at least one word of message must follow it, otherwise the
        // usage text is shown.
        Optional<FeedbackReport.Type> type = args.length >= 2 ? FeedbackReport.Type.parse(args[0]) : Optional.empty();
        if (type.isEmpty()) {
            usage(sender, "report");
            return;
        }
        // Everything after the type is joined back together with single spaces into the report
        // text.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        // submit answers with a status at once and calls reportDone later with the delivery
        // result; only ACCEPTED leads to that later reply, and any status not listed here sends
        // nothing.
        switch (feedback.submit(type.get(), message, delivery -> reportDone(sender, delivery))) {
            case ACCEPTED -> m().send(sender, "report.sending");
            case DISABLED -> m().send(sender, "report.disabled");
            case TOO_SHORT -> m().send(sender, "report.too-short", p("amount", FeedbackReport.MIN_LENGTH));
            case TOO_LONG -> m().send(sender, "report.too-long", p("max", FeedbackReport.MAX_LENGTH),
                    p("amount", FeedbackReport.length(message)));
            case TOO_LARGE -> m().send(sender, "report.too-large");
            case COOLDOWN -> m().send(sender, "report.cooldown",
                    p("time", Durations.compact(feedback.cooldownLeft())));
            default -> {
            }
        }
    }

    /** Tells the sender how the report delivery went, on the sender's own thread. */
    private void reportDone(CommandSender sender, FeedbackService.Delivery delivery) {
        if (!delivery.ok()) {
            // A failed delivery is logged even when the sender can no longer be told.
            plugin.getLogger().warning("Could not send the report to the developers (" + delivery.reason() + ")");
        }
        // Stops here when the plugin has been disabled meanwhile, so nothing is scheduled on a
        // disabled plugin.
        if (!plugin.isEnabled()) return;

        Runnable reply = () -> {
            if (delivery.ok()) {
                m().send(sender, "report.sent");
            } else if (delivery.rateLimited()) {
                m().send(sender, "report.rate-limited");
            } else {
                m().send(sender, "report.failed", p("value", delivery.reason()));
            }
        };
        // Players are answered one tick later on their own entity thread, and only if still
        // online; any other sender, such as the console, is answered through the global scheduler.
        if (sender instanceof Player player) {
            // a sender can log off during the request, re-check on its thread
            plugin.scheduling().entityLater(player, () -> {
                if (player.isOnline()) reply.run();
            }, 1L);
        } else {
            plugin.scheduling().global(reply);
        }
    }

    // --- helpers ---

    private record Target(UUID uuid, String name, Player online) {}

    /**
     * Online players are matched by exact name first. Otherwise the name must be in the server's
     * offline-player cache and either have played before or already have a stored profile;
     * anything else gets the never-joined message and an empty result.
     */
    private Optional<Target> resolve(CommandSender sender, String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return Optional.of(new Target(online.getUniqueId(), online.getName(), online));
        OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(name);
        if (offline == null || (!offline.hasPlayedBefore() && !plugin.profiles().exists(offline.getUniqueId()))) {
            m().send(sender, "general.player-never-joined", p("player", name));
            return Optional.empty();
        }
        // The cached offline name is preferred, falling back to the name as typed when the cache
        // holds none; the online field stays null to mark the target as offline.
        return Optional.of(new Target(offline.getUniqueId(),
                offline.getName() == null ? name : offline.getName(), null));
    }

    /**
     * Online targets go through the player-based lookup; offline ones are looked up by UUID
     * through getAny.
     */
    private PlayerProfile profile(Target target) {
        return target.online() != null ? plugin.profiles().get(target.online())
                : plugin.profiles().getAny(target.uuid());
    }

    /**
     * A value outside the int range, such as 3000000000, also throws here and is reported as an
     * invalid number, the same as text like "abc".
     */
    private Integer number(CommandSender sender, String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ex) {
            m().send(sender, "general.invalid-number", p("value", raw));
            return null;
        }
    }

    /**
     * A tier must lie in 1..maxTier; with maxTier 3, "0" and "4" are rejected. A non-number gets
     * only the invalid-number message, because the range check is skipped when t is null.
     */
    private Integer tier(CommandSender sender, String raw) {
        Integer t = number(sender, raw);
        int max = plugin.config().settings().tiers().maxTier();
        if (t != null && (t < 1 || t > max)) {
            m().send(sender, "general.invalid-tier", p("max", max));
            return null;
        }
        return t;
    }

    private void unknownShard(CommandSender sender, String raw) {
        m().send(sender, "general.unknown-shard", p("value", raw),
                p("list", String.join(", ", plugin.config().catalog().ids())));
    }

    // --- tab completion ---

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument is completed from listed subcommands the sender may run; aliases are
        // not offered.
        if (args.length == 1) {
            return filter(subs.all().entrySet().stream()
                    .filter(e -> e.getValue().listed())
                    .filter(e -> e.getValue().permission() == null || sender.hasPermission(e.getValue().permission()))
                    .map(Map.Entry::getKey).toList(), args[0]);
        }
        // args[0] is still the subcommand here, so args.length 2 means the first argument after it
        // is being typed. Hidden or forbidden subcommands give no suggestions.
        String sub = ALIASES.getOrDefault(args[0].toLowerCase(Locale.ROOT), args[0].toLowerCase(Locale.ROOT));
        var def = subs.get(sub).orElse(null);
        if (def == null || !def.listed() || def.permission() != null && !sender.hasPermission(def.permission())) {
            return List.of();
        }

        // A copy of the catalog ids, so adding "unbound" or "none" below never changes the
        // catalog's own list.
        List<String> shardIds = new ArrayList<>(plugin.config().catalog().ids());
        String current = args[args.length - 1];

        return filter(switch (sub) {
            case "info" -> args.length == 2 && sender.hasPermission("shardlore.command.info.others")
                    ? players() : List.of();
            case "cast" -> args.length == 2 ? List.of("primary", "secondary") : List.of();
            case "give" -> switch (args.length) {
                case 2 -> players();
                case 3 -> {
                    // Catalyst is offered only when the edition has tiers and maxTier is at least
                    // 2, matching the rule in give that a catalyst needs tier 2 or higher.
                    shardIds.addAll(tiers && plugin.config().settings().tiers().maxTier() >= 2
                            ? List.of("unbound", "catalyst", "tuning-fork") : List.of("unbound", "tuning-fork"));
                    yield shardIds;
                }
                case 4 -> List.of("1", "8", "16", "64");
                case 5 -> {
                    boolean catalyst = args[2].equalsIgnoreCase("catalyst");
                    // Tier suggestions start at 2 for a catalyst and at 1 for a known shard; any
                    // other item gets none.
                    yield tiers && (catalyst || plugin.config().catalog().get(args[2]).isPresent())
                            ? tiers(catalyst ? 2 : 1) : List.of();
                }
                default -> List.of();
            };
            case "set" -> switch (args.length) {
                case 2 -> players();
                case 3 -> {
                    shardIds.add("none");
                    yield shardIds;
                }
                case 4 -> tiers && plugin.config().catalog().get(args[2]).isPresent() ? tiers(1) : List.of();
                default -> List.of();
            };
            case "energy" -> switch (args.length) {
                case 2 -> players();
                case 3 -> List.of("get", "set", "add", "take");
                case 4 -> List.of("1", "5", "10");
                default -> List.of();
            };
            case "resetcd" -> args.length == 2 ? players() : List.of();
            case "toggle" -> switch (args.length) {
                case 2 -> shardIds;
                case 3 -> List.of("passive", "primary", "secondary");
                default -> List.of();
            };
            // Subcommands added by the edition fall through to their own completer, which receives
            // the full args including the subcommand name. The result is filtered here and again
            // by the outer call, which gives the same list as filtering once.
            default -> filter(def.completer().complete(sender, args), current);
        }, current);
    }

    /**
     * Only online names are suggested, although set, energy, resetcd and info also accept known
     * offline players.
     */
    private List<String> players() {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    /**
     * Counts from first up to maxTier inclusive: with maxTier 3, tiers(2) gives ["2","3"], and if
     * first is above maxTier the list is empty.
     */
    private List<String> tiers(int first) {
        List<String> out = new ArrayList<>();
        for (int i = first; i <= plugin.config().settings().tiers().maxTier(); i++) out.add(String.valueOf(i));
        return out;
    }

    /**
     * Case-insensitive prefix match; an empty prefix keeps every option.
     */
    private static List<String> filter(List<String> options, String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(p)).toList();
    }
}
