/*
 * Checks that an article copied to beta carries beta's ids for its category, unit, currency and
 * attached file, found by name, code or file name, and keeps its sales price. Records that fail
 * validation on either side are left as they are.
 */
package com.cydatra.orgsync;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArticlesTest extends SyncTestBase {

    @Test
    void articlesAreCopiedAfterTheirCategoryUnitAndCurrency() {
        int hardware = create(ALPHA, "inventory/article/category", "name", "Hardware");
        int pieces = create(ALPHA, "inventory/unit", "name", "pcs");
        int francs = create(ALPHA, "currency", "code", "CHF");
        // The copied article must point at beta's records, which get ids of their own.
        int cable = create(ALPHA, "inventory/article", "nr", "A1", "name", "Cable", "categoryId", "" + hardware,
                "unitId", "" + pieces, "currencyId", "" + francs, "salesPrice", "9.5");
        int manual = file(ALPHA, "manual.pdf", "how to plug it in");
        // Attaches the manual to the cable; fileIds is a comma-ended list. Without the attachment,
        // the default file mode would not copy the file.
        call(ALPHA, "inventory/article/update_attachments.json", "id", "" + cable, "fileIds", manual + ",");
        // An article without a name is not valid: it is neither copied nor copied onto, but it counts as there.
        create(ALPHA, "inventory/article", "nr", "A2", "name", "Plug");
        create(BETA, "inventory/article", "nr", "A2");
        create(ALPHA, "inventory/article", "nr", "A3");
        create(BETA, "inventory/article", "nr", "A3", "name", "Socket");

        String printed = sync("-a");

        assertTrue(printed.contains("success: articles synchronized"), printed);
        JsonObject betaCable = find(BETA, "inventory/article", "nr", "A1");
        assertEquals(id(BETA, "inventory/article/category", "name", "Hardware"), betaCable.get("categoryId").getAsInt());
        assertEquals(id(BETA, "inventory/unit", "name", "pcs"), betaCable.get("unitId").getAsInt());
        assertEquals(id(BETA, "currency", "code", "CHF"), betaCable.get("currencyId").getAsInt());
        assertEquals(9.5f, betaCable.get("salesPrice").getAsFloat());
        assertEquals(id(BETA, "file", "name", "manual.pdf"),
                betaCable.getAsJsonArray("attachments").get(0).getAsJsonObject().get("fileId").getAsInt());
        // Three per side: A1 is copied once, and A2 and A3 are already on both sides and are not
        // created again.
        assertEquals(3, list(ALPHA, "inventory/article").size());
        assertEquals(3, list(BETA, "inventory/article").size());
    }
}
