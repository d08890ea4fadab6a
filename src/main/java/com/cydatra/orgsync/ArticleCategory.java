/*
 * Hands Category both organizations and the article category endpoints of the inventory API, in
 * the order list, read, create, update, tree.
 */
package com.cydatra.orgsync;

// This class synchronizes the category tree of articles.
public class ArticleCategory extends Category {

	public ArticleCategory(Organization alphaOrganization, Organization betaOrganization) {
		super(alphaOrganization, betaOrganization,
				"/api/v1/inventory/article/category/list.json", "/api/v1/inventory/article/category/read.json",
				"/api/v1/inventory/article/category/create.json", "/api/v1/inventory/article/category/update.json",
				"/api/v1/inventory/article/category/tree.json");
	}
}
