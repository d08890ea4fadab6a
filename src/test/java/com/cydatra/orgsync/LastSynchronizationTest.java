/*
 * Checks that with -lsd 0 a second run with no edits changes nothing and runs no file step. A
 * later beta edit must then be copied to alpha but not written back to beta.
 */
package com.cydatra.orgsync;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LastSynchronizationTest extends SyncTestBase {

    @Test
    void onlyRecordsEditedAfterTheLastRunAreSynchronizedTowardsTheOlderSide() throws InterruptedException {
        create(ALPHA, "person", "nr", "P1", "firstName", "Ada", "lastName", "Lovelace");
        // The file would give the file step something to do, so the missing file step in the
        // second run shows that the step was skipped.
        file(ALPHA, "notes.txt", "keeps the file step busy");
        assertTrue(sync("-p", "-lsd", "0").contains("success: people synchronized"));
        String alphaPeople = list(ALPHA, "person").toString();
        String betaPeople = list(BETA, "person").toString();

        String printed = sync("-p", "-lsd", "0");
        assertTrue(printed.contains("success: all people are up-to-date!"), printed);
        assertFalse(printed.contains("synchronize: file"), printed);
        assertEquals(alphaPeople, list(ALPHA, "person").toString());
        assertEquals(betaPeople, list(BETA, "person").toString());

        Thread.sleep(1100); // lastUpdated counts whole seconds
        // The edit comes after the wait, so its lastUpdated second is later than the time stored
        // by the previous run.
        call(BETA, "person/update.json", "id", "" + id(BETA, "person", "nr", "P1"), "lastName", "Byron");
        betaPeople = list(BETA, "person").toString();
        printed = sync("-p", "-lsd", "0");
        assertTrue(printed.contains("success: people synchronized"), printed);
        assertEquals("Byron", find(ALPHA, "person", "nr", "P1").get("lastName").getAsString());
        assertEquals(betaPeople, list(BETA, "person").toString(), "the newer side is not written back");
    }
}
