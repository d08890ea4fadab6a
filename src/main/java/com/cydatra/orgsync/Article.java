/*
 * Synchronizes inventory articles in both directions between two organizations, after first
 * synchronizing the article categories, units and currencies that articles refer to. synchronize
 * runs those three helper syncs, builds a filter for each organization, and lists articles on both
 * sides. It then pairs records with equals. For each matched pair, the side with the newer
 * lastUpdated is written over the other. Records found on only one side are created on the other.
 * Every create or update first runs updateDependencies and afterwards updateAttachments, both
 * working on the same SyncData.
 */
package com.cydatra.orgsync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.HashMap;

public class Article extends Attachment {

    /**
     * The three helper instances below are synchronized at the start of synchronize and reused
     * later by updateDependencies when a source record carries the matching id field.
     */
    private final ArticleCategory articleCategory;

    private final Unit unit;

    private final Currency currency;

    public Article(Organization alphaOrganization, Organization betaOrganization) {
        // Passes the article endpoints, "nr" as the equal property and an empty dependency
        // property.
        super(alphaOrganization, betaOrganization,
                "/api/v1/inventory/article/list.json",
                "/api/v1/inventory/article/read.json",
                "/api/v1/inventory/article/create.json",
                "/api/v1/inventory/article/update.json",
                "/api/v1/inventory/article/update_attachments.json",
                "nr", "");
        articleCategory = new ArticleCategory(alphaOrganization, betaOrganization);
        unit = new Unit(alphaOrganization, betaOrganization);
        currency = new Currency(alphaOrganization, betaOrganization);
    }

