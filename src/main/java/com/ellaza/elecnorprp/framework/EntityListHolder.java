/*
 * Serializable wrapper around an EntityList, so a list can travel as an intent extra; Picker reads
 * one from the LISTA extra.
 */
package com.ellaza.elecnorprp.framework;

import com.ellaza.elecnorprp.model.EntityList;

import java.io.Serializable;

@SuppressWarnings("serial")
public class EntityListHolder implements Serializable {

	private EntityList	list;

	public EntityListHolder(EntityList list) {
		this.list = list;
	}

	public EntityList getList() {
		return list;
	}
}
