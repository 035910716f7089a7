/*
 * Keeps a set of interaction IDs in a private SharedPreferences file named after a client, storing
 * each ID as both key and value so the key set alone is the collection. Reads return the keys;
 * every write goes through an editor and is committed synchronously before the method returns.
 */
package com.belritec.mobileconnect.providers.interactionStore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AndroidInteractionStoreProvider implements InteractionStoreProvider {
	String name;
	SharedPreferences interactionStoragePrefs = null;

	public AndroidInteractionStoreProvider(Context applicationContext,
			String name) {
		// Each name gets its own preferences file, so name "client1" uses "MobileConnect-client1",
		// and stores for different clients never see each other's IDs.
		interactionStoragePrefs = applicationContext.getSharedPreferences(
				"MobileConnect-" + name, Context.MODE_PRIVATE);
	}

	@Override
	public List<String> interactions() {
		// Builds a new list on each call, which is empty when nothing is stored.
		List<String> interactions = new ArrayList<String>();

		Map<String, ?> interactionStoragePrefsValues = interactionStoragePrefs
				.getAll();
		for (String key : interactionStoragePrefsValues.keySet()) {
			interactions.add(key);
		}
		return interactions;
	}

	@Override
	public void replaceInteractions(List<String> interactions) {
		if (interactionStoragePrefs != null) {
			SharedPreferences.Editor editor = interactionStoragePrefs.edit();
			// Clearing first makes this a full replacement: IDs missing from the new list are
			// dropped, and duplicates in it collapse into one key.
			editor.clear();

			for (String key : interactions) {
				editor.putString(key, key);
			}
			editor.commit();
		}
	}

	@Override
	public void addInteraction(String interactionID) {
		if (interactionStoragePrefs != null) {
			SharedPreferences.Editor editor = interactionStoragePrefs.edit();
			editor.putString(interactionID, interactionID);
			editor.commit();
		}
	}

	@Override
	public void removeInteraction(String interactionID) {
		if (interactionStoragePrefs != null) {
			SharedPreferences.Editor editor = interactionStoragePrefs.edit();
			editor.remove(interactionID);
			editor.commit();
		}
	}
}
