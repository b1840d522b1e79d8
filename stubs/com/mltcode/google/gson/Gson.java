// Stand-in for a repackaged Gson: a thin bridge to the served com.google.gson.Gson.
package com.mltcode.google.gson;

import java.lang.reflect.Type;

public class Gson {
	private final com.google.gson.Gson mGson = new com.google.gson.Gson();

	public String toJson(Object src, Type typeOfSrc) {
		return mGson.toJson(src, typeOfSrc);
	}

	public <T> T fromJson(String json, Type typeOfT) {
		return mGson.fromJson(json, typeOfT);
	}

	public <T> T fromJson(String json, Class<T> classOfT) {
		return mGson.fromJson(json, classOfT);
	}
}
