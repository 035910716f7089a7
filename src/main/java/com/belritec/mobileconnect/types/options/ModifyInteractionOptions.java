package com.belritec.mobileconnect.types.options;

import com.belritec.mobileconnect.types.enums.ModifyInteractionType;

import java.util.Date;

/**
 * <p>The modifyInteraction operation is used to change the target segment and queue associated with the specified interaction.
 * You can use this operation to change parameters such as queue, language, and appointment among others.
 * <p>The server generates a "modified" event for all other interested parties of the initial segment in the notification.
 */
public class ModifyInteractionOptions extends BaseOptions {
    /**
     * getInteractionID: Gets the interactionID.
     * <p>A unique identifier for the interaction.
     * @return the interactionID
     */
    public String getInteractionID() {
        // Here interactionID is package-private, unlike the private field in most sibling options
        // types.
        return interactionID;
    }

    /**
     * setInteractionID: Sets the interactionID.
     * A unique identifier for the interaction.
     * @param interactionID the interactionID
     */
    public void setInteractionID(final String interactionID) {
        this.interactionID = interactionID;
    }

    /**
     * getAction: Gets the action.
     * <p>The nature of the interaction modification.
     * @return the action
     */
    public ModifyInteractionType getAction() {
        // Returns null until setAction is called.
        return action;
    }

    /**
     * setAction: Sets the action.
     * The nature of the interaction modification.
     * @param action the action
     */
    public void setAction(final ModifyInteractionType action) {
        // A null action is stored as is; nothing here checks that the other fields suit the chosen
        // action.
        this.action = action;
    }

    /**
     * getResult: Gets the result.
     * @return the result
     */
    private String getResult() {
        // Private: outside this class, result is reachable only through the package-private field.
        return result;
    }

    /**
     * setResult: Sets the result.
     * @param result the result
     */
    private void setResult(final String result) {
        // Private setter, so callers in other packages cannot set result at all.
        this.result = result;
    }
    /**
     * getDataName: Gets the dataName.
     * @return the dataName
     */
    private String getDataName() {
        // Private: outside this class, dataName is reachable only through the package-private
        // field.
        return dataName;
    }

    /**
     * setDataName: Sets the dataName.
     * @param dataName the dataName
     */
    private void setDataName(final String dataName) {
        // Private setter; dataName and dataValue are set separately and nothing pairs them.
        this.dataName = dataName;
    }
    /**
     * getDataValue: Gets the dataValue.
     * @return the dataValue
     */
    private String getDataValue() {
        // Private: outside this class, dataValue is reachable only through the package-private
        // field.
        return dataValue;
    }

    /**
     * setDataValue: Sets the dataValue.
     * @param dataValue the dataValue
     */
    private void setDataValue(final String dataValue) {
        // Private setter, so callers in other packages cannot set dataValue.
        this.dataValue = dataValue;
    }

    /**
     * getAppointmentTime: Gets the appointmentTime.
     * <p>The appointment date/time for interactions of the appointments media.
     * You do not have to specify the timezone for the appointment time. The API server must set the same timezone as the segment.
     * @return the appointmentTime
     */
    public Date getAppointmentTime() {
        // Returns the stored Date instance, not a copy, so a caller that mutates it changes this
        // option.
        return appointmentTime;
    }

    /**
     * setAppointmentTime: Sets the appointmentTime.
     * The appointment date/time for interactions of the appointments media.
     * @param appointmentTime the appointmentTime
     */
    public void setAppointmentTime(final Date appointmentTime) {
        // Keeps the caller's Date instance; later changes to it also change this option. The Date
        // carries no zone of its own.
        this.appointmentTime = appointmentTime;
    }
    /**
     *  interactionID: A unique identifier for the interaction.
     */
    String interactionID;
    /**
     *  action: The nature of the interaction modification.
     */
    ModifyInteractionType action;
    /**
     *  result: Defines the action result.
     */
    String result;
    /**
     * dataName: The name of the interaction data field to change.
     */
    String dataName;
    /**
     * dataValue: The field value of the specified interaction data field.
     */
    String dataValue;
    /**
     * appointmentTime: The appointment date/time for interactions of the appointments media.
     * You do not have to specify the timezone for the appointment time. The API server must set the same timezone as the segment.
     */
    Date appointmentTime;
}
