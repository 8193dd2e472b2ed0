/*
 * Checks VehicleStore directly under Robolectric: exact and variant lookup, the filtered and
 * sorted query, upsert and upsertAll, delete, and demo seeding. The store is the singleton from
 * VehicleStore.get. tearDown closes and drops it, so every test begins with a new store.
 */
package com.brilero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VehicleStoreTest {

    private final VehicleStore store = VehicleStore.get(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        TestHost.reset();
    }

    private static List<String> plates(List<Vehicle> vehicles) {
        List<String> out = new ArrayList<>();
        for (Vehicle v : vehicles) out.add(v.plate);
        return out;
    }

    @Test
    public void findsAPlateExactlyOrThroughItsVariants() {
        store.upsert(new Vehicle("京AD1234", "赵六", "13600136000"));
        assertEquals("赵六", store.find("京AD1234").owner);
        // find only matches exactly, so it returns null here even though a variant of 京A01234 is
        // stored. Empty and null plates give null rather than an exception.
        assertNull(store.find("京A01234"));
        assertNull(store.find(""));
        assertNull(store.find(null));

        // findByVariants reports which spelling matched (0 read as D) together with the stored
        // vehicle.
        VehicleStore.Match match = store.findByVariants("京A01234");
        assertEquals("京AD1234", match.matchedPlate);
        assertEquals("13600136000", match.vehicle.phone);
        // When no variant is stored, the result is null.
        assertNull(store.findByVariants("京Z99999"));
    }

    @Test
    public void queryMatchesPlateOwnerOrPhoneSortedByPlate() {
        store.upsertAll(Arrays.asList(new Vehicle("粤B12345", "张伟", "13800138000"),
                new Vehicle("沪C66666", "王强", "13700137000"), new Vehicle("京A88888", "李娜", "13900139000")));
        // A blank query returns every vehicle, sorted by plate.
        assertEquals(Arrays.asList("京A88888", "沪C66666", "粤B12345"), plates(store.query(" ")));
        assertEquals(Arrays.asList("粤B12345"), plates(store.query("B12")));
        assertEquals(Arrays.asList("沪C66666"), plates(store.query("王")));
        // 0139 matches inside 13900139000, so phones match on any substring, not only a prefix.
        assertEquals(Arrays.asList("京A88888"), plates(store.query("0139")));
    }

    @Test
    public void upsertReplacesAPlateAndUpsertAllCountsItsList() {
        store.upsert(new Vehicle("京A88888", "李娜", "13900139000"));
        // A second upsert with the same plate replaces the first record's owner and phone.
        store.upsert(new Vehicle("京A88888", "李四", "13900139001"));
        assertEquals(1, store.count());
        assertEquals("李四", store.find("京A88888").owner);

        Vehicle twice = new Vehicle("沪C66666", "王强", "13700137000");
        // upsertAll returns the list's length, two here, even though both entries are the same
        // plate. The store then holds that plate and 京A88888. An empty list returns 0.
        assertEquals(2, store.upsertAll(Arrays.asList(twice, twice)));
        assertEquals(2, store.count());
        assertEquals(0, store.upsertAll(Collections.emptyList()));
    }

    @Test
    public void deleteRemovesOnlyAStoredPlate() {
        store.upsert(new Vehicle("京A88888", "李娜", "13900139000"));
        // delete returns true only when the plate was stored.
        assertTrue(store.delete("京A88888"));
        assertFalse(store.delete("京A88888"));
        assertEquals(0, store.count());
    }

    @Test
    public void seedDemoIfEmptyWritesOnlyIntoAnEmptyStore() {
        store.seedDemoIfEmpty();
        assertEquals(3, store.count());
        store.delete("京A88888");
        store.delete("沪C66666");
        // The store still holds one vehicle, so seeding writes nothing and the count stays 1.
        store.seedDemoIfEmpty();
        assertEquals(1, store.count());
    }
}
