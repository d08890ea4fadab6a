/*
 * Gives SyncObject the currency endpoints and the field names "code" and "currencyId", and
 * overrides its three hooks for a currency: the request fields, the validity test and the log
 * details.
 */
package com.cydatra.orgsync;

import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Synchronizes the currencies of articles, matched by their code. Articles reference them by
 * "currencyId".
 */
public class Currency extends SyncObject {

    public Currency(Organization alphaOrganization, Organization betaOrganization) {
        super(alphaOrganization, betaOrganization,
                "/api/v1/currency/list.json",
                "/api/v1/currency/read.json",
                "/api/v1/currency/create.json",
                "/api/v1/currency/update.json",
                "code", "currencyId");
    }

    @Override
    protected HashMap<String, String> parametrize(SyncData syncData) {
        // Only the code goes into the request; a source record without a code gives an empty map,
        // not an exception.
        HashMap<String, String> data = new HashMap<>();
        if (has(syncData.source(), "code")) {
            data.put("code", syncData.source().get("code").getAsString());
        }
        return data;
    }

    @Override
    public boolean isValid(JsonObject currency) {
        // Gives false unless has() finds all three of id, code and lastUpdated.
        return has(currency, "id") && has(currency, "code") && has(currency, "lastUpdated");
    }

    @Override
    protected void vitalInfo(StringBuilder info, JsonObject currency) {
        // The id is appended in its JSON form, but the code as plain text, so a currency gives,
        // for example, " id: 7 code: CHF".
        if (has(currency, "id")) {
            info.append(" id: ").append(currency.get("id"));
        }
        if (has(currency, "code")) {
            info.append(" code: ").append(currency.get("code").getAsString());
        }
    }
}
