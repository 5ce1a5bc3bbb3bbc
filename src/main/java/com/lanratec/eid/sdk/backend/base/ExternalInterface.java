/*
 * Defines the keys, method names and status codes of the lanratec URI and intent interface, with
 * static helpers for reading URI query parameters and turning failures into status codes. Codes
 * come in two families: new-style ones numbered 900 and up, and old small-integer NSC codes.
 * getStatusCode maps a Throwable to a new-style code, and convertStatusCode maps new-style and
 * task-specific codes to their NSC equivalents. Nothing here keeps state, so the helpers can be
 * called in any order from any thread.
 */
package com.lanratec.eid.sdk.backend.base;

import android.net.Uri;

import com.lanratec.eid.sdk.backend.channels.RegistrationTask;
import com.lanratec.eid.sdk.backend.protocols.IdentifyTask;
import com.lanratec.eid.sdk.backend.protocols.ProcessAssetRequestTask;
import com.lanratec.eid.sdk.backend.protocols.ResendFirstPushTask;
import com.lanratec.eid.sdk.backend.protocols.StatusCode;
import com.lanratec.eid.sdk.backend.protocols.StatusCodeException;

import java.io.IOException;

/**
 * Holds only constants and static helpers for the lanratec URI interface, intent extras and status
 * codes.
 */
public class ExternalInterface {
	// URI constants
	public static final String SCHEME_APPAPI = "lanratec";
	public static final String SCHEME_APPAPI_SECONDARY = "";

	/**
	 * Path names recognised in incoming URIs; each has a matching METHOD_ string below with the
	 * same text, except wait, whose counterparts are the timeout extra and status codes.
	 */
	public static final String URI_SUBSCRIBE = "subscribe";
	public static final String URI_IDENTIFY = "identify";
	public static final String URI_WAIT = "wait";
	public static final String URI_UNLOCK = "unlock";
	public static final String URI_METHOD = "method";
	/**
	 * Alternative query keys for the identity provider token; a failed lookup on these keys
	 * corresponds to SC_INVALID_PROVIDER.
	 */
	public static final String[] URI_IDENTITY_PROVIDERS = new String[] { "idp", "org" };

	// Intent extras
	public static final String EXTRA_ASSET_REQUEST = "request";
	public static final String EXTRA_IDENTITY_PROVIDER = "idp";
	public static final String EXTRA_ASSET = "asset";
	public static final String EXTRA_CALLBACK = "callback";
	public static final String EXTRA_PUK = "puk";
	public static final String EXTRA_UNLOCK_PUK = "unlock";
	public static final String EXTRA_PROFILE_NAME = "profilename";
	public static final String EXTRA_NONCE = "nonce";
	public static final String EXTRA_USE = "use";
	public static final String EXTRA_AUTOADVANCE = "autoadvance";

	/**
	 * Flags describing the state of a credential.
	 */
	public static final String EXTRA_LOCKED = "locked";
	public static final String EXTRA_DESTROYED = "destroyed";
	public static final String EXTRA_REVOKED = "revoked";

	public static final String EXTRA_TIMEOUT = "timeout";
	public static final String EXTRA_AUTO_ACTIVATE = "autoactivate";

	public static final String EXTRA_EVENT = "event";

	// Methods
	public static final String METHOD_SUBSCRIBE = "subscribe";
	public static final String METHOD_IDENTIFY = "identify";
	public static final String METHOD_USE = "use";
	public static final String METHOD_RESETPIN = "resetpin";
	public static final String METHOD_UNLOCK = "unlock";
	
	public static final String METHOD_REVERSE_IDENTIFY = "reverseidentify";
	public static final String METHOD_ACTIVE = "active";

