/*
 * Why an interaction was sent to a queue, including CBDC sends to holding and priority queues.
 */
package com.belritec.mobileconnect.types.enums;

public enum InteractionSendToQueueReason {
	None, ChoseHold, UnderThreshold, SpeakToAgent, QueueSpeak, MaxInvalidResponse, ForceHold, TroubleTransfer, CBDCSendToHoldingQueue, CBDCSendToPriorityQueue;
}
