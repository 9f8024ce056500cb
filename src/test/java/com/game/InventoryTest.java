/*
 * Runs one Inventory through a fixed sequence of adds and removes, reading its public slotIds and
 * counts arrays, where row 0 is the bag, row 1 the stash and an id of 0 marks an empty slot; every
 * assert depends on the state the earlier steps left.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rules of the bag (row 0) and the equipment stash (row 1): stacking, first free slot, full bag, missing items. */
public class InventoryTest {

    @Test
    public void addAndRemoveInBagAndStash() {
        Inventory inv = new Inventory();
        inv.addPotion(1);
        inv.addPotion(3);
        inv.addPotion(1);
        assertEquals(1, inv.slotIds[0][0]);
        assertEquals("same item stacks", 2, inv.counts[0][0]);
        assertEquals(3, inv.slotIds[0][1]);

        inv.removeFromBag(3);
        assertEquals("the last one frees the slot", 0, inv.slotIds[0][1]);
        assertEquals(0, inv.counts[0][1]);
        inv.addPotion(5);
        assertEquals("a new item takes the first free slot", 5, inv.slotIds[0][1]);
        inv.removeFromBag(1);
        assertEquals(1, inv.counts[0][0]);

        // Copies are taken because the asserts compare the rows after the call; the live arrays
        // would always equal themselves.
        byte[] ids = inv.slotIds[0].clone(), counts = inv.counts[0].clone();
        inv.removeFromBag(9);
        assertArrayEquals("removing a missing item changes nothing", ids, inv.slotIds[0]);
        assertArrayEquals(counts, inv.counts[0]);

        // Ids 10 to 62 are 53 new items; with 1 in slot 0 and 5 in slot 1 the bag then holds 55
        // ids, the count checked at the end.
        for (int id = 10; id < 10 + 53; id++) {
            inv.addPotion(id);
        }
        ids = inv.slotIds[0].clone();
        counts = inv.counts[0].clone();
        inv.addPotion(100);
        assertArrayEquals("a full bag takes nothing new", ids, inv.slotIds[0]);
        assertArrayEquals(counts, inv.counts[0]);
        inv.addPotion(5);
        assertEquals("but still stacks", 2, inv.counts[0][1]);

        inv.addToStash(6);
        inv.addToStash(6);
        inv.removeFromStash(6);
        assertEquals(6, inv.slotIds[1][0]);
        assertEquals(1, inv.counts[1][0]);
        inv.removeFromStash(7);
        assertEquals(1, inv.counts[1][0]);
        inv.removeFromStash(6);
        assertEquals(0, inv.slotIds[1][0]);
        assertEquals("the bag is another row", 55, countIds(inv.slotIds[0]));
    }

    /**
     * Counts the occupied slots of a row by its non-zero ids.
     */
    private static int countIds(byte[] row) {
        int n = 0;
        for (byte id : row) {
            n += id != 0 ? 1 : 0;
        }
        return n;
    }
}
