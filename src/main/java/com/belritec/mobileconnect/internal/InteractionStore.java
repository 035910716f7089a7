package com.belritec.mobileconnect.internal;

import com.belritec.mobileconnect.providers.interactionStore.InteractionStoreProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * InteractionStore keeps track of which interactions a user has. It allows an interaction to be
 * added and removed from the store, and it provides a list of all existing interactions.
 *
 */
public class InteractionStore {
	/**
	 * Holds an in-memory copy alongside the provider. The add, remove and set methods update both.
	 */
	InteractionStoreProvider provider;
    List<String> interactions;

	public InteractionStore(InteractionStoreProvider provider) {
		this.provider = provider;
        interactions = new ArrayList<String>();
		// The provider is read only once, here. Later changes made directly on the provider are
		// not seen.
		interactions.addAll(provider.interactions());
	}

	/**
	 * A list of interaction id's found in the store.
	 */
	public List<String> storedInteractions() {
		// Returns the live internal list. Changes made through it bypass the provider.
		return interactions;
	}

	public boolean hasStoredInteractions() {
		return (interactions != null && interactions.size() > 0);
	}

	public void setInteractions(List<String> interactions) {
		// Copied first, as the argument may be the list storedInteractions returned.
		List<String> newInteractions = new ArrayList<String>(interactions);
		this.interactions.clear();
		this.interactions.addAll(newInteractions);
        this.provider.replaceInteractions(this.interactions);
	}

	public void addInteractionWithID(String interactionID) {
		this.interactions.add(interactionID);
        this.provider.addInteraction(interactionID);
	}

	public void removeInteractionWithID(String interactionID) {
		// Every copy is removed, as the provider keeps each ID once. Adding never checks for
		// duplicates.
		this.interactions.removeAll(Collections.singleton(interactionID));
        this.provider.removeInteraction(interactionID);
	}
}
