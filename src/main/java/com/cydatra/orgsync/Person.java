/*
 * Synchronizes person records between two organizations over a JSON API, after first syncing the
 * person categories and titles those records reference. synchronize lists both sides, optionally
 * filtered, and updates each matched pair in the direction of the newer lastUpdated. Records with
 * no match are created on the other side. Superior links are deferred: updateDependencies strips
 * superiorId and records a person-to-superior pair, and updateSuperiorIds resolves those pairs
 * against a fresh listing of the target once all creates have run. parametrize turns a source
 * record and its details into the string fields sent on create and update.
 */
package com.cydatra.orgsync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.HashMap;

public class Person extends Attachment
{
    private final PersonCategory personCategory;
    private final Title title;

    public Person(Organization organizationOne, Organization organizationTwo)
    {
        super(organizationOne, organizationTwo,
              "/api/v1/person/list.json", "/api/v1/person/read.json", "/api/v1/person/create.json",
              "/api/v1/person/update.json", "/api/v1/person/update_attachments.json", "nr", "");

        // Both helpers share the same two organizations as this Person and are synced at the start
        // of every synchronize call.
        personCategory = new PersonCategory(organizationOne, organizationTwo);
        title = new Title(organizationOne, organizationTwo);
    }

    @Override
    public SyncObject.State synchronize()
    {
        // Applies to every request made during this synchronize run.
        http.setRequestDuration(Duration.ofSeconds(20));
        SyncObject.State state = SyncObject.State.Success;

        //--- synchronize categories

        System.out.println("--------- synchronize: person categories ---------");

        // The filter is forwarded to the category sync only when it has a category key.
        if ((filter != null) && filter.containsKey("category"))
            personCategory.setFilter(filter);

        switch (personCategory.synchronize())
        {
            case Success:
                System.out.println("success: person categories synchronized");
                break;
            case NoChange:
                System.out.println("no change: there are no person categories to synchronize.");
                break;
            case Error:
                System.out.println("error: failed to synchronize person categories!");
                // A category or title error is recorded but does not stop the run, so people are
                // still synced and the final state still reports Error.
                state = SyncObject.State.Error;
                break;
            default:
                break;
        }

        //--- synchronize titles

        System.out.println("--------- synchronize: titles ---------");

        switch (title.synchronize())
        {
            case Success:
                System.out.println("success: titles synchronized");
                break;
            case NoChange:
                System.out.println("no change: there are no titles to synchronize.");
                break;
            case Error:
                System.out.println("error: failed to synchronize titles!");
                state = SyncObject.State.Error;
                break;
            default:
                break;
        }

        //--- synchronize people

        System.out.println("--------- synchronize: people ---------");

        // Separate maps let prepareFilter fill a different filter for each organization. Without a
        // category key, both get the same copy, and a null filter leaves both empty.
        HashMap<String, String> filterOne = new HashMap<>();
        HashMap<String, String> filterTwo = new HashMap<>();
        if (filter != null)
        {
            if (filter.containsKey("category"))
            {
                // A failed category filter aborts before any person is listed.
                if (!personCategory.prepareFilter(filter, filterOne, filterTwo))
                {
                    System.out.println("error: failed to prepare category filter");
                    return SyncObject.State.Error;
                }
            }
            else
            {
                filterOne.putAll(filter);
                filterTwo.putAll(filter);
            }
        }

        // Person-to-superior pairs are stored per target side: toBeUpdatedTwo holds records
        // written into beta and toBeUpdatedOne those written into alpha.
        HashMap<JsonObject, JsonObject> toBeUpdatedOne = new HashMap<>();
        HashMap<JsonObject, JsonObject> toBeUpdatedTwo = new HashMap<>();

        JsonArray listOne = list(filterOne, alphaOrganization);
        JsonArray listTwo = list(filterTwo, betaOrganization);
        // A null list means the listing failed, so the run stops with Error after the category and
        // title work is already done.
        if ((listOne == null) || (listTwo == null))
            return SyncObject.State.Error;
        // Two empty lists report NoChange, unless a category or title error was recorded earlier.
        if ((listOne.size() == 0) && (listTwo.size() == 0))
            return (state == SyncObject.State.Error) ? state : SyncObject.State.NoChange;

        // First pass: each valid record from A is compared against every record from B.
        // Valid matches are updated in whichever direction is newer, and records from A without a match
        // are created in B.
        for (int i = 0; i < listOne.size(); i++)
        {
            JsonObject objOne = listOne.get(i).getAsJsonObject();
            if (!isValid(objOne))
                continue;
            boolean exists = false;

            for (int j = 0; j < listTwo.size(); j++)
            {
                JsonObject objTwo = listTwo.get(j).getAsJsonObject();
                // exists is set before objTwo is validated, so an invalid counterpart still stops
                // objOne from being created in B. There is no break, so every matching record in B
                // is processed.
                if (equals(objOne, objTwo))
                {
                    exists = true;
                    if (!isValid(objTwo))
                        continue;

                    long oneLastUpdated = lastUpdated(objOne);
                    long twoLastUpdated = lastUpdated(objTwo);

                    // Equal timestamps are treated as already in sync, and no details are read.
                    if (oneLastUpdated == twoLastUpdated)
                        continue;

                    // Skipped when neither side changed since its own last sync. For example, with
                    // both marks at 100 and times of 90 and 95, nothing happens.
                    if ((oneLastUpdated <= alphaOrganization.lastSynchronized()) &&
                        (twoLastUpdated <= betaOrganization.lastSynchronized()))
                        continue;

                    JsonObject oneDetails = read(objOne.get("id").getAsInt(), alphaOrganization);
                    JsonObject twoDetails = read(objTwo.get("id").getAsInt(), betaOrganization);

                    // With both marks at 100, A at 120 and B at 95, A is newer and past its mark,
                    // so A is copied to B. If the newer side is not past its own mark, neither
                    // branch runs.
                    if ((oneLastUpdated > twoLastUpdated) && oneLastUpdated > alphaOrganization.lastSynchronized())
                    {
                        // The field order is source, target, source details, target details, so
                        // here A is the source written into B.
                        SyncData syncData = new SyncData(objOne,objTwo,oneDetails,twoDetails);
                        if (!updatePerson(syncData, toBeUpdatedTwo, alphaOrganization, betaOrganization))
                            state = SyncObject.State.Error;
                    }
                    else if ((twoLastUpdated > oneLastUpdated) && twoLastUpdated > betaOrganization.lastSynchronized())
                    {
                        SyncData syncData = new SyncData(objTwo,objOne,twoDetails,oneDetails);
                        if (!updatePerson(syncData, toBeUpdatedOne, betaOrganization, alphaOrganization))
                            state = SyncObject.State.Error;
                    }
                }
            }
            if (!exists)
            {
                JsonObject oneDetails = read(objOne.get("id").getAsInt(), alphaOrganization);
                // Empty objects stand for the target and its details, because the record does not
                // exist in B yet.
                SyncData syncData = new SyncData(objOne,new JsonObject(),oneDetails,new JsonObject());
                if (!createPerson(syncData, toBeUpdatedTwo, alphaOrganization, betaOrganization))
                    state = SyncObject.State.Error;
            }
        }

        //--- insert new people in organization A

        for (int i = 0; i < listTwo.size(); i++)
        {
            // listOne and listTwo were fetched before the first pass, so records just created in B
            // are not in listTwo and are not copied back.
            JsonObject objTwo = listTwo.get(i).getAsJsonObject();
            if (!isValid(objTwo))
                continue;
            boolean exists = false;

            // This inner loop only sets exists; pairs already present on both sides were handled
            // in the first pass.
            for (int j = 0; j < listOne.size(); j++)
            {
                JsonObject objOne = listOne.get(j).getAsJsonObject();
                if (equals(objOne, objTwo))
                {
                    exists = true;
                }
            }
            if (!exists)
            {
                JsonObject twoDetails = read(objTwo.get("id").getAsInt(), betaOrganization);
                SyncData syncData = new SyncData(objTwo,new JsonObject(),twoDetails,new JsonObject());
                if (!createPerson(syncData, toBeUpdatedOne, betaOrganization, alphaOrganization))
                    state = SyncObject.State.Error;
            }
        }

        //--- some people have now other superiors, so we have to go update the superiorId for every person

        updateSuperiorIds(toBeUpdatedOne, alphaOrganization);
        // Superiors are linked only after both create passes, so a superior created in this run
        // can already be found in the target.
        updateSuperiorIds(toBeUpdatedTwo, betaOrganization);

        return state;
    }

