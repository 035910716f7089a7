/*
 * Creates an interaction store for a given client name.
 */
package com.belritec.mobileconnect.providers.interactionStore;

public interface InteractionStoreProviderFactory {
	public InteractionStoreProvider build(String clientname);
}
