/*
 * Hands Category both organizations and the file category endpoints, in the order list, read,
 * create, update, tree.
 */
package com.cydatra.orgsync;

// This class synchronizes the category tree of files.
public class FileCategory extends Category {

	public FileCategory(Organization alphaOrganization, Organization betaOrganization) {
		super(alphaOrganization, betaOrganization,
				"/api/v1/file/category/list.json", "/api/v1/file/category/read.json",
				"/api/v1/file/category/create.json", "/api/v1/file/category/update.json",
				"/api/v1/file/category/tree.json");
	}
}
