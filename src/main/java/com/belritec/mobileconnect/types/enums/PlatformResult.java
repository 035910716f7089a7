/*
 * Lists the outcomes the platform can report, each tied to a fixed long code that code() returns.
 * Every constant has a distinct code, and the codes rise in declaration order with gaps that no
 * constant uses, such as 107006 and 107008. Nothing here maps a code back to its constant, so a
 * caller holding only a number has to compare it against the code of each value. A number in one
 * of the gaps matches no constant.
 */
package com.belritec.mobileconnect.types.enums;

public enum PlatformResult {
	PlatformAvailable(106000L),
	RequestCompleted(107000L),
	RequestPartiallyCompleted(107001L),
	InteractionNotFound(107002L),
	SegmentsNotFound(107003L),
	InvalidOperationModeReturned(107004L),
	RequestRefusedDueToOperationMode(107005L),
	AppointmentsDisabled(107007L),
	DuplicateContactInQueue(107009L),
	AppointmentTimeAfterHours(107010L),
	AppointmentTimeBeforeEWT(107011L),
	AppointmentSlotsNotFound(107012L),
	InvalidAppointmentSlotCountReturned(107013L),
	AppointmentTimeFull(107014L),
	InteractionStatePreventsModifingAppointmentTime(107015L),
	DataValueNotFound(107016L),
	InvalidContactURIFormat(107017L),
	InteractionStatePreventsRequestedAction(107018L),
	InvalidSourceApplicationFormat(107019L),
	/**
	 * Sits at 107100, well apart from the other codes that begin with 107.
	 */
	RequestCompletedWithInteractionId(107100L),
	InvalidTenant(108000L),
	InvalidSegment(108001L),
	FromLocationRequired(108003L),
	InvalidDateTime(108004L),
	InvalidContact(108005L),
	InvalidInteractionId(108007L),
	ContactRequired(108009L),
	AppointmentTimeRequired(108010L),
	UserDataRequired(108011L),
	ReferToHeaderRequired(108012L),
	InteractionIdRequired(108014L),
	InvalidNumberOfTimeSlotsRequested(108015L),
	QueueIdRequired(108016L),
	InvalidRouterKeyData(108017L),
	AppointmentTimeInThePast(108019L),
	OptionsRequired(108021L),
	SegmentRequired(108022L),
	VariablesRequired(108025L),
	InvalidSearchParameters(108026L),
	ReasonRequired(108027L),
	InvalidInteractionReason(108028L),
	InteractionCannotBeCancelled(108029L),
	InvalidAction(108030L),
	CancelledByRequired(108031L),
	ResultRequired(108032L),
	InvalidResult(108033L),
	QueueVariableValueRequired(108034L),
	QueueVariableNameRequired(108035L),
	AppointmentTimeAfterAppointmentTimesRange(108037L),
	InvalidDataName(108038L),
	DataValueRequired(108039L),
	UserDataFailedValidation(108040L),
	ExternalTrackingIdMissing(108041L),
	DuplicateExternalTrackingIdFound(108042L),
	KeyNotSupportedUpdatingData(108043L),
	SkillIdRequired(108044L),
	SkillIdNotFound(108045L),
	InteractionIdOrExternalTrackingIdRequired(108046L),
	DequeuedReasonMissing(108047L),
	DequeuedReasonInvalid(108048L),
	InvalidCallType(108054L),
	InteractionCannotBeDisconnected(108055L),
	UnexpectedError(109000L),
	MethodNotImplemented(109001L),
	CommunicationTimeout(109002L),
	ResourcesUnavailable(109003L),
	PlatformUnavailable(109004L),
	TenantsNotFound(109006L),
	ReturnCodeMissing(109007L),
	InvalidInteractionIdReturned(109008L),
	AppointmentError(109009L),
	UnableToCreateInteraction(109010L),
	InternalCommunicationError(109011L),
	InvalidEWTReturned(109012L),
	InvalidOfferTreatment(109015L),
	QueueIdNotFound(109016L),
	InvalidAppointmentTimeListReturned(109017L),
	InvalidQueueCountReturned(109019L),
	InvalidResultConfiguration(109020L),
	ContactNotFound(109021L),
	GlobalIdMismatch(109022L),
	InvalidReturnCodeReturned(109023L),
	InvalidModeStatusReturned(109024L),
	InvalidRecommendedDestinationReturned(109025L),
	InvalidInteractionDataReturned(109026L),
	InvalidSegmentTreatmentType(109027L),
	DataNameUnavailable(109028L),
	DataRequired(109029L),
	InvalidModeStatusForInteraction(109030L),
	UpdateInteractionDataFailed(109031L);

	private final long code;

	/**
	 * Only a constant declared without a code would use this constructor and get -1, and every
	 * constant above passes a code.
	 */
	PlatformResult() {
		this.code = -1;
	}

	PlatformResult(long code) {
		this.code = code;
	}

	/**
	 * Returns the stored code, so RequestCompleted.code() gives 107000 and
	 * UpdateInteractionDataFailed.code() gives 109031.
	 */
	public long code() {
		return code;
	}

}