    @Override
    protected HashMap<String,String> parametrize(SyncData syncData)
    {
        // Scalar fields come from the listing record, and addresses and contacts come from the
        // details record. Only fields that are present are sent, and numbers and booleans are
        // converted to strings.
        JsonObject person = syncData.source();
        JsonObject personDetails = syncData.sourceDetails();
        HashMap<String, String> data = new HashMap<>();

        if (has(person, "company"))
            data.put("company", person.get("company").getAsString());

        if (has(person, "firstName"))
            data.put("firstName", person.get("firstName").getAsString());

        if (has(person, "lastName"))
            data.put("lastName", person.get("lastName").getAsString());

        if (has(personDetails, "addresses"))
            data.put("addresses", gson.toJson(personDetails.get("addresses").getAsJsonArray()));

        if (has(person, "altName"))
            data.put("altName", person.get("altName").getAsString());

        if (has(person, "bic"))
            data.put("bic", person.get("bic").getAsString());

        if (has(person, "categoryId"))
            data.put("categoryId", Integer.toString(person.get("categoryId").getAsInt()));

        if (has(person, "color"))
            data.put("color", person.get("color").getAsString());

        if (has(personDetails, "contacts"))
            data.put("contacts", gson.toJson(personDetails.get("contacts").getAsJsonArray()));

        if (has(person, "custom"))
            data.put("custom", person.get("custom").getAsString());

        if (has(person, "dateBirth"))
            data.put("dateBirth", person.get("dateBirth").getAsString());

        if (has(person, "department"))
            data.put("department", person.get("department").getAsString());

        if (has(person, "discountPercentage"))
            data.put("discountPercentage", Float.toString(person.get("discountPercentage").getAsFloat()));

        if (has(person, "iban"))
            data.put("iban", person.get("iban").getAsString());

        if (has(person, "bankData"))
            data.put("bankData", person.get("bankData").getAsString());

        if (has(person, "industry"))
            data.put("industry", person.get("industry").getAsString());

        if (has(person, "isInactive"))
            data.put("isInactive", Boolean.toString(person.get("isInactive").getAsBoolean()));

        if (has(person, "language"))
            data.put("language", person.get("language").getAsString());

        if (has(person, "notes"))
            data.put("notes", person.get("notes").getAsString());

        if (has(person, "nr"))
            data.put("nr", person.get("nr").getAsString());

        if (has(person, "position"))
            data.put("position", person.get("position").getAsString());

        if (has(person, "sequenceNumberId"))
            data.put("sequenceNumberId", Integer.toString(person.get("sequenceNumberId").getAsInt()));

        if (has(person, "superiorId"))
            data.put("superiorId", Integer.toString(person.get("superiorId").getAsInt()));

        if (has(person, "titleId"))
            data.put("titleId", Integer.toString(person.get("titleId").getAsInt()));

        return data;
    }

