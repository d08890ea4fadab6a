package com.cydatra.orgsync;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * This abstract class contains all functionalities that are required to
 * synchronize objects of one type between two organizations.
 * Within this class, not all object types are known. Therefore,
 * the object specific parts are handed off to subclasses, which are specialized for
 * a particular object type.
 * This class utilizes several {@link HttpMethods} methods to communicate with the organizations.
 */
public abstract class SyncObject {

    /**
     * This enum just represents the result of the synchronization calling the synchronize()-method.
     */
    public enum State {
        Success, NoChange, Error;
    }

    /** This format represents the date format used by the softwares. */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /** The shared instance of http method calls. */
    protected final HttpMethods http = HttpMethods.instance();
    /** An instance of {@link Gson} to work with JSON objects and arrays in Java. */
    protected final Gson gson = new Gson();

    /** The first organization to synchronize in the same object. */
    protected final Organization alphaOrganization;
    /** The second organization to synchronize in the same object. */
    protected final Organization betaOrganization;
    // all endpoints to communicate with a particular object
    protected final String listEndpoint, readEndpoint, createEndpoint, updateEndpoint;
    /**
     *  The property which is the equivalent property
     *  (e.g. name of row), whose value can occur only once in the organization.
     *  This property is used to define equal objects in both systems in the equals() method.
     */
    protected final String equalProperty;
    /** The property of an object that references another object within the same organization. */
    protected final String dependencyProperty;

    /** Upper bound for the number of objects in selections. */
    protected final int limit = 99999;

    /** An optional filter for get-calls. */
    protected HashMap<String, String> filter = null;

    /**
     * Synchronizes two organization object wise and returns a state that indicates whether
     * the synchronization succeeded, produced an error or did nothing.
     * @return a Success-Code of the synchronization.
     */
    public State synchronize() {
        final JsonArray alphaObjects = list(alphaOrganization);
        final JsonArray betaObjects = list(betaOrganization);
        // A failed list on either side aborts before any write, so a partial read never causes
        // objects to be created twice.
        if (alphaObjects == null || betaObjects == null)
            return State.Error;
        else if (alphaObjects.size() == 0 && betaObjects.size() == 0)
            return State.NoChange;
        for (int i = 0; i < alphaObjects.size(); i++) {
            final JsonObject alphaObject = alphaObjects.get(i).getAsJsonObject();
            if (!isValid(alphaObject)) continue;
            boolean existsInBeta = false;
            // The inner loop does not stop at the first match, so if several beta objects share
            // the equal value, each one is compared and may be updated.
            for (int j = 0; j < betaObjects.size(); j++) {
                final JsonObject betaObject = betaObjects.get(j).getAsJsonObject();
                if (equals(alphaObject, betaObject)) {
                    existsInBeta = true;
                    if (!isValid(betaObject)) continue;
                    final long alphaTime = lastUpdated(alphaObject);
                    final long betaTime = lastUpdated(betaObject);
                    if (alphaTime != betaTime) {
                        // Pushes alpha to beta only when alpha is the newer side and it changed
                        // after alpha's last synchronization; if neither condition holds, the pair
                        // is left as it is. Equal timestamps never trigger an update.
                        if (alphaTime > betaTime && alphaTime > alphaOrganization.lastSynchronized()) {
                            final SyncData syncData = new SyncData(alphaObject, betaObject);
                            if (!update(syncData, betaOrganization, alphaOrganization)) {
                                System.out.println("error: failed to update in organization: " + betaOrganization.name());
                                // The first failed write stops the whole run; objects already
                                // written stay written and later objects are not touched.
                                return State.Error;
                            }
                        } else if (betaTime > alphaTime && betaTime > betaOrganization.lastSynchronized()) {
                            final SyncData syncData = new SyncData(betaObject, alphaObject);
                            if (!update(syncData, alphaOrganization, betaOrganization)) {
                                System.out.println("error: failed to update in organization: " + alphaOrganization.name());
                                return State.Error;
                            }
                        }
                    }
                }
            }
            // Nothing in beta matched, so the alpha object is created there. An object without the
            // equalProperty never matches and is therefore created on every run.
            if (!existsInBeta) {
                final SyncData syncData = new SyncData(alphaObject);
                if (!create(syncData, betaOrganization, alphaOrganization)) {
                    System.out.println("error: failed to create in organization: " + betaOrganization.name());
                    return State.Error;
                }
            }
        }
        // Second pass creates beta-only objects in alpha; like the first pass it skips objects
        // that fail isValid.
        for (int j = 0; j < betaObjects.size(); j++) {
            final JsonObject betaObject = betaObjects.get(j).getAsJsonObject();
            if (!isValid(betaObject)) continue;
            boolean existsInAlpha = false;
            for (int i = 0; i < alphaObjects.size(); i++) {
                final JsonObject alphaObject = alphaObjects.get(i).getAsJsonObject();
                if (equals(alphaObject, betaObject)) {
                    existsInAlpha = true;
                }
            }
            if (!existsInAlpha) {
                SyncData syncData = new SyncData(betaObject);
                if (!create(syncData, alphaOrganization, betaOrganization)) {
                    System.out.println("error: failed to create in organization: " + alphaOrganization.name());
                    return State.Error;
                }
            }
        }
        return State.Success;
    }

