/*
 * Part of the plain stand-in server (not a real Paper server): a player's inventory: 36 slots (0-8
 * are the hotbar), the held hotbar slot, the off hand and four armor slots. The hands hand out the
 * stacks themselves, so a plugin that lowers the amount of the held stack uses the item up; a stack
 * that reaches 0 counts as an empty slot.
 */
package standin.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandinInventory implements PlayerInventory {

    public static final int SIZE = 36;

    private final ItemStack[] slots = new ItemStack[SIZE];
    private final ItemStack[] armor = new ItemStack[4];   // feet, legs, chest, head
    private ItemStack offHand;
    private int held;

    private static ItemStack live(ItemStack s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** The stack in a storage slot, or null when empty. */
    public synchronized ItemStack getItem(int slot) {
        check(slot);
        return slots[slot] = live(slots[slot]);
    }

    public synchronized void setItem(int slot, ItemStack stack) {
        check(slot);
        slots[slot] = live(stack);
    }

    private static void check(int slot) {
        if (slot < 0 || slot >= SIZE) throw new IllegalArgumentException("No inventory slot " + slot + " (0-" + (SIZE - 1) + ")");
    }

    public synchronized int getHeldItemSlot() { return held; }

    public synchronized void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slots are 0-8, not " + slot);
        held = slot;
    }

    /** The held stack itself; an empty hand gives a fresh AIR stack, as in the game. */
    public synchronized ItemStack getItemInMainHand() {
        ItemStack s = getItem(held);
        return s == null ? new ItemStack(Material.AIR) : s;
    }

    public synchronized void setItemInMainHand(ItemStack stack) { setItem(held, stack); }

    /** The stack in a hand or armor slot, or null when empty. */
    public synchronized ItemStack get(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> getItem(held);
            case OFF_HAND -> offHand = live(offHand);
            case FEET -> armor[0] = live(armor[0]);
            case LEGS -> armor[1] = live(armor[1]);
            case CHEST -> armor[2] = live(armor[2]);
            case HEAD -> armor[3] = live(armor[3]);
        };
    }

    public synchronized void set(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case HAND -> setItem(held, stack);
            case OFF_HAND -> offHand = live(stack);
            case FEET -> armor[0] = live(stack);
            case LEGS -> armor[1] = live(stack);
            case CHEST -> armor[2] = live(stack);
            case HEAD -> armor[3] = live(stack);
        }
    }

    /**
     * Each stack goes onto similar stacks first, up to their max stack size, then into empty slots
     * (0 upwards). The arguments are not changed; what did not fit comes back by argument index.
     */
    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            if (item.isEmpty()) continue;
            int amount = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int s = 0; s < SIZE && amount > 0; s++) {
                ItemStack there = getItem(s);
                if (there == null || !there.isSimilar(item)) continue;
                int room = Math.max(0, there.getMaxStackSize() - there.getAmount());
                int put = Math.min(room, amount);
                there.setAmount(there.getAmount() + put);
                amount -= put;
            }
            for (int s = 0; s < SIZE && amount > 0; s++) {
                if (getItem(s) != null) continue;
                ItemStack copy = item.clone();
                copy.setAmount(Math.min(max, amount));
                slots[s] = copy;
                amount -= copy.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** Every stack held: storage slots, armor and the off hand, in that order. */
    public synchronized List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        for (int s = 0; s < SIZE; s++) if (getItem(s) != null) out.add(slots[s]);
        for (EquipmentSlot e : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            if (get(e) != null) out.add(get(e));
        }
        if (get(EquipmentSlot.OFF_HAND) != null) out.add(offHand);
        return out;
    }

    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
        java.util.Arrays.fill(armor, null);
        offHand = null;
    }
}