    @Override
    public boolean isValid(JsonObject object)
    {
        // A record needs id, nr and lastUpdated, plus at least one of firstName, lastName or
        // company.
        return (has(object, "id") && has(object, "nr") && has(object, "lastUpdated") &&
                (has(object, "firstName") || has(object, "lastName") || has(object, "company")));
    }

    @Override
    protected JsonArray list(HashMap<String, String> filter, Organization organization)
    {
        // The caller's map is changed in place, and a limit the caller already set is kept. A null
        // filter is passed on unchanged.
        if ((filter != null) && !filter.containsKey("limit"))
            filter.put("limit", Integer.toString(limit));

        return super.list(filter, organization);
    }

    //---- synchronize helpers

    private boolean createPerson(
            SyncData syncData, HashMap<JsonObject, JsonObject> hierarchicalMap,
            Organization organizationA, Organization organizationB)
    {
        // Dependencies are handled before the create. When the create fails, attachments are
        // skipped and false is returned; the attachment result itself is not checked.
        updateDependencies(syncData, hierarchicalMap, organizationA, organizationB);

        if (!create(syncData, organizationB, organizationA))
        {
            System.out.println("error: failed to create person in organization: " + organizationB.name());
            return false;
        }

        updateAttachments(syncData, organizationB);
        return true;
    }