    @Override
    public State synchronize() {
        http.setRequestDuration(Duration.ofSeconds(20));
        // state starts as Success and is only ever lowered to Error, so a failed helper sync is
        // reported at the end but does not stop the article sync.
        State state = State.Success;
        System.out.println("--------- synchronize: article categories ---------");
        // The category filter is also handed to the category helper so it can narrow its own sync;
        // other filter keys are not passed to it.
        if (filter != null && filter.containsKey("category")) {
            articleCategory.setFilter(filter);
        }
        switch (articleCategory.synchronize()) {
            case Success -> System.out.println("success: article categories synchronized");
            case NoChange -> System.out.println("no change: there are no article categories to synchronize.");
            case Error -> {
                System.out.println("error: failed to synchronize article categories!");
                state = State.Error;
            }
        }
        System.out.println("--------- synchronize: units ---------");
        switch (unit.synchronize()) {
            case Success -> System.out.println("success: units synchronized");
            case NoChange -> System.out.println("no change: there are no units to synchronize.");
            case Error -> {
                System.out.println("error: failed to synchronize units!");
                state = State.Error;
            }
        }
        System.out.println("--------- synchronize: currencies ---------");
        switch (currency.synchronize()) {
            case Success -> System.out.println("success: currencies synchronized");
            case NoChange -> System.out.println("no change: there are no currencies to synchronize.");
            case Error -> {
                System.out.println("error: failed to synchronize currencies!");
                state = State.Error;
            }
        }
        System.out.println("--------- synchronize: articles ---------");
        // There are separate maps per organization because prepareFilter resolves a category
        // filter into alphaFilter and betaFilter; any other filter is copied unchanged into both.
        HashMap<String, String> alphaFilter = new HashMap<>();
        HashMap<String, String> betaFilter = new HashMap<>();
        if (filter != null) {
            if (filter.containsKey("category")) {
                if (!articleCategory.prepareFilter(filter, alphaFilter, betaFilter)) {
                    System.out.println("error: failed to prepare category filter");
                    // A failed category preparation returns before any article is listed,
                    // discarding the results of the helper syncs.
                    return State.Error;
                }
            }
            else {
                alphaFilter.putAll(filter);
                betaFilter.putAll(filter);
            }
        }
        JsonArray alphaArticles = list(alphaFilter, alphaOrganization);
        JsonArray betaArticles = list(betaFilter, betaOrganization);
        // If either listing returned null, nothing is compared or written.
        if (alphaArticles == null || betaArticles == null) {
            return State.Error;
        }
        else if (alphaArticles.size() == 0 && betaArticles.size() == 0) {
            // If both sides are empty, the result is NoChange, unless a helper sync already
            // failed.
            return state == State.Error ? state : State.NoChange;
        }
        // update equal articles in the direction of the newer one, create alpha-only articles in beta
        for (int alphaIdx = 0; alphaIdx < alphaArticles.size(); alphaIdx++) {
            JsonObject articleAlpha = alphaArticles.get(alphaIdx).getAsJsonObject();
            // Records without id, name or lastUpdated are skipped on both sides, so they are never
            // updated or created; an equal one still counts as a match.
            if (!isValid(articleAlpha)) {
                continue;
            }
            boolean existsInBeta = false;
            // Scanning continues after a match, so several beta records equal to one alpha record
            // are each compared and may each be updated; the nested loops cost
            // alphaArticles.size() × betaArticles.size() equals calls, e.g. 1000 × 1000 gives one
            // million.
            for (int betaIdx = 0; betaIdx < betaArticles.size(); betaIdx++) {
                JsonObject articleBeta = betaArticles.get(betaIdx).getAsJsonObject();
                if (equals(articleAlpha, articleBeta)) {
                    existsInBeta = true;
                    if (!isValid(articleBeta)) {
                        continue;
                    }
                    long alphaTime = lastUpdated(articleAlpha);
                    long betaTime = lastUpdated(articleBeta);
                    if (alphaTime != betaTime) {
                        // The newer side wins only if it changed after its own organization's last
                        // sync: with alpha at 5000, beta at 3000 and alpha lastSynchronized at
                        // 4000, alpha is pushed to beta; with lastSynchronized at 6000, nothing is
                        // written.
                        if (alphaTime > betaTime && alphaTime > alphaOrganization.lastSynchronized()) {
                            // The source is the listed record, the target is its match on the
                            // other side, and the third argument is a fresh read of the source
                            // record by id.
                            SyncData syncData = new SyncData(articleAlpha, articleBeta, read(articleAlpha.get("id").getAsInt(), alphaOrganization), new JsonObject());
                            if (!updateArticle(syncData, alphaOrganization, betaOrganization)) {
                                state = State.Error;
                            }
                        }
                        else if (betaTime > alphaTime && betaTime > betaOrganization.lastSynchronized()) {
                            SyncData syncData = new SyncData(articleBeta, articleAlpha, read(articleBeta.get("id").getAsInt(), betaOrganization), new JsonObject());
                            if (!updateArticle(syncData, betaOrganization, alphaOrganization)) {
                                state = State.Error;
                            }
                        }
                    }
                    // if alpha and beta have the same lastUpdated time then we don't need to synchronize them
                }
            }
            // if the article does not exists in beta
            if (!existsInBeta) {
                // The target starts as an empty object, so updateAttachments attaches files only
                // if the target holds an id by then.
                SyncData syncData = new SyncData(articleAlpha, new JsonObject(), read(articleAlpha.get("id").getAsInt(), alphaOrganization), new JsonObject());
                if (!createArticle(syncData, alphaOrganization, betaOrganization)) {
                    state = State.Error;
                }
            }
        }
        // if there are any articles left only in beta excluding filtered out articles
        for (int betaIdx = 0; betaIdx < betaArticles.size(); betaIdx++) {
            JsonObject articleBeta = betaArticles.get(betaIdx).getAsJsonObject();
            if (!isValid(articleBeta)) {
                continue;
            }
            // This pass only creates records, because pairs were already updated in the first
            // pass; any equal alpha record counts as a match here, even one that fails isValid.
            boolean existsInAlpha = false;
            for (int alphaIdx = 0; alphaIdx < alphaArticles.size(); alphaIdx++) {
                JsonObject articleAlpha = alphaArticles.get(alphaIdx).getAsJsonObject();
                if (equals(articleAlpha, articleBeta)) {
                    existsInAlpha = true;
                }
            }
            if (!existsInAlpha) {
                SyncData syncData = new SyncData(articleBeta, new JsonObject(), read(articleBeta.get("id").getAsInt(), betaOrganization), new JsonObject());
                if (!createArticle(syncData, betaOrganization, alphaOrganization)) {
                    state = State.Error;
                }
            }
        }
        // Error if any step failed; otherwise Success, even when the lists were non-empty but no
        // record needed writing.
        return state;
    }

    @Override
    protected JsonArray list(HashMap<String, String> filter, Organization organization) {
        // The limit is added to the caller's map itself, so alphaFilter and betaFilter keep the
        // limit entry after listing; a null filter gets no limit.
        if (filter != null && !filter.containsKey("limit")) {
            // list up to 99999 articles unless a limit is given
            filter.put("limit", Integer.toString(limit));
        }
        return super.list(filter, organization);
    }

    /**
     * Dependencies are handled before create so the record sent reflects fixDependency's changes.
     * Attachments are handled after, and their failures are only logged, so the method still
     * returns true.
     */
    private boolean createArticle(SyncData syncData, Organization sourceOrganization, Organization targetOrganization) {
        updateDependencies(syncData, sourceOrganization, targetOrganization);
        if (!create(syncData, targetOrganization, sourceOrganization)) {
            System.out.println("error: failed to create article in organization: " + targetOrganization.name());
            return false;
        }
        updateAttachments(syncData, targetOrganization);
        return true;
    }

