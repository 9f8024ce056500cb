/*
 * Saves a fully filled SaveData through SaveStore, loads it back under the same arguments and
 * compares every field, then saves again with status 4 and checks that only the status survives
 * and that the code argument selects the store.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.SaveData;
import unnamed.SaveStore;

/** Job 21: the SMS state store (unnamed.SaveStore) gives back what it saved in its RecordStore. */
public class SaveStoreTest extends GameHarness {

    @Test
    public void saveThenLoadGivesBackTheRecord() {
        // Loading before any save gives null rather than an empty record.
        assertNull("nothing saved yet", SaveStore.load("pn", "0", "", null, 4));
        SaveData data = new SaveData();
        data.setStatus(2);
        data.setAmount(200);
        data.setCode("c1");
        data.setName("正版验证");
        data.setMessage("msg");
        data.setCount(1);
        data.setAddress("0000-0000000");
        data.setContent("text");
        data.setEnabled(true);
        data.setAttempts(3);
        // A timestamp beyond the int range shows the long is stored in full.
        data.setTimestamp(1234567890123L);
        SaveStore.save(data, "pn", "0", "", null, 4);

        SaveData back = SaveStore.load("pn", "0", "", null, 4);
        assertEquals(2, back.getStatus());
        assertEquals(200, back.getAmount());
        assertEquals("c1", back.getCode());
        assertEquals("正版验证", back.getName());
        assertEquals("msg", back.getMessage());
        assertEquals(1, back.getCount());
        assertEquals("0000-0000000", back.getAddress());
        assertEquals("text", back.getContent());
        assertTrue(back.isEnabled());
        assertEquals(3, back.getAttempts());
        assertEquals(1234567890123L, back.getTimestamp());

        data.setStatus(4); // at the limit only the status is kept, over the same record
        SaveStore.save(data, "pn", "0", "", null, 4);
        // Saved with code "" and loaded with "00", the record is still found, so both codes name
        // the same store.
        back = SaveStore.load("pn", "0", "00", null, 4); // an empty code is stored as "00"
        assertEquals(4, back.getStatus());
        assertEquals(0, back.getAmount());
        assertEquals("", back.getName());
        assertNull("another code, another store", SaveStore.load("pn", "0", "07", null, 4));
    }
}