    private boolean updatePerson(
            SyncData syncData, HashMap<JsonObject, JsonObject> hierarchicalMap,
            Organization organizationA, Organization organizationB)
    {
        // Same order as createPerson, but update is called against the existing target record.
        updateDependencies(syncData, hierarchicalMap, organizationA, organizationB);

        if (!update(syncData, organizationB, organizationA))
        {
            System.out.println("error: failed to update person in organization: " + organizationB.name());
            return false;
        }

        updateAttachments(syncData, organizationB);
        return true;
    }

    private void updateDependencies(
            SyncData syncData, HashMap<JsonObject, JsonObject> hierarchicalMap,
            Organization organizationA, Organization organizationB)
    {
        if (has(syncData.source(), "categoryId"))
            personCategory.fixDependency(syncData, organizationA, organizationB);

        if (has(syncData.source(), "titleId"))
            title.fixDependency(syncData, organizationA, organizationB);

        if (has(syncData.source(), "superiorId"))
            addHierarchicalEntry(syncData, hierarchicalMap, organizationA);
    }

    private void addHierarchicalEntry(
            SyncData syncData,
            HashMap<JsonObject, JsonObject> collection,
            Organization organization)
    {
        JsonObject person = syncData.source();
        int superiorId = person.get("superiorId").getAsInt();
        // The removal changes the same object that is used as the map key and sent in the
        // following create or update.
        person.remove("superiorId"); // superior will be fixed later
        String personNr = person.get("nr").getAsString();

        // The superior is read by id from the source organization. If it is invalid, only an error
        // is logged and the person is still written without a superior.
        JsonObject superior = read(superiorId, organization);
        if (isValid(superior))
            collection.put(person, superior);
        else
            System.out.println("error: could not find superior of person with personal number: " + personNr + " superiorId: " + superiorId);
    }

    private void updateSuperiorIds(HashMap<JsonObject, JsonObject> hierarchical, Organization organization)
    {
        // The target is listed again for every entry, so records created during this run can be
        // found, at the cost of one list call per pair.
        hierarchical.forEach((person,superior) -> {
            JsonArray peopleArray = list(organization);
            JsonObject equivalentPerson = equivalent(person, peopleArray);
            JsonObject equivalentSuperior = equivalent(superior, peopleArray);

            // Pairs where either side cannot be found or is invalid are silently skipped.
            if ((equivalentPerson == null) || (equivalentSuperior == null) || !isValid(equivalentPerson) || !isValid(equivalentSuperior))
                return;

            equivalentPerson.addProperty("superiorId", equivalentSuperior.get("id").getAsInt());

            // The matched target record serves as both source and target, carrying only its new
            // superiorId, with null passed as the third argument.
            SyncData syncData = new SyncData(equivalentPerson,equivalentPerson,new JsonObject(),new JsonObject());
            update(syncData, organization, null);
        });
    }

    //---- info helpers

    @Override
    protected void vitalInfo(StringBuilder info, JsonObject object)
    {
        // Appends only the identifying fields that are present, for use in log lines.
        if (has(object, "id"))
            info.append(" id: ").append(object.get("id"));

        if (has(object, "nr"))
            info.append(" nr: ").append(object.get("nr"));

        if (has(object, "firstName"))
            info.append(" firstName: ").append(object.get("firstName"));

        if (has(object, "categoryId"))
            info.append(" categoryId: ").append(object.get("categoryId"));

        if (has(object, "titleId"))
            info.append(" titleId: ").append(object.get("titleId"));

        if (has(object, "superiorId"))
            info.append(" superiorId: ").append(object.get("superiorId"));
    }
}
