/*
 * Runs one full people synchronization between alpha and beta. Categories, titles, superiors,
 * addresses and attachments must arrive with beta's ids, a beta-only person must reach alpha, and
 * records that fail validation must stay untouched. A second run then adds a second Engineers
 * category to beta and expects the category step to fail.
 */
package com.cydatra.orgsync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PeopleTest extends SyncTestBase {

    /**
     * A JSON array sent as a form field; beta must get back the same array, not text.
     */
    static final String ADDRESSES = "[{\"type\":\"MAIN\",\"address\":\"Main St 1\",\"city\":\"Zurich\"}]";

    @Test
    void peopleAreCopiedBothWaysWithTheOtherOrganizationsIds() throws InterruptedException {
        int staff = create(ALPHA, "person/category", "name", "Staff");
        int engineers = create(ALPHA, "person/category", "name", "Engineers", "parentId", "" + staff);
        int doctor = create(ALPHA, "person/title", "name", "Dr.");
        int ada = create(ALPHA, "person", "nr", "P1", "firstName", "Ada", "categoryId", "" + staff,
                "titleId", "" + doctor, "addresses", ADDRESSES);
        // Bob's superior is Ada, so Bob's superiorId in beta must point at Ada's new id there.
        int bob = create(ALPHA, "person", "nr", "P2", "lastName", "Builder", "categoryId", "" + engineers,
                "superiorId", "" + ada);
        int contract = file(ALPHA, "contract.txt", "signed");
        file(ALPHA, "loose.txt", "attached to nobody");
        call(ALPHA, "person/update_attachments.json", "id", "" + bob, "fileIds", contract + ",");
        // P3 exists only in beta and must be copied the other way, to alpha.
        create(BETA, "person", "nr", "P3", "company", "Cyd AG");
        // A record without a name is not valid: it is neither copied nor copied onto, but it counts as there.
        create(ALPHA, "person", "nr", "P4", "firstName", "Eve");
        create(BETA, "person", "nr", "P4");
        create(ALPHA, "person", "nr", "P5");
        create(BETA, "person", "nr", "P5", "firstName", "Fay");
        // A title without a name exists only in beta; alpha must still hold only Dr. afterwards,
        // so this title is not copied.
        create(BETA, "person/title");

        String printed = sync("-p");

        assertTrue(printed.contains("success: files synchronized") && printed.contains("success: people synchronized"), printed);
        int betaStaff = id(BETA, "person/category", "name", "Staff");
        assertEquals(betaStaff, find(BETA, "person/category", "name", "Engineers").get("parentId").getAsInt());
        assertFalse(find(BETA, "person/category", "name", "Staff").has("parentId"));
        JsonObject betaAda = find(BETA, "person", "nr", "P1");
        assertEquals(betaStaff, betaAda.get("categoryId").getAsInt());
        assertEquals(id(BETA, "person/title", "name", "Dr."), betaAda.get("titleId").getAsInt());
        assertEquals(JsonParser.parseString(ADDRESSES), betaAda.get("addresses"));
        JsonObject betaBob = find(BETA, "person", "nr", "P2");
        assertEquals(id(BETA, "person/category", "name", "Engineers"), betaBob.get("categoryId").getAsInt());
        assertEquals(betaAda.get("id").getAsInt(), betaBob.get("superiorId").getAsInt());
        assertEquals(id(BETA, "file", "name", "contract.txt"),
                betaBob.getAsJsonArray("attachments").get(0).getAsJsonObject().get("fileId").getAsInt());
        assertNull(find(BETA, "file", "name", "loose.txt"), "only attached files are copied by default");
        assertNotNull(find(ALPHA, "person", "nr", "P3"));
        assertEquals(5, list(ALPHA, "person").size());
        // Five per side: P1 and P2 copied to beta, P3 copied to alpha, and P4 and P5 already on
        // both.
        assertEquals(5, list(BETA, "person").size());
        assertEquals(1, list(ALPHA, "person/title").size());

        Thread.sleep(1100); // lastUpdated counts whole seconds
        // Beta now holds two categories named Engineers under Staff, and the run is expected to
        // fail at the category step.
        create(BETA, "person/category", "name", "Engineers", "parentId", "" + betaStaff);
        call(BETA, "person/update.json", "id", "" + betaAda.get("id").getAsInt(), "lastName", "Byron");
        printed = sync("-p", "-lsd", "0");
        assertTrue(printed.contains("error: failed to synchronize person categories!"), printed);
    }
}