    /**
     * Same order as createArticle, but it writes through update to the existing target record.
     */
    private boolean updateArticle(SyncData syncData, Organization sourceOrganization, Organization targetOrganization) {
        updateDependencies(syncData, sourceOrganization, targetOrganization);
        if (!update(syncData, targetOrganization, sourceOrganization)) {
            System.out.println("error: failed to update article in organization: " + targetOrganization.name());
            return false;
        }
        updateAttachments(syncData, targetOrganization);
        return true;
    }

    /**
     * Each helper is consulted only when the source has the matching id field, so a source record
     * without categoryId leaves the category untouched.
     */
    private void updateDependencies(SyncData syncData, Organization sourceOrganization, Organization targetOrganization) {
        if (has(syncData.source(), "categoryId")) {
            articleCategory.fixDependency(syncData, sourceOrganization, targetOrganization);
        }
        if (has(syncData.source(), "unitId")) {
            unit.fixDependency(syncData, sourceOrganization, targetOrganization);
        }
        if (has(syncData.source(), "currencyId")) {
            currency.fixDependency(syncData, sourceOrganization, targetOrganization);
        }
    }

    @Override
    protected HashMap<String, String> parametrize(SyncData syncData) {
        HashMap<String, String> data = new HashMap<>();
        JsonObject article = syncData.source();
        if (has(article, "name")) {
            data.put("name", article.get("name").getAsString());
        }
        if (has(article, "binLocation")) {
            data.put("binLocation", article.get("binLocation").getAsString());
        }
        if (has(article, "categoryId")) {
            data.put("categoryId", Integer.toString( article.get("categoryId").getAsInt()));
        }
        if (has(article, "currencyId")) {
            data.put("currencyId", Integer.toString( article.get("currencyId").getAsInt()));
        }
        if (has(article, "custom")) {
            data.put("custom", article.get("custom").getAsString());
        }
        if (has(article, "description")) {
            data.put("description", article.get("description").getAsString());
        }
        if (has(article, "isInactive")) {
            data.put("isInactive", Boolean.toString( article.get("isInactive").getAsBoolean()));
        }
        if (has(article, "isPurchasePriceGross")) {
            data.put("isPurchasePriceGross",  Boolean.toString(article.get("isPurchasePriceGross").getAsBoolean()));
        }
        if (has(article, "isSalesPriceGross")) {
            data.put("isSalesPriceGross",  Boolean.toString(article.get("isSalesPriceGross").getAsBoolean()));
        }
        if (has(article, "isStockArticle")) {
            data.put("isStockArticle",  Boolean.toString(article.get("isStockArticle").getAsBoolean()));
        }
        if (has(article, "lastPurchasePrice")) {
            data.put("lastPurchasePrice",  Float.toString(article.get("lastPurchasePrice").getAsFloat()));
        }
        if (has(article, "maxStock")) {
            data.put("maxStock",  Double.toString(article.get("maxStock").getAsDouble()));
        }
        if (has(article, "minStock")) {
            data.put("minStock",  Double.toString(article.get("minStock").getAsDouble()));
        }
        if (has(article, "notes")) {
            data.put("notes",  article.get("notes").getAsString());
        }
        if (has(article, "nr")) {
            data.put("nr", article.get("nr").getAsString());
        }
        if (has(article, "salesPrice")) {
            data.put("salesPrice",  Float.toString(article.get("salesPrice").getAsFloat()));
        }
        if (has(article, "sequenceNumberId")) {
            data.put("sequenceNumberId",  Integer.toString(article.get("sequenceNumberId").getAsInt()));
        }
        if (has(article, "stock")) {
            data.put("stock",  Double.toString(article.get("stock").getAsDouble()));
        }
        if (has(article, "unitId")) {
            data.put("unitId",  Integer.toString(article.get("unitId").getAsInt()));
        }
        return data;
    }

    @Override
    public boolean isValid(JsonObject article) {
        return has(article, "id") && has(article, "name") && has(article, "lastUpdated");
    }

    @Override
    protected void vitalInfo(StringBuilder info, JsonObject article) {
        if (has(article, "id")) {
            info.append(" id: ").append(article.get("id"));
        }
        if (has(article, "name")) {
            info.append(" name; ").append(article.get("name").getAsString());
        }
        if (has(article, "binLocation")) {
            info.append(" binLocation: ").append(article.get("binLocation").getAsString());
        }
        if (has(article, "categoryId")) {
            info.append(" categoryId: ").append(article.get("categoryId").getAsInt());
        }
        if (has(article, "currencyId")) {
            info.append(" currencyId: ").append(article.get("currencyId").getAsInt());
        }
        if (has(article, "locationId")) {
            info.append(" locationId: ").append(article.get("locationId").getAsInt());
        }
        if (has(article, "nr")) {
            info.append(" nr: ").append(article.get("nr").getAsString());
        }
        if (has(article, "unitId")) {
            info.append(" unitId ").append(article.get("unitId").getAsInt());
        }
    }
}
