/*
 * Defines one step that copies values from a parsed attribute map into a SharedPreferences editor.
 */
package au.net.jalrimex.data.jalrimex.map;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public interface ITransferData {

	public void transfer(Context context, Map<String, Object> attributes, SharedPreferences.Editor edit);
}
