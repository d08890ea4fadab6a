/*
 * Checks the people filter. A category that beta lacks makes the run fail before anything is
 * copied. Once beta has the category, only the active people in it are copied.
 */
package com.cydatra.orgsync;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PeopleFilterTest extends SyncTestBase {

    @Test
    void onlyActivePeopleOfTheFilteredCategoryAreCopied() {
        int staff = create(ALPHA, "person/category", "name", "Staff");
        int guests = create(ALPHA, "person/category", "name", "Guests");
        create(ALPHA, "person", "nr", "P1", "firstName", "Ada", "categoryId", "" + staff);
        create(ALPHA, "person", "nr", "P2", "firstName", "Bob", "categoryId", "" + guests);
        // Cy is in Staff but inactive, so onlyActive=true must leave Cy out.
        create(ALPHA, "person", "nr", "P3", "firstName", "Cy", "categoryId", "" + staff, "isInactive", "true");

        String printed = sync("-p", "-fsm", "none", "-pf", "category=Guests");
        assertTrue(printed.contains("error: failed to prepare category filter"), printed);
        assertEquals(0, list(BETA, "person").size());

        int betaStaff = create(BETA, "person/category", "name", "Staff");
        // Several filter terms go in one argument, separated by a space.
        printed = sync("-p", "-fsm", "none", "-pf", "category=Staff onlyActive=true");
        assertTrue(printed.contains("success: people synchronized"), printed);
        assertEquals(1, list(BETA, "person").size());
        // P1's category must be turned into beta's Staff id.
        assertEquals(betaStaff, find(BETA, "person", "nr", "P1").get("categoryId").getAsInt());
    }
}