    /**
     * This method has to be called in the subclass constructor to set the values.
     * @param alphaOrganization first organization
     * @param betaOrganization second organization
     * @param listEndpoint endpoint to list all object of this type
     * @param readEndpoint endpoint to read such objects of this type
     * @param createEndpoint endpoint to create such object of this type
     * @param updateEndpoint endpoint to update such objects
     * @param equalProperty property that is equal in both organizations (to check object equality)
     * @param dependencyProperty property that represents the dependency to another object
     * (other object in the same organization)
     */
    protected SyncObject(Organization alphaOrganization,
                         Organization betaOrganization,
                         String listEndpoint,
                         String readEndpoint,
                         String createEndpoint,
                         String updateEndpoint,
                         String equalProperty,
                         String dependencyProperty) {
        this.alphaOrganization = alphaOrganization;
        this.betaOrganization = betaOrganization;
        this.listEndpoint = listEndpoint;
        this.readEndpoint = readEndpoint;
        this.createEndpoint = createEndpoint;
        this.updateEndpoint = updateEndpoint;
        this.equalProperty = equalProperty;
        this.dependencyProperty = dependencyProperty;
    }

    /**
     * Sets the filter for get-calls.
     * @param filter the filter to set
     */
    public void setFilter(HashMap<String, String> filter) {
        this.filter = filter;
    }

    /**
     * Lists all objects within the organization in a {@link JsonArray}.
     * @param organization the organization which contains the objects to list
     * @return a {@link JsonArray} of {@link JsonObject} listed in the {@code organization}
     */
    protected JsonArray list(Organization organization) {
        // Sends only the limit, so the filter field set by setFilter is not used by this overload.
        final HashMap<String, String> parameter = new HashMap<>();
        parameter.put("limit", Integer.toString(limit));
        return list(parameter, organization);
    }

    /**
     * Lists all objects within this organization with the defined parameters
     * in a {@link JsonArray}.
     * @param organization the organization which contains the objects to list
     * @param filter the parameter that has to be appended to each request
     * @return a {@link JsonArray} of {@link JsonObject} listed in the {@code organization}
     */
    protected JsonArray list(HashMap<String, String> filter, Organization organization) {
        final HttpResponse<String> response =
                http.get(organization, listEndpoint, filter, HttpResponse.BodyHandlers.ofString());
        if (response != null && response.statusCode() == 200) {
            // An empty or non-JSON body gives null or throws here; has() treats null as "no data",
            // so the method returns null.
            final JsonObject body = gson.fromJson(response.body(), JsonObject.class);
            if (has(body, "data"))
                return body.get("data").getAsJsonArray();
        }
        return null;
    }

