/*
 * Single shared instance that sends a message ID and optional string data to every registered
 * Android Handler. Registering, removing and sending all lock the handler list, so a send never
 * runs while the list is being changed. The data map is turned into one Bundle before the loop,
 * and each handler's message gets that same Bundle.
 */
package com.belritec.mobileconnect.providers.messaging;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AndroidMessagingProvider implements MessagingProvider {

	private static AndroidMessagingProvider instance = null;

	private AndroidMessagingProvider() {
		handlers = new ArrayList<Handler>();
	}

	public static AndroidMessagingProvider getInstance() {
		if (instance == null) {
			instance = new AndroidMessagingProvider();
		}
		return instance;
	}

	protected List<Handler> handlers = null;

	public void addHandler(Handler handler) {
		synchronized (handlers) {
			handlers.add(handler);
		}
	}

	public void removeHandler(Handler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}

	@Override
	public void sendMessageToHandlers(int msgID, Map<String, Object> data) {
		synchronized (handlers) {
			Bundle dataBundle = buildBundleFromMap(data);
			for (Handler handler : handlers) {
				Message msg = handler.obtainMessage(msgID);
				// An empty bundle, as from a null map, leaves the message carrying only its ID.
				if (dataBundle != null && dataBundle.size() > 0)
					msg.setData(dataBundle);
				handler.sendMessage(msg);
			}
		}
	}

	private static Bundle buildBundleFromMap(Map<String, Object> data) {
		Bundle dataBundle = new Bundle();
		if (data != null)
			for (String key : data.keySet()) {
				Object value = data.get(key);
				// Only String values reach the bundle, and any other non-null value is left out of
				// it.
				if (value instanceof String) {
					dataBundle.putString(key, (String) value);
				} else if (value != null) {
					if (value.getClass().isInstance(Throwable.class)) {
					}
				}
			}
		return dataBundle;
	}
}
