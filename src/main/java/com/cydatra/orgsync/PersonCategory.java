/*
 * Hands Category both organizations and the person category endpoints, in the same order as the
 * article and file category classes.
 */
package com.cydatra.orgsync;

// This class synchronizes the category tree of people.
public class PersonCategory extends Category {

	public PersonCategory(Organization alphaOrganization, Organization betaOrganization) {
		super(alphaOrganization, betaOrganization,
				"/api/v1/person/category/list.json", "/api/v1/person/category/read.json",
				"/api/v1/person/category/create.json", "/api/v1/person/category/update.json",
				"/api/v1/person/category/tree.json");
	}
}
