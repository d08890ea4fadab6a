/*
 * Gives SyncObject the inventory unit endpoints and the field names "name" and "unitId", and
 * overrides its hooks for the request fields, the validity test and the log details of a unit.
 */
package com.cydatra.orgsync;

import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Synchronizes the units of articles, matched by their name. Articles reference them by "unitId".
 */
public class Unit extends SyncObject {

    public Unit(Organization alphaOrganization, Organization betaOrganization) {
        super(alphaOrganization, betaOrganization,
                "/api/v1/inventory/unit/list.json",
                "/api/v1/inventory/unit/read.json",
                "/api/v1/inventory/unit/create.json",
                "/api/v1/inventory/unit/update.json",
                "name", "unitId");
    }

    @Override
    protected HashMap<String, String> parametrize(SyncData syncData) {
        // The name is the only field copied into the request; without one the map stays empty.
        HashMap<String, String> data = new HashMap<>();
        if (has(syncData.source(), "name")) {
            data.put("name", syncData.source().get("name").getAsString());
        }
        return data;
    }

    @Override
    public boolean isValid(JsonObject unit) {
        // Gives false if has() misses any of id, name or lastUpdated.
        return has(unit, "id") && has(unit, "name") && has(unit, "lastUpdated");
    }

    @Override
    protected void vitalInfo(StringBuilder info, JsonObject unit) {
        // The id keeps its JSON form but the name is unquoted text, for example " id: 4 name:
        // pcs".
        if (has(unit, "id")) {
            info.append(" id: ").append(unit.get("id"));
        }
        if (has(unit, "name")) {
            info.append(" name: ").append(unit.get("name").getAsString());
        }
    }
}
