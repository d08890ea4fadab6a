package com.cydatra.orgsync;

import com.google.gson.JsonObject;

/**
 * Contains the source and target data used for sync. In add, all kind of Details are contained
 * @param source = the source data
 * @param target = the target data
 * @param sourceDetails = detail info of the source data
 * @param targetDetails = detail info of the target data
 */
public record SyncData(JsonObject source, JsonObject target, JsonObject sourceDetails, JsonObject targetDetails)
{
    /**
     * Missing parts are filled with empty objects rather than null, so callers can call has or get
     * on them without null checks.
     */
    public SyncData(JsonObject source)
    {
        this(source, new JsonObject(), new JsonObject(), new JsonObject());
    }

    public SyncData(JsonObject source, JsonObject target)
    {
        this(source, target, new JsonObject(), new JsonObject());
    }
}