    /**
     * Reads an object from the organization with a specific {@code id}.
     * @param id the id of the object to read
     * @param organization the organization which contains the queried object
     * @return a {@link JsonObject} which maps the queried object
     */
    protected JsonObject read(int id, Organization organization) {
        final HashMap<String, String> parameter = new HashMap<>();
        parameter.put("id", Integer.toString(id));
        final HttpResponse<String> response =
                http.get(organization, readEndpoint, parameter, HttpResponse.BodyHandlers.ofString());
        if (response != null && response.statusCode() == 200) {
            final JsonObject body = gson.fromJson(response.body(), JsonObject.class);
            return has(body, "data") ? body.get("data").getAsJsonObject() : null;
        }
        return null;
    }

    /**
     * This method creates the source object of {@code SyncData syncData} in the target organization
     * and sets the {@code insertId} of the created object to the target object of {@code SyncData syncData}.
     * @param syncData the data that will be added to the {@code targetOrganization}
     * @param targetOrganization the organization where the source object will be added
     * @return true if creating was successful, otherwise false
     */
    protected boolean create(SyncData syncData, Organization targetOrganization, Organization sourceOrganization) {
        final HashMap<String, String> data = parametrize(syncData);
        final HttpResponse<String> response = http.post(targetOrganization, createEndpoint, data, HttpResponse.BodyHandlers.ofString());
        if (checkResponse(response, syncData,"create")) {
            // Stores the new id on the target so later steps can address the created object; if
            // the response has no insertId the stored id is -1.
            syncData.target().addProperty("id", insertId(response));
            return true;
        }
        return false;
    }

    /**
     * This method updates the target object of {@code SyncData syncData} in the target organization
     * with the values of the source object of {@code SyncData syncData}.
     * @param syncData the data that will be updated to the {@code targetOrganization}
     * @param targetOrganization the organization where the target object will be overridden with the source object
     * @return true if updating was successful, otherwise false
     */
    protected boolean update(SyncData syncData, Organization targetOrganization, Organization sourceOrganization) {
        // An object without an id cannot be addressed for update, so the call fails without any
        // request.
        if (has(syncData.target(), "id")) {
            final HashMap<String, String> data = parametrize(syncData);
            // The update endpoint addresses the object by the target's id, not the source's,
            // because ids differ between organizations.
            data.put("id", Integer.toString(syncData.target().get("id").getAsInt()));
            final HttpResponse<String> response = http.post(targetOrganization, updateEndpoint, data, HttpResponse.BodyHandlers.ofString());
            return checkResponse(response, syncData,"update");
        }
        System.out.println("error: the target has no id or is null");
        return false;
    }

    /**
     * Parametrize the sourceData to data that can be sent via HTTP.
     * @param syncData the data that will be parametrized
     * @return the http post parameter which contains the parametrized data
     */
    protected abstract HashMap<String, String> parametrize(SyncData syncData);

