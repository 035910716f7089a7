/*
 * Orders interactions by estimated call time, earliest first, using the appointment time when set
 * and otherwise now plus EWT.
 */
package com.belritec.mobileconnect.types.entities;

import java.util.Comparator;

public class InteractionCallTimeComparator implements Comparator<Interaction> {
	@Override
	public int compare(Interaction firstInteraction,
			Interaction secondInteraction) {
		return firstInteraction.estimatedCallTime().compareTo(
				secondInteraction.estimatedCallTime());
	}
}
