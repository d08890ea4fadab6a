/*
 * Runs the program with missing, bad or wrong arguments. Each time it checks the printed usage or
 * error line, and that beta gains no person.
 */
package com.cydatra.orgsync;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandLineTest extends SyncTestBase {

    @Test
    void noArgumentsOrHelpPrintTheUsage() {
        for (String printed : new String[]{run(), run("-h")}) {
            assertTrue(printed.contains("usage: CydaTra - orgsync"), printed);
            assertTrue(printed.contains("-keyb <arg>") && printed.contains("-fsm <arg>") && printed.contains("-lsd <arg>"), printed);
        }
    }

    @Test
    void badArgumentsAreReportedAndNothingIsSynchronized() {
        create(ALPHA, "person", "nr", "P1", "firstName", "Ada");
        // Each error is expected as the whole output, so the program must print nothing else
        // before it stops.
        assertEquals("error: keyb is not present.\n",
                run("-p", "-orga", ALPHA, "-keya", "alphakey", "-orgb", BETA));
        assertEquals("error: you need to set -p (person), -a (article)\n", sync());
        assertEquals("error: sometimes is not a file synchronization mode use 'all', 'none' or 'onlyAttached'\n",
                sync("-p", "-fsm", "sometimes"));
        assertEquals("error: ten is not a number!\n", sync("-p", "-lsd", "ten"));
        // P1 exists only in alpha, so an empty beta shows that none of the runs copied it.
        assertEquals(0, list(BETA, "person").size());
    }

    @Test
    void aWrongKeySynchronizesNothing() {
        create(ALPHA, "person", "nr", "P2", "firstName", "Bob");
        // With a wrong beta key, the GET request gets status 401, which must end the people step
        // before anything is written.
        String printed = run("-p", "-orga", ALPHA, "-keya", "alphakey", "-orgb", BETA, "-keyb", "wrong");
        assertTrue(printed.contains("GET request failed!\nStatus: 401"), printed);
        assertTrue(printed.contains("error: failed to synchronize people!"), printed);
        assertEquals(0, list(BETA, "person").size());
    }
}
