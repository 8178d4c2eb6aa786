/*
 * Parameters for one page request, where `ts` (creation time in milliseconds) lets `PageViewerEx`
 * match results to its latest request.
 */
package com.caldevik.common.page;

public class RequestBaseParam {
	public int page = 1;
	public int type = 0;
	public int from = FROM_NETWORK;
	public long ts = System.currentTimeMillis();

	public static final int FROM_NETWORK = 1;
	public static final int FROM_LOCAL = 2;
	public static final int FROM_LOCAL_AND_NETWORK = 3;

	public RequestBaseParam(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "RequestBaseParam [ts=" + ts + ", type=" + type + ", page=" + page + ", from=" + from + "]";
	}
}
