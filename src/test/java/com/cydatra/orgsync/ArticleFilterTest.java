/*
 * Checks the article filter: with -af category=Services, only the Services article reaches beta.
 * The Repairs subcategory under Services is carried over, attached to beta's own Services.
 */
package com.cydatra.orgsync;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArticleFilterTest extends SyncTestBase {

    @Test
    void onlyArticlesOfTheFilteredCategoryAreCopied() {
        int hardware = create(ALPHA, "inventory/article/category", "name", "Hardware");
        int services = create(ALPHA, "inventory/article/category", "name", "Services");
        // Repairs is a child of Services, so beta must get it under beta's Services id.
        create(ALPHA, "inventory/article/category", "name", "Repairs", "parentId", "" + services);
        create(ALPHA, "inventory/article", "nr", "A1", "name", "Cable", "categoryId", "" + hardware);
        create(ALPHA, "inventory/article", "nr", "A2", "name", "Setup", "categoryId", "" + services);
        // Beta already has Services under an id of its own, which both the copied article and
        // Repairs must point to.
        int betaServices = create(BETA, "inventory/article/category", "name", "Services");

        // -fsm none keeps the file step from running, as FilesTest checks.
        String printed = sync("-a", "-fsm", "none", "-af", "category=Services");

        assertTrue(printed.contains("success: articles synchronized"), printed);
        assertEquals(1, list(BETA, "inventory/article").size());
        assertEquals(betaServices, find(BETA, "inventory/article", "nr", "A2").get("categoryId").getAsInt());
        assertEquals(betaServices, find(BETA, "inventory/article/category", "name", "Repairs").get("parentId").getAsInt());
        assertEquals(2, list(BETA, "inventory/article/category").size(), "categories outside the filter stay");
    }
}