	// Status codes
	public static final StatusCode SC_GENERAL_ERROR = StatusCode.create(900, "General error");
	public static final StatusCode SC_COM_ERROR = StatusCode.create(901, "Communication error");
	public static final StatusCode SC_SUCCESS = StatusCode.create(1000, "Success");
	public static final StatusCode SC_INVALID_ACTION = StatusCode.create(1001, "Invalid action");
	// (URI_IDENTITY_PROVIDERS)
	public static final StatusCode SC_INVALID_PROVIDER = StatusCode.create(1002, "Invalid identity provider token");
	/**
	 * Has no case in convertStatusCode, so it passes through that method unchanged.
	 */
	public static final StatusCode SC_INVALID_LEVEL = StatusCode.create(1003, "Invalid level");

	// Old status codes
	public static final int CONST_NSC_CANCELED									= 0;
	/**
	 * Success is negative so it cannot collide with the non-negative failure codes 0 and 4 to 16.
	 */
	public static final int CONST_SUCCESS 										= -1;
	public static final int CONST_NSC_ERROR   									= 4;
	public static final int CONST_NSC_COMM_ERROR   								= 5;
	public static final int CONST_NSC_INVALID_ACTION   							= 6;
	public static final int CONST_NSC_INVALID_IDP   							= 7;
	public static final int CONST_NSC_INVALID_ASSET   							= 8;
	public static final int CONST_NSC_INVALID_NONCE   							= 9;
	public static final int CONST_NSC_UNKNOWN_NONCE   							= 10;
	public static final int CONST_NSC_NOT_YET_SUBSCRIBED						= 11;
	public static final int CONST_NSC_INVALID_PUK								= 12;
	public static final int CONST_NSC_TIMEOUT									= 13;
	public static final int CONST_NSC_NOT_YET_IMPLEMENTED						= 14;
	public static final int CONST_NSC_UNKNOWN_METHOD							= 15;
	public static final int CONST_NSC_USER_CANCELLED                            = 16;

	/**
	 * Old-style codes wrapping the integer constants above, so callers can compare either the int
	 * or the StatusCode.
	 */
	public static final StatusCode NSC_CANCELED									= StatusCode.create(CONST_NSC_CANCELED, "Canceled");
	public static final StatusCode NSC_SUCCESS 									= StatusCode.create(CONST_SUCCESS, "Success");
	public static final StatusCode NSC_ERROR   									= StatusCode.create(CONST_NSC_ERROR, "Error");
	public static final StatusCode NSC_COMM_ERROR   							= StatusCode.create(CONST_NSC_COMM_ERROR, "Communication Error");
	public static final StatusCode NSC_INVALID_ACTION   						= StatusCode.create(CONST_NSC_INVALID_ACTION, "Invalid Action");
	public static final StatusCode NSC_INVALID_IDP   							= StatusCode.create(CONST_NSC_INVALID_IDP, "Invalid IDP");
	public static final StatusCode NSC_INVALID_ASSET   							= StatusCode.create(CONST_NSC_INVALID_ASSET, "Invalid Asset");
	public static final StatusCode NSC_INVALID_NONCE   							= StatusCode.create(CONST_NSC_INVALID_NONCE, "Invalid Nonce");
	public static final StatusCode NSC_UNKNOWN_NONCE   							= StatusCode.create(CONST_NSC_UNKNOWN_NONCE, "Unknown Nonce");
	public static final StatusCode NSC_NOT_YET_SUBSCRIBED						= StatusCode.create(CONST_NSC_NOT_YET_SUBSCRIBED, "Not Yet Subscribed");
	public static final StatusCode NSC_INVALID_PUK								= StatusCode.create(CONST_NSC_INVALID_PUK, "Invalid PUK");
	public static final StatusCode NSC_TIMEOUT									= StatusCode.create(CONST_NSC_TIMEOUT, "Timeout");
	public static final StatusCode NSC_NOT_YET_IMPLEMENTED						= StatusCode.create(CONST_NSC_NOT_YET_IMPLEMENTED, "Not Yet Implemented");
	public static final StatusCode NSC_UNKNOWN_METHOD							= StatusCode.create(CONST_NSC_UNKNOWN_METHOD, "Unknown Method");
	public static final StatusCode NSC_USER_CANCELLED							= StatusCode.create(CONST_NSC_USER_CANCELLED, "User cancelled");
	
