/*
 * Contract for a persistent collection of interaction ID strings that can be listed, replaced in
 * full, added to or removed from.
 */
package com.belritec.mobileconnect.providers.interactionStore;

import java.util.List;

public interface InteractionStoreProvider {
	
	public List<String> interactions();

	public void replaceInteractions(List<String> interactions);
	
	public void addInteraction(String interactionID);
	
	public void removeInteraction(String interactionID);
}
