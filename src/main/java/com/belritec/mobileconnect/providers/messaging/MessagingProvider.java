/*
 * Sends a message ID with named data to registered receivers.
 */
package com.belritec.mobileconnect.providers.messaging;

import java.util.Map;

public interface MessagingProvider {
	public void sendMessageToHandlers(int msgID, Map<String, Object> data);
}