	/**
	 * Tests only whether the name occurs as a key, so a parameter given with an empty value still
	 * counts as present.
	 */
	public static boolean hasQueryParameter(Uri uri, String name) {
		return uri.getQueryParameterNames().contains(name);
	}

	/**
	 * Keys are tried in the order given and the first non-null value wins; for example, with keys
	 * idp and org and the query ?org=x&idp=y, the result is y. With no keys, or none present, the
	 * result is null.
	 */
	public static String getQueryParameter(Uri data, String... keys) {
		for (String key : keys) {
			String value = data.getQueryParameter(key);
			if (value != null) {				
				return value;
			}
		}
		return null;
	}

	/**
	 * StatusCodeException is checked first so that its own code is kept; any other IOException
	 * becomes 901 and everything else, including a null error, becomes 900.
	 */
	public static StatusCode getStatusCode(Throwable error) {
		if (error instanceof StatusCodeException) {
			return ((StatusCodeException)error).getStatusCode();
		} else if( error instanceof IOException ) {
			return SC_COM_ERROR;
		} else {
			return SC_GENERAL_ERROR;
		}
	}

	/**
	 * Private so the class is used only through its static members.
	 */
	private ExternalInterface() {
		//do nothing
	}

	/**
	 * sc must not be null, because each branch calls sc.equals. Branches are tried top to bottom
	 * and the first match wins, so several different sources collapse to one old code: four
	 * success codes all become NSC_SUCCESS (-1), and both wait failures become NSC_TIMEOUT (13).
	 * For example, SC_COM_ERROR (901) becomes NSC_COMM_ERROR (5).
	 */
	public static StatusCode convertStatusCode(StatusCode sc) {
		if ( sc.equals(ProcessAssetRequestTask.SC_SUCCESS) ) {
			return NSC_SUCCESS;
		} else if ( sc.equals(SC_SUCCESS) ) {
			return NSC_SUCCESS;
		} else if( sc.equals(SC_INVALID_ACTION) ) {
			return NSC_INVALID_ACTION;
		} else if( sc.equals(SC_INVALID_PROVIDER) ) {
			return NSC_INVALID_IDP;
		} else if( sc.equals(SC_COM_ERROR) ) {
			return  NSC_COMM_ERROR;
		} else if( sc.equals(SC_GENERAL_ERROR) ) {
			return NSC_ERROR;
		} else if( sc.equals(RegistrationTask.SC_UNKNOWN_NONCE) ) {
			return NSC_UNKNOWN_NONCE;
		} else if( sc.equals(RegistrationTask.SC_INVALID_NONCE) ) {
			return NSC_INVALID_NONCE;
		} else if( sc.equals(RegistrationTask.SC_INVALID_PUK) ) {
			return NSC_INVALID_PUK;
		} else if( sc.equals(IdentifyTask.SC_SUCCESS) ) {
			return NSC_SUCCESS;
		} else if( sc.equals(IdentifyTask.SC_NOT_REGISTERED) ) {
			return NSC_NOT_YET_SUBSCRIBED;
		} else if( sc.equals(IdentifyTask.SC_INVALID_NONCE) ) {
			return NSC_INVALID_NONCE;
		} else if( sc.equals(IdentifyTask.SC_UNKNOWN_NONCE)) {
			return NSC_UNKNOWN_NONCE;
		} else if( sc.equals(ResendFirstPushTask.WAIT_TIMEOUT)) {
			return NSC_TIMEOUT;
		} else if( sc.equals(ResendFirstPushTask.WAIT_NO_ASSET_REQUEST)) {
			return NSC_TIMEOUT;
		}

		// codes without an old equivalent are passed through unchanged
		return sc;
	}
}
