// A plain stand-in for the store's billing library, with no store behind it (see IabHelper).
package info.plus.dental.billing;

public class IabResult {

	private int response;
	private String message;

	public IabResult(int p_response, String p_message) {

		response = p_response;
		message = p_message;
	}

	public boolean isSuccess() {

		return response == IabHelper.RESPONSE_OK;
	}

	public int getResponse() {

		return response;
	}

	@Override
	public String toString() {

		return "IabResult: " + message + " (response: " + response + ")";
	}
}
