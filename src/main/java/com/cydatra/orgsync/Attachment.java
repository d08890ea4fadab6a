/*
 * Base class for synchronized types whose records carry file attachments. After a record is
 * written to the target organization, updateAttachments takes the attachment list from the source
 * details and looks up a file with the same name in the target. It then links the found files to
 * the target record by id. The files are found through the File helper from File.instance, and
 * attach posts the collected ids to this type's attachments endpoint.
 */
package com.cydatra.orgsync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class Attachment extends SyncObject {

    /** Instance which is responsible for synchronization of files. */
    protected final File file;

    /** The base endpoint for synchronizing attachments to a given entity. */
    protected final String updateAttachmentsEndpoint;

    protected Attachment(Organization alphaOrganization, Organization betaOrganization,
                         String listEndpoint, String readEndpoint, String createEndpoint,
                         String updateEndpoint, String updateAttachmentsEndpoint, String equalProperty, String dependencyProperty) {
        super(alphaOrganization, betaOrganization, listEndpoint, readEndpoint, createEndpoint, updateEndpoint, equalProperty, dependencyProperty);
        file = File.instance(alphaOrganization, betaOrganization);
        this.updateAttachmentsEndpoint = updateAttachmentsEndpoint;
    }

    protected boolean attach(int recordId, List<Integer> fileIds, Organization organization) {
        HashMap<String, String> data = new HashMap<>();
        data.put("id", Integer.toString(recordId));
        StringBuilder filesStr = new StringBuilder();
        // Joins the ids with a trailing comma, so [4, 7] is sent as "4,7," and an empty list as an
        // empty string.
        fileIds.forEach(fileId -> filesStr.append(fileId).append(','));
        data.put("fileIds", filesStr.toString());
        HttpResponse<String> response = http.post(organization, this.updateAttachmentsEndpoint, data,
                HttpResponse.BodyHandlers.ofString());
        return checkResponse(response, null, "update attachment");
    }

    protected void updateAttachments(SyncData syncData, Organization targetOrganization) {
        JsonObject srcDetails = syncData.sourceDetails();
        JsonObject target = syncData.target();
        // Without source attachments or a target id there is nothing to link, and no request is
        // made.
        if (!has(srcDetails, "attachments") || !target.has("id")) {
            return;
        }
        JsonArray attachments = srcDetails.get("attachments").getAsJsonArray();
        if (attachments == null || attachments.size() < 1) {
            return;
        }
        List<Integer> files = new ArrayList<>();
        for (JsonElement element : attachments) {
            JsonObject attachment = (JsonObject) element;
            if (!has(attachment, "fileId") || !has(attachment, "name")) {
                continue;
            }
            // Matching is by name only, and the target's file list is fetched again for each
            // attachment.
            JsonObject equalFile = file.equivalent(attachment.get("name").getAsString(),
                    file.list(targetOrganization));
            if (has(equalFile, "id") && has(equalFile, "name")) {
                files.add(equalFile.get("id").getAsInt());
            } else {
                // A file without an equivalent is logged and skipped; the files that were found
                // are still attached.
                System.out.println("error: failed to update attachment, could not find equivalent file inside " +
                        "target organization: " + targetOrganization.name() + " file name: " + attachment.get("name").getAsString());
            }
        }
        // This still posts when no file matched, sending an empty fileIds. A failure is only
        // logged, never returned.
        if (!attach(target.get("id").getAsInt(), files, targetOrganization)) {
            System.out.println("error: failed to attach " + files + " to " + target + " in " + targetOrganization);
        }
    }
}
