package com.velsalin.new_ussd.commons;

import com.google.gson.JsonObject;

import java.util.TreeMap;

/** Request JSON and expected menus for the tests, from key, value pairs. */
final class Requests {

	/**
	 * Takes key, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and a repeated
	 * key keeps its last value.
	 */
	static String req(String... keyValues) {
		JsonObject request = new JsonObject();
		for (int i = 0; i < keyValues.length; i += 2)
			request.addProperty(keyValues[i], keyValues[i + 1]);
		return request.toString();
	}

	static TreeMap<String, String> menu(String... keyValues) {
		TreeMap<String, String> menu = new TreeMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			menu.put(keyValues[i], keyValues[i + 1]);
		return menu;
	}
}
