package com.belritec.mobileconnect.types.options;

/**
 * <p>The getSegmentState operation is used by the API client application to retrieve the status of segments
 * registered in the API server. The API server provides status for each segment assigned to the API client application.
 * The API client application cannot request status for segments that are not assigned.
 * <p>This operation helps you identify temporary issues immediately before calling other operations or before generating events.
 */
public class GetSegmentStateOptions extends BaseOptions {

}
