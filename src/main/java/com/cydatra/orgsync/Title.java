/*
 * Gives SyncObject the title endpoints under person/title and the field names "name" and
 * "titleId", and overrides its hooks for the request fields, the validity test and the log
 * details.
 */
package com.cydatra.orgsync;

import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Synchronizes the titles of people, matched by their name. People reference them by "titleId".
 */
public class Title extends SyncObject
{
    public Title(Organization organizationOne, Organization organizationTwo)
    {
        super(organizationOne, organizationTwo,
              "/api/v1/person/title/list.json", "/api/v1/person/title/read.json", "/api/v1/person/title/create.json",
              "/api/v1/person/title/update.json", "name", "titleId");
    }

    @Override
    protected HashMap<String, String> parametrize(SyncData syncData)
    {
        // Only the name goes into the request; a source without a name gives an empty map.
        HashMap<String, String> data = new HashMap<>();

        if (has(syncData.source(), "name"))
            data.put("name", syncData.source().get("name").getAsString());

        return data;
    }

    @Override
    public boolean isValid(JsonObject object)
    {
        // Gives false unless has() finds all three of id, name and lastUpdated.
        return has(object, "id") && has(object, "name") && has(object, "lastUpdated");
    }

    @Override
    protected void vitalInfo(StringBuilder info, JsonObject object)
    {
        if (has(object, "id"))
            info.append(" id: ").append(object.get("id"));

        // Unlike in Unit, the name is appended in its JSON form, so a string name shows in quotes,
        // as in " name: "Dr."".
        if (has(object, "name"))
            info.append(" name: ").append(object.get("name"));
    }
}
