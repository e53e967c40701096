/*
 * Tests that the store answers NA for a key never saved, keeps only the later of two values saved
 * under one key, and gives MYGW as FENNETIA_GW's value.
 */
package fennetia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The key/value store under SF/ and its gateway lookup through cmd.exe. */
class StoreTest {

    @Test
    void storeKeepsOneValuePerKeyAndAnswersNaForAnAbsentOne() throws Exception {
        // Starts from an empty SF/ so no earlier run's values count.
        TestSupport.clearStore();
        assertEquals("NA", SharedPreferenceUtils.get_val("never_saved", null));
        SharedPreferenceUtils.save_val("mobnos", "5550123", null);
        SharedPreferenceUtils.save_val("mobnos", "5550124", null);
        assertEquals("5550124", SharedPreferenceUtils.get_val("mobnos", null));
    }

    @Test
    void gatewayComesFromTheRouteTable() {
        assertEquals(System.getenv("FENNETIA_GW"), SharedPreferenceUtils.get_val("MYGW", null));
    }
}
