/*
 * Runs the people step twice, first with -fsm none and then with -fsm all. Only the second run may
 * copy files, including unattached ones. It must give them beta's categories and rewrite a beta
 * file whose alpha copy is newer.
 */
package com.cydatra.orgsync;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilesTest extends SyncTestBase {

    @Test
    void noneRunsNoFileStepAndAllCopiesEveryFileAndReplacesChangedContent() {
        create(ALPHA, "person", "nr", "P1", "firstName", "Ada");
        int docs = create(ALPHA, "file/category", "name", "Docs");
        file(ALPHA, "loose.txt", "attached to nobody", "categoryId", "" + docs);
        file(ALPHA, "shared.txt", "the new content");
        file(BETA, "shared.txt", "old");
        // Changing the found record changes the stored one, because list hands out the stored
        // objects. Backdating beta's copy makes alpha's the newer one, so "the new content" should
        // replace "old".
        find(BETA, "file", "name", "shared.txt").addProperty("lastUpdated", "2020-01-01 00:00:00");
        int betaDocs = create(BETA, "file/category", "name", "Docs");
        file(BETA, "same.txt", "same content", "categoryId", "" + betaDocs);
        find(BETA, "file", "name", "same.txt").addProperty("lastUpdated", "2020-01-01 00:00:00");
        // same.txt has the same content on both sides but a newer alpha record, so the second run
        // should copy its notes onto beta's file.
        file(ALPHA, "same.txt", "same content", "categoryId", "" + docs, "notes", "renewed");

        String printed = sync("-p", "-fsm", "none");
        assertFalse(printed.contains("synchronize: file"), printed);
        assertEquals(2, list(BETA, "file").size());

        printed = sync("-p", "-fsm", "all");
        assertTrue(printed.contains("success: files synchronized"), printed);
        // Three files: loose.txt is added, and shared.txt and same.txt are matched by name rather
        // than doubled.
        assertEquals(3, list(BETA, "file").size());
        assertEquals(betaDocs, find(BETA, "file", "name", "same.txt").get("categoryId").getAsInt());
        assertEquals("renewed", find(BETA, "file", "name", "same.txt").get("notes").getAsString());
        assertEquals(betaDocs, find(BETA, "file", "name", "loose.txt").get("categoryId").getAsInt());
        assertEquals("the new content", content(BETA, id(BETA, "file", "name", "shared.txt")));
    }
}
