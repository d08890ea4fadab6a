/*
 * Mirrors a category hierarchy between two organizations, one level at a time. synchronize() can
 * turn a "category" filter name into that category's id in each organization. It then fetches both
 * subtrees from treeEndpoint and passes them to the recursive overload. Each level creates
 * categories missing on either side and copies recent edits across. It then refetches the level
 * and recurses into each pair that equivalent() matches. The parent ids travel with each call
 * because every create and update must name the parent on the target side.
 */
package com.cydatra.orgsync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.util.HashMap;

// This class implements the synchronization functionality for categories.
public abstract class Category extends SyncObject {

	/**
	 * Queried by tree() with an optional "id" parameter; the response's "data" array holds the
	 * categories, each possibly carrying "leaf" and a nested "data" array of children.
	 */
	protected final String treeEndpoint;

	protected Category(
			Organization alphaOrganization,
			Organization betaOrganization,
			String listEndpoint,
			String readEndpoint,
			String createEndpoint,
			String updateEndpoint,
			String treeEndpoint) {
		super(alphaOrganization, betaOrganization, listEndpoint, readEndpoint, createEndpoint, updateEndpoint, "name", "categoryId");
		this.treeEndpoint = treeEndpoint;
	}

	@Override
	public State synchronize() {
		// -1 means no parent: tree() then omits the "id" parameter and requests the tree from the
		// root.
		int alphaParentId = -1;
		int betaParentId = -1;

		if (filter != null && filter.containsKey("category")) {
			JsonObject alphaCategory = equivalent(filter.get("category"), list(alphaOrganization));
			JsonObject betaCategory = equivalent(filter.get("category"), list(betaOrganization));

			// The filter name must resolve in both organizations; one missing side aborts before
			// any tree is fetched.
			if (!isValid(alphaCategory) || !isValid(betaCategory)) {
				System.out.println("error: the category " + filter.get("category") + " does not exist in both organizations");
				return State.Error;
			}
			alphaParentId = alphaCategory.get("id").getAsInt();
			betaParentId = betaCategory.get("id").getAsInt();
		}
		JsonArray alphaTree = tree(alphaParentId, alphaOrganization);
		JsonArray betaTree = tree(betaParentId, betaOrganization);

		// Null means a request failed or the body had no "data" array.
		if (alphaTree == null || betaTree == null) {
			return State.Error;
		}
		// If only one side is empty the method proceeds, and every category on the other side is
		// created there.
		if (alphaTree.size() == 0 && betaTree.size() == 0) {
			return State.NoChange;
		}
		return synchronize(alphaTree, betaTree, alphaParentId, betaParentId);
	}

