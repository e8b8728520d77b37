/*
 * A server response whose isRequested is true only when result equals "requested";
 * TextUtils.equals returns false for a null result.
 */
package quamelor.models;

import android.text.TextUtils;

import quamelor.utils.server.Response;

public class CommonResult extends Response {

	String result;

	public boolean isRequested() {
		return TextUtils.equals(result, "requested");
	}

}
