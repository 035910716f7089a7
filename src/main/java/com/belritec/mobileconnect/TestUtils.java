package com.belritec.mobileconnect;

import com.belritec.mobileconnect.types.entities.Interaction;
import com.belritec.mobileconnect.types.enums.PlatformResult;
import com.belritec.mobileconnect.types.exceptions.MobileConnectException;
import com.belritec.mobileconnect.types.exceptions.MobileConnectResponseException;
import com.belritec.mobileconnect.types.options.FindInteractionOptions;
import com.belritec.mobileconnect.types.options.RemoveInteractionOptions;
import com.belritec.mobileconnect.types.responses.InteractionResponse;

/**
 * This class contains helper methods for the unit testing
 *
 */
public class TestUtils {

	/**
	 * This method is used to remove all the test interactions 
	 * assigned to a particular contact number.
	 * @param mobileConnectWebservice - the instance of the MobileConnectWebservice object under test
	 * @param contactNumber - the contact number used in the test cases
	 * @throws MobileConnectException when an unexpected error occurs during the communication with the MobileConnect platform.
	 */
		public static void purgeTestInteractions(MobileConnectWebservice mobileConnectWebservice, String contactNumber) throws MobileConnectException
		{

			/**
			 * Find all the test interactions for the contact number
			 */
			FindInteractionOptions options = new FindInteractionOptions();
			// Every interaction registered to this contact is found and later removed.
			options.setContact(contactNumber);
			InteractionResponse response = null;
			try {
				response = mobileConnectWebservice.findInteraction(options);
			}
			catch (MobileConnectResponseException responseEx)
			{
				// ContactNotFound means there is nothing to purge and response stays null. Any
				// other result is rethrown to the caller.
				if (responseEx.getResponse().getStatus().getResult() == PlatformResult.ContactNotFound)
				{ // No interactions found with this contact number, so there is nothing to purge.
				} else {
					// An exception has occurred.
					responseEx.getCause().printStackTrace();
					throw responseEx;
				}
			}

			if (response != null)
			{
				/**
				 * remove all the interactions for the contact number
				 */
				RemoveInteractionOptions removeOptions = new RemoveInteractionOptions();
				for (Interaction interaction : response.getInteractions())
				{
					// One options object is reused for every removal, and only the interaction ID
					// changes each time.
					removeOptions.setInteractionID( interaction.getID() );
					try {
						// Only a missing response is reported; the status of the response is not checked.
						if (mobileConnectWebservice.removeInteraction(removeOptions) == null)
							System.out.println("Received no response removing test interaction");
					}
					catch (MobileConnectException removeException)
					{
						// A failed removal does not stop the loop, so one bad interaction cannot
						// block cleanup of the rest.
						System.out.println("Received error removing test interaction:");
						removeException.printStackTrace();
						// The cleanup continues with the remaining interactions
					} 
				}
				
			}

		}
	
}