	// Synchronizes the categories of one level in both organizations and then calls itself
	// for the next deeper level to dive into the sub-categories.
	protected State synchronize(JsonArray alphaCategories, JsonArray betaCategories, int alphaParentId, int betaParentId) {
		// Any category that exists in alpha but does not exist in beta must be created in beta
		for (int alphaIdx = 0; alphaIdx < alphaCategories.size(); alphaIdx++) {
			JsonObject alphaCategory = alphaCategories.get(alphaIdx).getAsJsonObject();

			if (!isValid(alphaCategory)) {
				continue;
			}
			boolean existsInBeta = false;

			for (int betaIdx = 0; betaIdx < betaCategories.size(); betaIdx++) {
				JsonObject betaCategory = betaCategories.get(betaIdx).getAsJsonObject();

				if (equals(alphaCategory, betaCategory)) {
					existsInBeta = true;

					// The match still counts as existing, so an invalid beta entry blocks a create
					// but is never compared or updated.
					if (!isValid(betaCategory)) {
						continue;
					}

					long alphaTime = lastUpdated(alphaCategory);
					long betaTime = lastUpdated(betaCategory);

					// if the category has not been modified do nothing
					if (alphaTime != betaTime) {
						// check if the category has been modified since the last synchronization
						if (alphaTime > betaTime && alphaTime > alphaOrganization.lastSynchronized()) {
							updateCategory(betaParentId, alphaCategory, betaCategory, betaOrganization);
						}
						// and vice versa
						else if (betaTime > alphaTime && betaTime > betaOrganization.lastSynchronized()) {
							updateCategory(alphaParentId, betaCategory, alphaCategory, alphaOrganization);
						}
					}
				}
			}
			// this is the creation of missing categories
			if (!existsInBeta) {
				// createCategory rewrites alphaCategory's parentId in place before sending it.
				createCategory(betaParentId, alphaCategory, betaOrganization);
			}
		}
		// Any category that exists only in beta must be created in alpha
		for (int betaIdx = 0; betaIdx < betaCategories.size(); betaIdx++) {
			JsonObject categoryBeta = betaCategories.get(betaIdx).getAsJsonObject();

			if (!isValid(categoryBeta)) {
				continue;
			}
			boolean existsInAlpha = false;

			for (int alphaIdx = 0; alphaIdx < alphaCategories.size(); alphaIdx++) {
				JsonObject categoryAlpha = alphaCategories.get(alphaIdx).getAsJsonObject();

				// No timestamp check here, because pairs existing on both sides were already
				// handled in the first loop.
				if (equals(categoryAlpha, categoryBeta)) {
					existsInAlpha = true;
				}
			}
			if (!existsInAlpha) {
				createCategory(alphaParentId, categoryBeta, alphaOrganization);
			}
		}
		// The level is fetched again so that newly created categories carry their target-side ids
		// and nested data for the recursion below.
		JsonArray newAlphaCategories = tree(alphaParentId, alphaOrganization);
		JsonArray newBetaCategories = tree(betaParentId, betaOrganization);

		// After both creation passes the counts should match; a create that failed leaves them
		// unequal, and this level and all its subtrees are abandoned.
		if (newAlphaCategories == null || newBetaCategories == null
				|| newAlphaCategories.size() != newBetaCategories.size()) {
			System.out.println("error: failed to sync categories unknown cause");
			return State.Error;
		}
		State state = State.Success;
		// Recursively synchronize all sub-categories
		for (int alphaIdx = 0; alphaIdx < newAlphaCategories.size(); alphaIdx++) {
			JsonObject alphaCategory = newAlphaCategories.get(alphaIdx).getAsJsonObject();

			// Entries without "leaf" are never descended into.
			if (!isValid(alphaCategory) || !has(alphaCategory, "leaf")) {
				continue;
			}
			JsonObject betaCategory = equivalent(alphaCategory, newBetaCategories);

			if (!isValid(betaCategory) || !has(betaCategory, "leaf")) {
				continue;
			}
			// Recursion happens when either side is a non-leaf, so children that exist on only one
			// side still get created on the other.
			if (isLeaf(alphaCategory) && isLeaf(betaCategory)) {
				continue;
			}
			// A missing "data" array becomes empty, which makes the recursion create all children
			// of the other side.
			JsonArray alphaTree = has(alphaCategory, "data") ? alphaCategory.get("data").getAsJsonArray() : new JsonArray();
			JsonArray betaTree = has(betaCategory, "data") ? betaCategory.get("data").getAsJsonArray() : new JsonArray();

			// An error in one subtree does not stop its siblings; it is only reflected in the
			// returned state.
			if (synchronize(alphaTree, betaTree, alphaCategory.get("id").getAsInt(), betaCategory.get("id").getAsInt()) == State.Error) {
				state = State.Error;
			}
		}
		return state;
	}

	// These methods are necessary because category creates and updates require the parent
	// category ID of the target organization to be set, since the sub-categories do not have
	// the same parent category in both organizations.
	private void createCategory(int targetParentId, JsonObject sourceCategory, Organization targetOrganization) {
		// Only an existing parentId is replaced; a source without one is sent without a parent.
		if (has(sourceCategory, "parentId")) {
			sourceCategory.addProperty("parentId", targetParentId);
		}
		SyncData syncData = new SyncData(sourceCategory);

		// A failure is only logged here; synchronize() notices it later through the count check
		// after the refetch.
		if (!create(syncData, targetOrganization, null)) {
			System.out.println("error: failed to create category in organization: " + targetOrganization.name());
		}
	}

