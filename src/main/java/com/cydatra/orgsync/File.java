package com.cydatra.orgsync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

// This is a singleton class implementing file synchronization.
public class File extends SyncObject {
	/**
	 * Singleton: instance(alpha, beta) builds the instance once, and later organization arguments
	 * are ignored.
	 */
	protected final String prepareEndpoint;
	protected final String downloadEndpoint;
	protected final String deleteEndpoint;
	//only needed for the file synchronization
	private final FileCategory fileCategory;
	//instance of the singleton
	private static File instance;
	protected FileSyncMode fileSyncMode = FileSyncMode.OnlyAttached;

	private File(Organization alphaOrganization, Organization betaOrganization) {
		super(alphaOrganization, betaOrganization,
				"/api/v1/file/list.json", "/api/v1/file/read.json",
				"/api/v1/file/create.json", "/api/v1/file/update.json",
				"name", "");
		this.prepareEndpoint = "/api/v1/file/prepare.json";
		this.downloadEndpoint = "/api/v1/file/get";
		this.deleteEndpoint = "/api/v1/file/delete.json";
		//synchronizes the categories of the files
		this.fileCategory = new FileCategory(alphaOrganization, betaOrganization);
	}

	public static File instance() {
		// Returns null until instance(alpha, beta) has been called.
		return instance;
	}

	public static File instance(Organization alphaOrganization, Organization betaOrganization) {
		if (instance == null) {
			instance = new File(alphaOrganization, betaOrganization);
		}
		return instance;
	}

	// Downloads a file with the given ID from the specified organization.
	protected byte[] download(int fileId, Organization organization) {
		HashMap<String, String> filter = new HashMap<>();

		filter.put("id", Integer.toString(fileId));
		HttpResponse<byte[]> response = http.get(organization, downloadEndpoint, filter, HttpResponse.BodyHandlers.ofByteArray());

		if (response != null && response.statusCode() == 200) {
			return response.body();
		}
		System.out.println("error: failed to download file from " + organization.name());
		return null;
	}

	// This method prepares the target organization to be able to accept an upload of a file.
	protected JsonObject prepare(JsonObject metadata, Organization organization) {
		if (has(metadata, "mimeType") &&
				has(metadata, "name")) {
			JsonArray files = new JsonArray();
			JsonObject file = new JsonObject();

			file.addProperty("mimeType", metadata.get("mimeType").getAsString());
			file.addProperty("name", metadata.get("name").getAsString());
			if (has(metadata, "categoryId")) {
				// The prepare request expects categoryId and size as strings inside the JSON file
				// descriptor.
				file.addProperty("categoryId", Integer.toString(metadata.get("categoryId").getAsInt()));
			}
			if (has(metadata, "size")) {
				file.addProperty("size", Integer.toString(metadata.get("size").getAsInt()));
			}
			files.add(file);

			HashMap<String, String> data = new HashMap<>();
			data.put("files", files.toString());

			HttpResponse<String> response = http.post(organization, prepareEndpoint, data, HttpResponse.BodyHandlers.ofString());

			if (!checkResponse(response, null, "prepare file")) {
				return null;
			}
			JsonObject body = gson.fromJson(response.body(), JsonObject.class);

			if (has(body, "data")) {
				JsonArray writeUrls = body.getAsJsonArray("data");

				if (writeUrls != null && writeUrls.size() > 0) {
					// Only one file is prepared per request, so only the first write URL is used.
					JsonObject writeUrl = writeUrls.get(0).getAsJsonObject();

					if (has(writeUrl, "fileId") && has(writeUrl, "writeUrl")) {
						return writeUrl;
					}
				}
			}
			System.out.println("error: failed to prepare file, response contains no write urls");
			return null;
		}
		System.out.println("error: failed to prepare, critical metadata is missing!");
		return null;
	}

	// Deletes the file with the given ID from the specified organization,
	// permanently if requested.
	protected boolean delete(int fileId, boolean permanent, Organization organization) {
		HashMap<String, String> data = new HashMap<>();

		data.put("ids", Integer.toString(fileId));
		// force=false keeps the file recoverable; update() deletes non-permanently before
		// recreating.
		data.put("force", Boolean.toString(permanent));
		HttpResponse<String> response = http.post(organization, deleteEndpoint, data, HttpResponse.BodyHandlers.ofString());

		return checkResponse(response, null, "delete file");
	}

	// Returns whether the file is attached to any item.
	protected boolean isAttached(JsonObject file) {
		return has(file, "isAttached") && file.get("isAttached").getAsBoolean();
	}

	@Override
	public State synchronize() {
		//default request timeout for the file category sync
		http.setRequestDuration(Duration.ofSeconds(20));
		System.out.println("--------- synchronize: file categories---------");
		switch (fileCategory.synchronize()) {
			case Success -> System.out.println("success: file categories synchronized");
			case NoChange -> System.out.println("no change: there are no file categories to synchronize.");
			case Error -> System.out.println("error: failed to synchronize file categories!");
		}
		//longer timeout for uploads required
		http.setRequestDuration(Duration.ofMinutes(2));
		System.out.println("--------- synchronize: files ---------");
		return super.synchronize();
	}

	@Override
	protected JsonArray list(HashMap<String, String> filter, Organization organization) {
		//set a high limit so that all files are listed
		if (filter != null && !filter.containsKey("limit")) {
			// Listing has no paging here, so the limit must exceed the file count or files beyond
			// it are never synced.
			filter.put("limit", Integer.toString(limit));
		}
		return super.list(filter, organization);
	}

