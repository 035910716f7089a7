package com.belritec.mobileconnect.configurations;

import android.content.Context;

import com.belritec.mobileconnect.MobileConnectClient;
import com.belritec.mobileconnect.providers.background.AndroidBackgroundProvider;
import com.belritec.mobileconnect.providers.interactionStore.AndroidInteractionStoreProviderFactory;
import com.belritec.mobileconnect.providers.messaging.AndroidMessagingProvider;

/**
 * Configuration for the default implementation of <code>MobileConnectClient</code>.
 *
 * This class configures MobileConnectClient to use the Android messaging provider,
 * the Android interaction store provider factory, and AsyncTasks for running
 * tasks in the background.
 *
 */
public class MobileConnectClientForAndroid {
	/**
	 * Configure MobileConnectClient to use <code>AndroidMessagingProvider</code>,
	 * <code>AndroidInteractionStoreProviderFactory</code>, and
	 * <code>AndroidBackgroundProvider</code>.
	 *
	 * @param context Android application context
	 */
	public static void configure(Context context) {
		// Each call replaces the client's static providers. Only the interaction store factory is
		// built from the context, and a new one is made on every call. The background provider is
		// the shared instance from getInstance().
		MobileConnectClient.setMessagingProvider(AndroidMessagingProvider.getInstance());
        MobileConnectClient.setInteractionStoreProviderFactory(new AndroidInteractionStoreProviderFactory(context));
		MobileConnectClient.setBackgroundProvider(AndroidBackgroundProvider.getInstance());
	}
}
