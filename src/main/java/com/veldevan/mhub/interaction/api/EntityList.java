package com.veldevan.mhub.interaction.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of entities as the portal sends it.
 */
public class EntityList<T> {

	@SerializedName("Data")
	public List<T> dataList;
}