    /**
     * Checks an http with status code 200 from cash ctrl and returns true if the "success" field
     * within the response has been set to true. On some occasions, will be printed errors
     * or messages. If syncData is not null, then get info about the synchronization will be printed.
     * @param response the response to check
     * @param syncData the source and target of synchronization which can be printed in case of an error
     * @param action the action that will be performed on the source an target ("update" or "create")
     * @return true if the "success" field of the response has been set to true.
     */
    protected boolean checkResponse(HttpResponse<String> response, SyncData syncData, String action) {
        if (response != null && response.statusCode() == 200) {
            final JsonObject jsonResponse = gson.fromJson(response.body(), JsonObject.class);
            // A 200 status alone is not success; the body's "success" flag decides. A missing
            // flag, or any status other than 200, counts as failure and prints nothing.
            if (has(jsonResponse, "success")) {
                if (jsonResponse.get("success").getAsBoolean())
                    return true;
                else {
                    // Errors are printed only when the body explicitly reports success as false.
                    if (syncData != null)
                        System.out.println("error subject: " + getInfo(syncData, action));
                    if (has(jsonResponse, "errors")) {
                        final JsonArray errors = jsonResponse.get("errors").getAsJsonArray();
                        for (int i = 0; i < errors.size(); i++) {
                            final JsonObject error = errors.get(i).getAsJsonObject();
                            System.out.println("field: " + (has(error, "field") ? error.get("field").getAsString() : "null"));
                            System.out.println("message: " + (has(error, "message") ? error.get("message").getAsString() : "null"));
                        }
                    }
                    if (has(jsonResponse, "message"))
                        System.out.println("message: " + jsonResponse.get("message").getAsString());
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the property exists and is not null.
     * @param object the map of properties
     * @param property the property to get from the object
     * @return true if the {@code object} is not null and the property exists in that object and is not null
     */
    protected boolean has(JsonObject object, String property) {
        return object != null && object.has(property) && !object.get(property).isJsonNull();
    }

    /**
     * Extracts the insertId from an http response.
     * @param response the response to extract the insertId from
     * @return the insertId if valid, otherwise -1
     */
    protected int insertId(HttpResponse<String> response) {
        if (response != null && response.statusCode() == 200) {
            final JsonObject jsonResponse = gson.fromJson(response.body(), JsonObject.class);
            // -1 marks a missing insertId; callers store it unchecked.
            return has(jsonResponse, "insertId") ? jsonResponse.get("insertId").getAsInt() : -1;
        }
        return -1;
    }

    /**
     * Returns true if no values are missing to create or update the object.
     * @param object the object that will be checked
     * @return true if the object is valid
     */
    protected abstract boolean isValid(JsonObject object);

    /**
     * Gets the last time the object was updated (unix time in long).
     * @param object the object which's last time updated will be  returned
     * @return the last time the object has been updated
     */
    protected long lastUpdated(JsonObject object) {
        // Returns 0 on a parse failure, which sorts as the oldest time, so such an object never
        // wins a time comparison against a valid one. A missing "lastUpdated" property is not
        // caught here and fails with an exception instead.
        try {
            final String timeStr = object.get("lastUpdated").getAsString();
            // Parsed in the JVM's default time zone; both organizations are read with the same
            // format, so comparisons stay consistent. The SimpleDateFormat instance is not
            // thread-safe, so one SyncObject must not be used from several threads.
            return dateFormat.parse(timeStr).getTime();
        } catch (ParseException exception) {
            System.out.println("error: failed to parse date: " + exception);
            return 0L;
        }
    }

    /**
     * Gets the most recent edited time in the organization
     * @param organization the organization to check
     * @return the most recent edited time in the organization
     */
    public long getLastEdited(Organization organization) {
        // Asks the server for just the most recently updated record: sorted by lastUpdated,
        // descending, limit 1.
        final HashMap<String, String> filter = new HashMap<>();
        filter.put("sort", "lastUpdated");
        filter.put("dir", "DESC"); // order desc
        filter.put("limit", "1"); // only one object
        final JsonArray records = list(filter, organization);
        if (records != null && records.size() > 0) {
            final JsonObject obj = records.get(0).getAsJsonObject();
            // This check never fails for an element that getAsJsonObject has already returned, so
            // only the size check matters.
            if (obj != null && !obj.isJsonNull())
                return lastUpdated(obj);
        }
        // An empty organization reports the current time as its last edit, so it looks freshly
        // changed. A failed request falls through and returns 0.
        if (records != null && records.size() < 1)
            return new Date().getTime(); // current time
        System.out.println("error: failed to get last edited " + this +" in " + organization.name());
        return 0L;
    }

    /**
     * Returns the object which is semantically equivalent to the search object
     * or null if none of the objects in the pool is equivalent to the search object.
     * @param searchObject the object to search the corresponding object to
     * @param pool the pool to be searched
     * @return the object which is semantically equivalent to the search object
     */
    protected JsonObject equivalent(JsonObject searchObject, JsonArray pool) {
        // Returns the first match only; later duplicates in the pool are ignored.
        for (int i = 0; i < pool.size(); i++) {
            final JsonObject obj = pool.get(i).getAsJsonObject();
            if (equals(searchObject, obj))
                return obj;
        }
        return null;
    }

    /**
     * Returns the object which is semantically equivalent to the search object (via equality property)
     * or null if none of the objects in the pool is equivalent to the search object.
     * @param searchValue the value of the {@code equalProperty} object to search the corresponding object to
     * @param pool the pool to be searched
     * @return the object which is semantically equivalent to the search object
     */
    protected JsonObject equivalent(String searchValue, JsonArray pool) {
        for (int i = 0; i < pool.size(); i++) {
            final JsonObject obj = pool.get(i).getAsJsonObject();
            // Compared as strings, so a numeric equalProperty matches its text form, unlike
            // equals().
            if (has(obj, equalProperty) && obj.get(equalProperty).getAsString().equals(searchValue))
                return obj;
        }
        return null;
    }

    /**
     * Fixes the dependency of the object that this SyncData represents.
     * The object that this object represents must be only missing dependencies to other
     * objects in the organization(s).
     * If no equivalent object is found, the dependency will be removed.
     * @param syncData the object whose dependency has to be fixed
     * @param sourceOrg the organization which the dependency of the target belongs to
     * @param targetOrg the organization where the updated/created
     *                  source object of {@code syncData} is located
     */
    protected void fixDependency(SyncData syncData, Organization sourceOrg, Organization targetOrg) {
        final JsonObject source = syncData.source();
        // The dependency id is only meaningful in the source organization, so the referenced
        // object is read there and matched to an equivalent in the target by its equalProperty.
        final JsonObject sourceObject = read(source.get(dependencyProperty).getAsInt(), sourceOrg);
        // Lists the whole target organization on every call, which costs one request per fixed
        // dependency.
        final JsonArray targetObjects = list(targetOrg);
        if (has(sourceObject, equalProperty) && targetObjects != null) {
            final JsonObject equivalentObject = equivalent(sourceObject, targetObjects);
            if (equivalentObject != null) {
                // Rewrites the reference to the id of the equivalent object in the target
                // organization. Note that it modifies the source object inside syncData.
                source.addProperty(dependencyProperty, equivalentObject.get("id").getAsInt());
                return;
            }
        }
        if (targetObjects == null || targetObjects.size() == 0)
            System.out.println("error: no objects in organization: " + targetOrg.url());
        System.out.println("error: failed to fix dependency of object");
        // With no equivalent found, the reference is dropped rather than kept, so a source-side id
        // is never sent to the target.
        source.remove(dependencyProperty);
    }

    /**
     * Present the internal data and messages of {@code syncData} as a string.
     * Only in error cases, the internal data of the objects to synchronize can be printed.
     * @param syncData the synchronization data to present as a string
     * @return the syncData represented as a string
     */
    protected String getInfo(SyncData syncData, String action) {
        final StringBuilder info = new StringBuilder();
        info.append("ACTION: ").append(action).append("\n");
        if (syncData.source() != null) {
            info.append("SOURCE: ");
            vitalInfo(info, syncData.source());
            info.append("\n");
        } else
            info.append("SOURCE is null\n");
        if (syncData.target() != null) {
            info.append("TARGET: ");
            vitalInfo(info, syncData.target());
        } else
            info.append("TARGET is null");
        return info.toString();
    }

    /**
     * Appends additional vital information that are specific to an object that is
     * related to the abstract SyncData object.
     * @param builder the builder in which the information will appended
     * @param object the object whose' vital information have to be appended to the builder
     */
    protected abstract void vitalInfo(StringBuilder builder, JsonObject object);

    /**
     * Checks whether the objects are equal.
     * @param alphaObject the object of alpha organization
     * @param betaObject the object of beta organization
     * @return true if the two objects are equal.
     */
    protected boolean equals(JsonObject alphaObject, JsonObject betaObject) {
        // Objects are equal only when both have a non-null equalProperty with equal JSON values;
        // the number 1 and the string "1" count as different.
        return has(alphaObject, equalProperty) && has(betaObject, equalProperty)
                && alphaObject.get(equalProperty).equals(betaObject.get(equalProperty));
    }
}
