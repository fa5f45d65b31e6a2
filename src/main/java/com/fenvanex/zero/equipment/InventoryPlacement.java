/*
 * Checks and performs the insertion of item stacks into the 36 slots numbered 0 to 35 of a player
 * Inventory: hotbar 0–8, then storage 9–35. canPlace replays requests in order against m_41777_
 * copies of those slots, so space one request uses is unavailable to the next. The add methods run
 * that check first and return false with the real inventory untouched when it fails. Both place
 * overloads share one algorithm: top up matching partial stacks first when merging, then fill
 * slots whose stack reports m_41619_, walking slots in the order built by order.
 */
package com.fenvanex.zero.equipment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class InventoryPlacement {
    public static final int HOTBAR_END = 9;
    public static final int STORAGE_START = 9;
    public static final int STORAGE_END = 36;

    /**
     * A null stack becomes ItemStack.f_41583_, so callers can use request.stack() without null
     * checks.
     */
    public record Request(ItemStack stack, int preferredSlot, boolean storageOnly, boolean merge) {
        public Request {
            stack = stack == null ? ItemStack.f_41583_ : stack;
        }
    }

    /**
     * A null inventory gives false, and a null or empty request list gives true; any request with
     * a remainder left over ends the check with false.
     */
    public static boolean canPlace(Inventory inventory, List<Request> requests) {
        if (inventory == null) return false;
        List<ItemStack> simulated = new ArrayList<>(STORAGE_END);
        for (int index = 0; index < STORAGE_END; index++) simulated.add(inventory.m_8020_(index).m_41777_());
        for (Request request : requests == null ? List.<Request>of() : requests) {
            // Passed as m_41777_ because place reduces the remainder it is given.
            if (!place(simulated, request.stack().m_41777_(), order(request), request.merge())) return false;
        }
        return true;
    }

    public static boolean addToStorage(Inventory inventory, ItemStack stack) {
        Request request = new Request(stack, -1, true, true);
        if (!canPlace(inventory, List.of(request))) return false;
        return place(inventory, request.stack().m_41777_(), order(request), true);
    }

    public static boolean addFlexible(Inventory inventory, ItemStack stack, int preferredSlot) {
        Request request = new Request(stack, preferredSlot, false, true);
        if (!canPlace(inventory, List.of(request))) return false;
        return place(inventory, request.stack().m_41777_(), order(request), true);
    }

    /**
     * Returns true only when the remainder is used up. For example, 40 units with m_41741_ of 64
     * and a slot holding 50 of the same item give moved = min(40, 64 − 50) = 14 in the merge pass,
     * leaving 26 for the first empty slot; with merge false only the empty-slot pass runs.
     */
    private static boolean place(List<ItemStack> inventory, ItemStack remaining, List<Integer> slots, boolean merge) {
        if (remaining.m_41619_()) return true;
        if (merge) {
            for (int slot : slots) {
                ItemStack current = inventory.get(slot);
                if (!canMerge(current, remaining)) continue;
                int moved = Math.min(remaining.m_41613_(), current.m_41741_() - current.m_41613_());
                current.m_41769_(moved);
                remaining.m_41774_(moved);
                if (remaining.m_41619_()) return true;
            }
        }
        for (int slot : slots) {
            if (!inventory.get(slot).m_41619_()) continue;
            // Each empty slot takes at most m_41741_ of the remainder, so a larger count spreads
            // over several empty slots.
            int moved = Math.min(remaining.m_41613_(), remaining.m_41741_());
            ItemStack placed = remaining.m_41777_();
            placed.m_41764_(moved);
            inventory.set(slot, placed);
            remaining.m_41774_(moved);
            if (remaining.m_41619_()) return true;
        }
        return remaining.m_41619_();
    }

    private static boolean place(Inventory inventory, ItemStack remaining, List<Integer> slots, boolean merge) {
        if (remaining.m_41619_()) return true;
        if (merge) {
            for (int slot : slots) {
                ItemStack current = inventory.m_8020_(slot);
                if (!canMerge(current, remaining)) continue;
                int moved = Math.min(remaining.m_41613_(), current.m_41741_() - current.m_41613_());
                current.m_41769_(moved);
                remaining.m_41774_(moved);
                if (remaining.m_41619_()) return true;
            }
        }
        for (int slot : slots) {
            if (!inventory.m_8020_(slot).m_41619_()) continue;
            int moved = Math.min(remaining.m_41613_(), remaining.m_41741_());
            ItemStack placed = remaining.m_41777_();
            placed.m_41764_(moved);
            inventory.m_6836_(slot, placed);
            remaining.m_41774_(moved);
            if (remaining.m_41619_()) return true;
        }
        return remaining.m_41619_();
    }

    private static boolean canMerge(ItemStack current, ItemStack incoming) {
        return !current.m_41619_()
                && current.m_41613_() < current.m_41741_()
                && ItemStack.m_150942_(current, incoming);
    }

    /**
     * storageOnly ignores preferredSlot and yields 9–35. Otherwise, preferredSlot 12 gives 12,
     * 0–8, 9–11, 13–35, because the LinkedHashSet keeps first insertion order and drops the
     * repeated 12. A preferred slot below 0 or at 36 and above is skipped.
     */
    private static List<Integer> order(Request request) {
        LinkedHashSet<Integer> order = new LinkedHashSet<>();
        if (request.storageOnly()) {
            for (int slot = STORAGE_START; slot < STORAGE_END; slot++) order.add(slot);
            return List.copyOf(order);
        }
        if (request.preferredSlot() >= 0 && request.preferredSlot() < STORAGE_END) {
            order.add(request.preferredSlot());
        }
        for (int slot = 0; slot < HOTBAR_END; slot++) order.add(slot);
        for (int slot = STORAGE_START; slot < STORAGE_END; slot++) order.add(slot);
        return List.copyOf(order);
    }

    private InventoryPlacement() {
    }
}