	private void updateCategory(int targetParentId, JsonObject sourceCategory,
								JsonObject targetCategory, Organization targetOrganization) {
		if (has(sourceCategory, "parentId")) {
			sourceCategory.addProperty("parentId", targetParentId);
		}
		SyncData syncData = new SyncData(sourceCategory, targetCategory);

		if (!update(syncData, targetOrganization, null)) {
			System.out.println("error: failed to update category in organization: " + targetOrganization.name());
		}
	}

	/**
	 * Returns true only when the "category" name resolves in both organizations; then each filter
	 * gets the original entries with the name swapped for that organization's own categoryId.
	 * Otherwise the filters stay untouched.
	 */
	protected boolean prepareFilter(HashMap<String, String> originalFilter, HashMap<String, String> alphaFilter, HashMap<String, String> betaFilter) {
		if (originalFilter != null && originalFilter.containsKey("category")) {
			JsonObject alphaCategory = equivalent(originalFilter.get("category"), list(alphaOrganization));
			JsonObject betaCategory = equivalent(originalFilter.get("category"), list(betaOrganization));

			if (!isValid(alphaCategory) || !isValid(betaCategory)) {
				return false;
			}
			alphaFilter.putAll(originalFilter);
			betaFilter.putAll(originalFilter);
			alphaFilter.put("categoryId", Integer.toString(alphaCategory.get("id").getAsInt()));
			betaFilter.put("categoryId", Integer.toString(betaCategory.get("id").getAsInt()));
			alphaFilter.remove("category");
			betaFilter.remove("category");
			return true;
		}
		return false;
	}

	// All three kinds of categories send the same fields: the name and the target's parent.
	@Override
	protected HashMap<String, String> parametrize(SyncData syncData) {
		// parentId is read after createCategory or updateCategory has replaced it with the
		// target-side parent.
		HashMap<String, String> data = new HashMap<>();
		JsonObject category = syncData.source();

		if (has(category, "name")) {
			data.put("name", category.get("name").getAsString());
		}
		if (has(category, "parentId")) {
			data.put("parentId", Integer.toString(category.get("parentId").getAsInt()));
		}
		return data;
	}

	@Override
	public boolean isValid(JsonObject category) {
		// "leaf" is not required here, so callers check it separately before calling isLeaf().
		return has(category, "id") &&
				has(category, "name") &&
				has(category, "lastUpdated");
	}

	// This method returns the tree of all sub-categories of a specified category.
	public JsonArray tree(int id, Organization organization) {
		HashMap<String, String> params = new HashMap<>();

		// Without an id the endpoint is called with no parameters.
		if (id != -1) {
			params.put("id", Integer.toString(id));
		}
		HttpResponse<String> response = http.get(organization, treeEndpoint, params, HttpResponse.BodyHandlers.ofString());

		if (response != null && response.statusCode() == 200) {
			JsonObject body = gson.fromJson(response.body(), JsonObject.class);

			// A body without "data" is reported as null, the same as a failed request.
			return has(body, "data") ? body.get("data").getAsJsonArray() : null;
		}
		// request failed
		return null;
	}

	public boolean isLeaf(JsonObject category) {
		// Precondition: the category must contain "leaf", otherwise get() yields null and this
		// throws; synchronize checks has(..., "leaf") first.
		return category.get("leaf").getAsBoolean();
	}

	@Override
	protected void vitalInfo(StringBuilder info, JsonObject category) {
		if (has(category, "id")) {
			// The raw JSON elements are appended, so string values appear with their quotes.
			info.append(" id: ").append(category.get("id"));
		}
		if (has(category, "name")) {
			info.append(" name: ").append(category.get("name"));
		}
		if (has(category, "parentId")) {
			info.append(" parentId: ").append(category.get("parentId"));
		}
		if (has(category, "leaf")) {
			info.append(" leaf: ").append(category.get("leaf"));
		}
		if (has(category, "data")) {
			info.append(" data: ").append(category.get("data"));
		}
	}
}
