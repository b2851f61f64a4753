/*
 * Turns the query string of the URI that an Intent carries into a JSON object string, mapping each
 * parameter name to its value; when the Intent has no data URI, the result is "{}".
 */
package jp.jalbevia.common.android.plugin.url_scheme;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public final class SchemeParser {

	public static String parser(@NonNull Intent intent){
		HashMap queryParams = new HashMap();
		if(intent.getData() != null){
			Uri uri = intent.getData();
			Set<String> queryParameterNameSet =  uri.getQueryParameterNames();
			if(queryParameterNameSet.size() > 0){
				for (String queryParameterName : queryParameterNameSet) {
					// For a repeated key, Uri returns only the first value.
					String value = uri.getQueryParameter(queryParameterName);
					queryParams.put(queryParameterName, value);
				}
			}
		}
		return new JSONObject(queryParams).toString();
	}

}
