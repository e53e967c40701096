/*
 * Checks that hitGetUrlAsync sends one GET for a real link and none for an empty or " NA " link.
 */
package fennetia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The fire-and-forget GET of the tracking links. */
class AsyncHttpExecutorTest {

    @Test
    void hitsTheUrlAndSkipsEmptyAndNa() throws Exception {
        String backend = TestSupport.backend(req -> "");
        AsyncHttpExecutor.hitGetUrlAsync("");
        AsyncHttpExecutor.hitGetUrlAsync(" NA ");
        AsyncHttpExecutor.hitGetUrlAsync(backend + "vta?af_sub1=rk");
        TestSupport.waitFor(() -> !TestSupport.requests.isEmpty(), "the hit");
        // Gives any late request from the skipped links time to arrive before the list is checked.
        Thread.sleep(500);
        assertEquals("[/vta?af_sub1=rk]", TestSupport.requests.toString());
    }
}
