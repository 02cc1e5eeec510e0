/*
 * Part of the plain stand-in server (not a real Paper server): what living entities share: health
 * and the max-health attribute, absorption, damage through the damage events (with the no-damage
 * window after a hit, as in the game), the last player who hurt the entity (its killer), potion
 * effects and fire that run out tick by tick (burning hurts once a second without fire
 * resistance), and dying at 0 health.
 */
package standin.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public abstract class StandinLiving extends StandinEntity implements LivingEntity {

    /** After a hit the entity takes only the part of a bigger hit for the first half of these ticks. */
    public static final int MAX_NO_DAMAGE_TICKS = 20;

    /** The max-health attribute: a base value and no modifiers. */
    public final class MaxHealth implements AttributeInstance {
        private double base;

        MaxHealth(double base) { this.base = base; }

        @Override public double getValue() { return base; }
    }

    private final MaxHealth maxHealth;
    private double health;
    private double absorption;
    private int noDamageTicks;
    private double lastDamage;
    private boolean dead;
    private Player killer;
    private String missed = "";
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    protected StandinLiving(StandinWorld world, String name, UUID uuid, double width, double height, double maxHealth) {
        super(world, name, uuid, width, height);
        this.maxHealth = new MaxHealth(maxHealth);
        this.health = maxHealth;
    }

    // ---- health -----------------------------------------------------------

    @Override public double getHealth() { return health; }

    /** 0 kills; like the game, values outside 0..max are refused. */
    @Override
    public void setHealth(double value) {
        if (!(value >= 0 && value <= maxHealth.getValue())) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue() + ", not " + value);
        }
        if (dead) return;
        health = value;
        if (health <= 0) die();
    }

    public double getMaxHealth() { return maxHealth.getValue(); }
    public double getAbsorptionAmount() { return absorption; }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    @Override public boolean isDead() { return dead || super.isDead(); }

    @Override public Player getKiller() { return killer; }

    /** Credits a player for this entity's next death (the console's "kill ... by"). */
    public void setKiller(Player player) { killer = player; }

    public int getNoDamageTicks() { return noDamageTicks; }
    @Override public void setNoDamageTicks(int ticks) { noDamageTicks = Math.max(0, ticks); }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, eyeHeight(), 0);
    }

    protected double eyeHeight() { return getHeight() * 0.85; }

    // ---- damage -----------------------------------------------------------

    /** Damage with no source: an EntityDamageEvent with cause CUSTOM. */
    public void damage(double amount) {
        damage(amount, null);
    }

    /** With a source: an EntityDamageByEntityEvent from it, cause ENTITY_ATTACK. */
    @Override
    public void damage(double amount, Entity source) {
        hurt(source, source == null ? DamageCause.CUSTOM : DamageCause.ENTITY_ATTACK, amount);
    }

    /** False while the entity ignores all damage (creative players, for one). */
    protected boolean takesDamage() { return true; }

    /**
     * Fires the damage event (by entity when there is a source) and applies its final damage
     * unless cancelled: absorption first, then health. Returns the damage applied, or -1 when the
     * hit did not land (dead, invulnerable, inside the no-damage window, or cancelled).
     */
    public double hurt(Entity source, DamageCause cause, double amount) {
        if (isDead()) return miss("dead");
        if (isInvulnerable() || !takesDamage()) return miss("cannot be hurt");
        boolean inWindow = noDamageTicks > MAX_NO_DAMAGE_TICKS / 2;
        if (inWindow && amount <= lastDamage) return miss("hurt too recently");
        double dealt = inWindow ? amount - lastDamage : amount;
        EntityDamageEvent event = source == null
                ? new EntityDamageEvent(this, cause, dealt)
                : new EntityDamageByEntityEvent(source, this, cause, dealt);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || isDead()) return miss("cancelled");
        double applied = Math.max(0, event.getFinalDamage());
        lastDamage = amount;
        if (!inWindow) noDamageTicks = MAX_NO_DAMAGE_TICKS;
        if (source instanceof Player p && p != this) killer = p;
        double fromAbsorption = Math.min(absorption, applied);
        absorption -= fromAbsorption;
        health = Math.max(0, health - (applied - fromAbsorption));
        if (health <= 0) die();
        return applied;
    }

    private double miss(String why) {
        missed = why;
        return -1;
    }

    /** Why the last hit that did not land missed. */
    public String lastMiss() { return missed; }

    /** Dies now: marks the entity dead, then lets the kind handle the rest (drops, removal). */
    public final void die() {
        if (dead) return;
        dead = true;
        health = 0;
        onDeath();
        absorption = 0;
        synchronized (effects) {
            effects.clear();
        }
        setFireTicks(0);
    }

    /** A mob leaves the world; players override this. */
    protected void onDeath() {
        world.removeEntity(this);
        world.line(getName() + " died" + (killer == null ? "" : ", killed by " + killer.getName()));
    }

    /** Back to life at full health, with nothing left of the last life (players respawning). */
    protected void revive() {
        dead = false;
        health = maxHealth.getValue();
        absorption = 0;
        noDamageTicks = 0;
        lastDamage = 0;
        killer = null;
        setFireTicks(0);
        setVelocity(new org.bukkit.util.Vector());
        synchronized (effects) {
            effects.clear();
        }
    }

    // ---- potion effects ---------------------------------------------------

    /** Replaces an effect of the same type. Absorption gives 4 extra health per level. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        if (effect == null || isDead()) return false;
        PotionEffect old;
        synchronized (effects) {
            old = effects.put(effect.getType(), effect);
        }
        if (effect.getType() == PotionEffectType.ABSORPTION) {
            if (old != null) absorption = Math.max(0, absorption - 4.0 * (old.getAmplifier() + 1));
            absorption = Math.max(absorption, 4.0 * (effect.getAmplifier() + 1));
        }
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        PotionEffect old;
        synchronized (effects) {
            old = effects.remove(type);
        }
        if (old != null && type == PotionEffectType.ABSORPTION) {
            absorption = Math.max(0, absorption - 4.0 * (old.getAmplifier() + 1));
        }
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        synchronized (effects) {
            return effects.containsKey(type);
        }
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        synchronized (effects) {
            return new ArrayList<>(effects.values());
        }
    }

    // ---- the tick ---------------------------------------------------------

    @Override
    void tick() {
        if (isDead()) return;
        int fire = getFireTicks();
        if (fire > 0 && fire % 20 == 0 && !hasPotionEffect(PotionEffectType.FIRE_RESISTANCE)) {
            hurt(null, DamageCause.FIRE_TICK, 1.0);
        }
        super.tick();
        if (noDamageTicks > 0) noDamageTicks--;
        Collection<PotionEffect> now = getActivePotionEffects();
        for (PotionEffect e : now) {
            if (e.getDuration() < 0) continue;   // infinite
            if (e.getDuration() <= 1) {
                removePotionEffect(e.getType());
            } else {
                synchronized (effects) {
                    effects.replace(e.getType(), e, new PotionEffect(e.getType(), e.getDuration() - 1,
                            e.getAmplifier(), e.isAmbient(), e.hasParticles(), e.hasIcon()));
                }
            }
        }
    }
}
