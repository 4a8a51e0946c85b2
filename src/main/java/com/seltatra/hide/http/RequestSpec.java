package com.seltatra.hide.http;

import java.util.ArrayList;

/**
 * An entry that will be used in generating mocked responses for the specific url and parameters,
 * the parameters can be both empty or at a subset.
 */
public class RequestSpec implements Comparable {
	private String url;
	private ArrayList<Param> params;
	private Response response;

	@Override
	public int compareTo(Object another) {
		return compareWith((RequestSpec) another);
	}

	/** @param url The request URL. */
	public RequestSpec(String url) {
		this.url = url == null ? "" : url;
		this.params = new ArrayList<Param>();
		this.response = new Response();
	}

	/**
	 * Adds a new parameter that the matching request needs to carry.
	 *
	 * @param name Key of the parameter.
	 * @param value Value of the parameter.
	 */
	public void addParam(String name, Object value) {
		if (name == null || value == null) {
			return;
		}

		params.add(new Param(name, value));
	}

	/**
	 * Sets the fields of the response.
	 *
	 * @param status One of {@link RequestManager#STATUS_SUCCESS} or {@link RequestManager#STATUS_FAILURE}.
	 * @param message Message to be delivered, useful only when the status is {@link RequestManager#STATUS_FAILURE}.
	 * @param body Body of the response.
	 */
	public void setResponseFields(int status, String message, String body) {
		this.response.setStatus(status);
		this.response.setMessage(message);
		this.response.setBody(body);
	}

	void setResponse(Response response) {
		this.response = response;
	}

	Response getResponse() {
		return response;
	}

	boolean matches(String candidateUrl, HttpParams testedParams) {
		if (candidateUrl == null || testedParams == null) {
			return false;
		} else if (!this.url.equals(candidateUrl)) {
			return false;
		}
		
		for (Param param : params) {
			if (!testedParams.contains(param)) {
				return false;
			}
		}

		return true;
	}

	boolean containsParam(Param tested) {
		for (Param param : params) {
			if (param.compareParam(tested) == 0) {
				return true;
			}
		}
		
		return false;
	}

	public int compareWith(RequestSpec another) {
		if (another == null) {
			return -1;
		} else if (!this.url.equals(another.url)) {
			return 1;
		} else if (this.params.size() != another.params.size()) {
			return 1;
		}
		
		for (Param param : params) {
			if (!another.containsParam(param)) {
				return 1;
			}
		}
		
		return 0;
	}
	
}
