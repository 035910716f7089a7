/*
 * Builds preferences-backed interaction stores from one stored application context, giving each
 * client name passed to build its own store.
 */
package com.belritec.mobileconnect.providers.interactionStore;

import android.content.Context;

public class AndroidInteractionStoreProviderFactory implements InteractionStoreProviderFactory {
	
	protected Context applicationContext = null;

    public AndroidInteractionStoreProviderFactory(Context applicationContext) {
    	this.applicationContext = applicationContext;
    }

	@Override
	public InteractionStoreProvider build(String clientname) {
        return new AndroidInteractionStoreProvider(applicationContext, clientname);
	}
}