	// Download the file from one organization, use the prepared link to upload
	// it into the other organization, then create the meta-information of the file
	// to complete the synchronization process.
	@Override
	protected boolean create(SyncData syncData, Organization targetOrganization, Organization sourceOrganization) {
		//  before the files can be created in the target organization, the corresponding file
		//  categories need to be synchronized.
		if (has(syncData.source(), "categoryId")) {
			// Rewrites the source categoryId to the target organization's equivalent before it is
			// sent.
			fileCategory.fixDependency(syncData, sourceOrganization, targetOrganization);
		}
		JsonObject source = syncData.source();

		// by default, only files which are actually attached to any item are synchronized, and none in mode None
		if (fileSyncMode.equals(FileSyncMode.None) || fileSyncMode.equals(FileSyncMode.OnlyAttached) && !isAttached(source)) {
			// Skipped files report success so they are not logged as failures.
			return true;
		}
		// Create is three steps: prepare a write URL, upload the bytes with PUT, then post
		// metadata under the fileId from prepare.
		JsonObject writeUrl = prepare(source, targetOrganization);
		byte[] file = download(source.get("id").getAsInt(), sourceOrganization);

		if (file == null || writeUrl == null) {
			return false;
		}
		HttpResponse<String> response = http.put(writeUrl.get("writeUrl").getAsString(),
				has(writeUrl, "mimeType") ? writeUrl.get("mimeType").getAsString() : "",
				file, HttpResponse.BodyHandlers.ofString());

		if (response != null && response.statusCode() == 200) {
			SyncData fileData = new SyncData(source);
			// the organization generates an ID for each write-url returned in prepare
			HashMap<String, String> data = parametrize(fileData);
			// The metadata create must reuse the ID the target assigned in prepare, linking it to
			// the uploaded content.
			data.put("id", Integer.toString(writeUrl.get("fileId").getAsInt()));
			response = http.post(targetOrganization, createEndpoint, data, HttpResponse.BodyHandlers.ofString());
			return checkResponse(response, fileData, "create file");
		}
		System.out.println("error: failed to write file to authenticated url");
		return false;
	}

	@Override
	protected boolean update(SyncData syncData, Organization targetOrganization, Organization sourceOrganization) {
		JsonObject source = syncData.source();
		JsonObject target = syncData.target();

		// by default, only files which are actually attached to any item are synchronized, and none in mode None
		if (fileSyncMode.equals(FileSyncMode.None) || fileSyncMode.equals(FileSyncMode.OnlyAttached) && !isAttached(source)) {
			return true;
		}
		// if the sizes differ, compare the contents of both files
		if (source.get("size").getAsInt() != target.get("size").getAsInt()) {
			byte[] sourceBytes = download(source.get("id").getAsInt(), sourceOrganization);
			byte[] targetBytes = download(target.get("id").getAsInt(), targetOrganization);

			if (sourceBytes == null || targetBytes == null) {
				return false;
			}
			if (!Arrays.equals(sourceBytes, targetBytes)) {
				//the content cannot be updated, so the file is deleted and recreated
				return delete(target.get("id").getAsInt(), false, targetOrganization) && create(syncData, targetOrganization, sourceOrganization);
			}
		}
		if (has(source, "categoryId")) {
			fileCategory.fixDependency(syncData, sourceOrganization, targetOrganization);
		}
		// call the update of the super-class
		return super.update(syncData, targetOrganization, sourceOrganization);
	}

	@Override
	protected HashMap<String, String> parametrize(SyncData syncData) {
		HashMap<String, String> data = new HashMap<>();
		JsonObject source = syncData.source();

		if (has(source, "name")) {
			data.put("name", source.get("name").getAsString());
		}
		if (has(source, "categoryId")) {
			// Names the target category only after fixDependency has rewritten it in create() or update().
			data.put("categoryId", source.get("categoryId").getAsString());
		}
		if (has(source, "custom")) {
			data.put("custom", source.get("custom").getAsString());
		}
		if (has(source, "description")) {
			data.put("description", source.get("description").getAsString());
		}
		if (has(source, "notes")) {
			data.put("notes", source.get("notes").getAsString());
		}
		return data;
	}

	public FileSyncMode getFileSyncMode() {
		return fileSyncMode;
	}

	public void setFileSyncMode(FileSyncMode fileSyncMode) {
		this.fileSyncMode = fileSyncMode;
	}

	@Override
	protected boolean isValid(JsonObject file) {
		return has(file, "id") &&
				has(file, "isAttached") &&
				has(file, "name") &&
				has(file, "mimeType") &&
				has(file, "size");
	}

	@Override
	protected void vitalInfo(StringBuilder info, JsonObject file) {
		if (has(file, "id")) {
			info.append(" id: ").append(file.get("id"));
		}
		if (has(file, "name")) {
			info.append(" name: ").append(file.get("name"));
		}
		if (has(file, "mimeType")) {
			info.append(" mimeType: ").append(file.get("mimeType"));
		}
		if (has(file, "isAttached")) {
			info.append(" isAttached: ").append(file.get("isAttached"));
		}
		if (has(file, "description")) {
			info.append(" description: ").append(file.get("description"));
		}
	}

	// file synchronization mode
	enum FileSyncMode {
		/**
		 * OnlyAttached syncs files attached to some item; All syncs every file.
		 */
		OnlyAttached,
		All,
		None
	}
}
