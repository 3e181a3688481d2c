package com.syrafen.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Base of the model classes: their fields are the JSON keys, read and written with Gson.
 */
public class Jsonable {
	private static Gson gson = new Gson();

	public static void setPretty(boolean pretty) {
		gson = pretty ? new GsonBuilder().setPrettyPrinting().create() : new Gson();
	}

	public static <T> T fromJSON(String json, Class<T> cls) {
		return gson.fromJson(json, cls);
	}

	public String toJSON() {
		return gson.toJson(this);
	}
}
