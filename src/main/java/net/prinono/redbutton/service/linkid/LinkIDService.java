/*
 * Runs LinkID account operations in the background: each incoming intent names an action, and the
 * user, application and callback travel as extras. onHandleIntent reads the credentials and
 * attribute data from those extras and dispatches to one handler per action. Most handlers build a
 * request as an ordered list of operations, post it as JSON through the inherited doPost to an
 * endpoint built from the RedButtonConfig singleton, and answer through the caller's
 * ResultReceiver. Each reply carries a result code and a Bundle; on success RESULT_RESPONSETYPE
 * names the action, so one receiver can serve several actions. Password recovery instead posts a
 * plain form.
 */
package net.prinono.redbutton.service.linkid;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import net.prinono.redbutton.R;
import net.prinono.redbutton.config.RedButtonConfig;
import net.prinono.redbutton.data.linkid.LinkIDApplication;
import net.prinono.redbutton.data.linkid.LinkIDUser;
import net.prinono.redbutton.data.linkid.auth.AuthenticationOperation;
import net.prinono.redbutton.data.linkid.auth.AuthenticationOperationAuthenticate;
import net.prinono.redbutton.data.linkid.auth.AuthenticationOperationConfirmAUA;
import net.prinono.redbutton.data.linkid.auth.AuthenticationOperationConfirmGUA;
import net.prinono.redbutton.data.linkid.auth.AuthenticationOperationConfirmIdentity;
import net.prinono.redbutton.data.linkid.auth.AuthenticationOperationGetSubscriptions;
import net.prinono.redbutton.data.linkid.auth.AuthenticationOperationRegister;
import net.prinono.redbutton.data.linkid.auth.AuthenticationOperationRequestAUA;
import net.prinono.redbutton.data.linkid.auth.AuthenticationOperationRequestGUA;
import net.prinono.redbutton.data.linkid.auth.AuthenticationOperationRequestIdentity;
import net.prinono.redbutton.data.linkid.auth.AuthenticationOperationUnsubscribe;
import net.prinono.redbutton.data.linkid.auth.AuthenticationRequest;
import net.prinono.redbutton.data.linkid.auth.AuthenticationResult;
import net.prinono.redbutton.data.linkid.config.ApplicationConfigurationOperation;
import net.prinono.redbutton.data.linkid.config.ApplicationConfigurationResult;
import net.prinono.redbutton.data.linkid.config.ConfigurationOperation;
import net.prinono.redbutton.data.linkid.config.ConfigurationRequest;
import net.prinono.redbutton.service.JSONService;
import net.prinono.safeonline.sdk.api.ws.auth.AuthenticationStatusCode;
import net.prinono.safeonline.sdk.api.ws.config.ConfigurationStatusCode;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class LinkIDService extends JSONService {

	/**
	 * Used as the log tag and returned by getTag, so the inherited code and the anonymous handlers
	 * below log under the same name.
	 */
	private static final String   TAG = LinkIDService.class.getSimpleName();

	/**
	 * Sent with a null Bundle when a handler refuses to run because login or password is null, or,
	 * for recovery, because the email is null or empty.
	 */
	public static final int RESULT_CODE_ERROR_MISSING_CREDENTIALS = -100;

	/**
	 * Prefix shared by every action, extra and result key below; senders and receivers must use
	 * these constants, since changing the prefix changes every key.
	 */
	private static final String BASE = "net.prinono.redbutton.service.linkid";
	/**
	 * Intent actions that onHandleIntent maps one-to-one onto the handler methods; an action not
	 * listed here is only logged.
	 */
	public static final String ACTION_REGISTER = BASE + ".Register";
	public static final String ACTION_AUTHENTICATE = BASE + ".Authenticate";
	public static final String ACTION_UNSUBSCRIBE = BASE + ".Unsubscribe";
	public static final String ACTION_GET_SUBSCRIPTIONS = BASE + ".GetSubscriptions";
	public static final String ACTION_REQUEST_IDENTITY = BASE + ".Identity";
	public static final String ACTION_REQUEST_APP_CONFIGURATION = BASE + ".GetConfiguration";
	public static final String ACTION_START_RECOVERY = BASE + ".Recovery";
	public static final String ACTION_GET_AUA = BASE + ".ApplicationUsageAgreement";
	public static final String ACTION_GET_GUA = BASE + ".GeneralUsageAgreement";


	/**
	 * Required extra holding the ResultReceiver; without it onHandleIntent does nothing except
	 * log, and no reply is sent.
	 */
	public static final String EXTRA_CALLBACK = BASE + ".Callback";
	/**
	 * Request extra holding a serializable LinkIDApplication; the handlers reuse the same key in
	 * their replies to echo back the application name as a String.
	 */
	public static final String EXTRA_APPLICATION = BASE + ".Application";
	/**
	 * Request extra holding a serializable LinkIDUser, the source of login, password, email and
	 * identity attributes.
	 */
	public static final String EXTRA_USER = BASE + ".LinkIDUser";

	/**
	 * Reply key whose value is the ACTION_ string of the request that produced the Bundle.
	 */
	public static final String RESULT_RESPONSETYPE = BASE + ".ResultResponseForAction";
	/**
	 * Reply keys for the serialized result objects; authentication-style replies also put the
	 * first result under RESULT_AUTHENTICATION.
	 */
	public static final String RESULT_REGISTER = BASE + ".ResultRegister";
	public static final String RESULT_AUTHENTICATION = BASE + ".ResultAuthenticate";
	public static final String RESULT_UNSUBSCRIBE = BASE + ".ResultUnsubscribe";
	public static final String RESULT_GET_SUBSCRIPTIONS = BASE + ".ResultGetSubscriptions";
	public static final String RESULT_IDENTITY = BASE + ".ResultIdentity";
	public static final String RESULT_CONFIGURATION = BASE + ".ResultConfiguration";
	public static final String RESULT_AUA = BASE + ".AUA";
	public static final String RESULT_GUA = BASE + ".GUA";



	/**
	 * The name passed to the superclass identifies this service's worker.
	 */
	public LinkIDService() {
		super("LinkIDService");
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	/**
	 * Reads timestamps from epoch-millisecond numbers and both status-code enums from URN strings
	 * via ofURN. Writes whole-valued Doubles without a fraction, so 3.0 is written as the JSON
	 * string "3" and 2.5 as "2.5"; both come out as quoted strings, not numbers, because the
	 * primitives are built from Strings.
	 */
	@Override
	protected void configureJSONBuilder(GsonBuilder builder) {
		builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
					return new Date(json.getAsJsonPrimitive().getAsLong());
			}
		});
		builder.registerTypeAdapter(AuthenticationStatusCode.class, new JsonDeserializer<AuthenticationStatusCode>() {
			@Override
			public AuthenticationStatusCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				return AuthenticationStatusCode.ofURN(json.getAsString());
			}
		});
		builder.registerTypeAdapter(ConfigurationStatusCode.class, new JsonDeserializer<ConfigurationStatusCode>() {
			@Override
			public ConfigurationStatusCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				return ConfigurationStatusCode.ofURN(json.getAsString());
			}
		});
		builder.registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
					@Override
					public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
						// Unboxes src and compares it with its truncated long value: 3.0 equals 3
						// and takes this branch, while 2.5 differs from 2 and falls through; NaN
						// never matches.
						if (src == src.longValue()) {
							return new JsonPrimitive(Long.toString(src.longValue()));
						}
						return new JsonPrimitive(Double.toString(src.doubleValue()));
					}
				});
	}


	/**
	 * Checks extras, action and callback before anything else, so an intent missing any of them
	 * gets no reply at all, only a log entry. Otherwise it collects every field any handler might
	 * need, then lets each handler use only its own subset.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "received intent: " + intent);
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		if (extras != null && action != null && extras.containsKey(EXTRA_CALLBACK)) {
			// Reply channel for every outcome below, including refused and failed requests.
			ResultReceiver callback = extras.getParcelable(EXTRA_CALLBACK);

			// Either extra may be absent; the casts assume the serialized objects have these types
			// when present.
			LinkIDUser user = (LinkIDUser)extras.getSerializable(EXTRA_USER);
			LinkIDApplication app = (LinkIDApplication) extras.getSerializable(EXTRA_APPLICATION);
			// Stays null without an application extra and is passed to the handlers as is.
			String application = null;

			String login = null;
			String password = null;
			String email = null;
			// These default to empty sets, so authenticate gets empty sets when no application, or
			// an application without them, is passed.
			Set<String> confirmedAttributes = new HashSet<String>();
			Set<String> rejectedAttributes = new HashSet<String>();
			// Stays null unless the user carries an identity; register and authenticate then
			// receive null.
			Map<String, List<List<Object>>> attributes = null;


			if (user!=null) {
				login = user.getUserName();
				password = user.getPassword();
				email = user.getEmail();
				// Converts the user's identity into the [id, value] pair form that the
				// confirm-identity operation takes.
				attributes = getAttributeValues(user);
			}
			if (app!=null) {
				application = app.getName();
				// Null sets from the application are ignored, so the empty defaults above stay in
				// place.
				if(app.getUserConfirmedAttributes()!=null){
					confirmedAttributes=app.getUserConfirmedAttributes();
				}
				if(app.getUserRejectedAttributes()!=null){
					rejectedAttributes=app.getUserRejectedAttributes();
				}
			}


		   // Recovery uses only the email and application configuration uses only the application
		   // name. The general agreement ignores the passed application and gets the LinkID name
		   // from config.
		   if (action.equals(ACTION_REGISTER)) {
			this.register(application, login, password, email, attributes, callback);
			} else if (action.equals(ACTION_AUTHENTICATE)) {
			this.authenticate(application, login, password, confirmedAttributes, rejectedAttributes, attributes, callback);
			} else if (action.equals(ACTION_UNSUBSCRIBE)) {
			this.unsubscribe(application, login, password, callback);
			} else if (action.equals(ACTION_GET_SUBSCRIPTIONS)) {
			this.getSubscriptions(application, login, password, callback);
			} else if (action.equals(ACTION_REQUEST_IDENTITY)) {
			this.requestIdentity(application, login, password, callback);
			} else if (action.equals(ACTION_REQUEST_APP_CONFIGURATION)) {
			this.requestApplicationConfig(application, callback);
  	        }   else if (action.equals(ACTION_START_RECOVERY)) {
			this.passwordRecovery(email, callback);
			} else if (action.equals(ACTION_GET_AUA)) {
			this.requestApplicationAgreement(application, login, password, callback);
			} else if (action.equals(ACTION_GET_GUA)) {
			this.requestGeneralAgreement(login, password, callback);
		  	} else {
			Log.e(TAG, "Unknown action received");
		  	}
		} else {
      		Log.e(TAG, "You did not pass the necessary params with the Intent.");
		}

	}

	/**
	 * Turns attribute name → list of maps into attribute name → list of [id, value] pairs. Entries
	 * that are null or have no "value" are dropped, a missing "id" becomes "-1", and an attribute
	 * left with no entries still maps to an empty list. Example: {"age": [{"id": "7", "value":
	 * 30}, {"value": null}]} gives {"age": [["7", 30]]}. Returns null when the user or the
	 * identity is null.
	 */
	protected Map<String, List<List<Object>>> getAttributeValues(LinkIDUser user) {

		Log.d(TAG, "getting attribute values from user, if any available");

		Map<String, List<List<Object>>> identity = null;

		if (user != null && user.getIdentity() != null) {
			Map<String, List<Map<String, Object>>> oldidentity = user.getIdentity();
			identity = new HashMap<String, List<List<Object>>>();
			for (String att : oldidentity.keySet()) {
				ArrayList<List<Object>> attributes = new ArrayList<List<Object>>();

				// Looks the attribute's list up again on each access; a null list here would
				// throw.
				for (int i = 0; i < oldidentity.get(att).size(); i++) {
					if (oldidentity.get(att).get(i) != null &&
							oldidentity.get(att).get(i).get("value") != null) {
						// each entry is [id, value]; "-1" when no id is known
						ArrayList<Object> attritems = new ArrayList<Object>(2);
						if (oldidentity.get(att).get(i).get("id") != null) {
							attritems.add(oldidentity.get(att).get(i).get("id"));
						} else {
							// Placeholder id for values that have none, so each pair always holds
							// exactly two items.
							attritems.add("-1");
						}
						attritems.add(oldidentity.get(att).get(i).get("value"));
						attributes.add(attritems);
					}
				}
				identity.put(att, attributes);
			}

		}
		return identity;
	}

	/**
	 * Requires login and password; email is not checked and goes into the credentials even when
	 * null. Registration, both agreement confirmations and the identity confirmation travel in one
	 * request, in that order. Only the first result is returned, under RESULT_REGISTER.
	 */
	protected void register(String application, String login, String password, String email, Map<String, List<List<Object>>> attributes, final ResultReceiver callback) {

		Log.d(TAG, "Register " + login + " for " + application);

		if (login != null && password != null) {


			AuthenticationRequest request = new AuthenticationRequest();
			List<AuthenticationOperation> operations = new LinkedList<AuthenticationOperation>();

			HashMap<String, String> credentials = new HashMap<String, String>();
			// Credential keys are the same URNs in every handler; the email key is used only here.
			credentials.put("urn:net:lin-k:safe-online:password:ws:auth:login", login);
			credentials.put("urn:net:lin-k:safe-online:password:ws:auth:password", password);
			credentials.put("urn:net:lin-k:safe-online:password:ws:auth:email", email);
			// "password" is passed as the authentication method for these credentials.
			operations.add(new AuthenticationOperationRegister(application, "password", credentials));

			// Runs after the register operation in the same request, so the new account accepts
			// both agreements and confirms its attributes without further round trips.
			operations.add(new AuthenticationOperationConfirmGUA());
			operations.add(new AuthenticationOperationConfirmAUA());
			operations.add(new AuthenticationOperationConfirmIdentity(attributes));
			request.setOperations(operations);

               	// actually do the POST
			try {
				// Endpoint is protocol, host, port and auth path from config. A malformed URL
				// throws MalformedURLException, an IOException, so bad config ends in the
				// connection-error branch below.
				RedButtonConfig config = RedButtonConfig.getInstance();
				URL source = new URL(config.getLinkidProto(), config.getLinkIdHost(), config.getLinkidPort(), config.getLinkidAuthPath());
				// Passed to doPost as is; the request object carries the operations.
				List<NameValuePair> params = new ArrayList<NameValuePair>(4);

			// Error codes the handler does not treat itself reach onNonGenericErrorCode and become
			// RESULT_CODE_OTHER_ERROR with the server's error descriptor. A successful call
			// reaches onResult.
			doPost(source, params, request, AuthenticationRequest.class, new CallbackResultHandler<ArrayList<AuthenticationResult>>(callback) {
						@Override
						public void onNonGenericErrorCode(int error, String errordescriptor, String msg, String[] args, ArrayList<AuthenticationResult> data, ResultReceiver callback) {
							Log.e(LinkIDService.this.getTag(), "Received error from LinkID: " + errordescriptor);
							Bundle b = new Bundle();
							b.putString(JSONService.RESULT_ERROR, errordescriptor);
							callback.send(RESULT_CODE_OTHER_ERROR, b);
						}

						@Override
						public void onResult(ArrayList<AuthenticationResult> resultdata, ResultReceiver callback) {
							// An empty or missing result list counts as a server error even though
							// the HTTP exchange itself succeeded.
							if(resultdata==null || resultdata.size()==0){
								Log.e(LinkIDService.this.getTag(), "Did not receive response for Registration request");
								Bundle b = new Bundle();
								b.putString(JSONService.RESULT_ERROR, "Did not receive response for Registration request");
								callback.send(RESULT_CODE_SERVER_ERROR, b);
							}else {
						Bundle b = new Bundle();
						b.putSerializable(RESULT_REGISTER, resultdata.get(0));
						b.putString(RESULT_RESPONSETYPE, ACTION_REGISTER);
									// Echoes the requested application name so the receiver knows
									// which application the reply is for.
									b.putString(EXTRA_APPLICATION, application);
						callback.send(RESULT_CODE_OK, b);
							}
					}
				});

		} catch (IOException e) {
				// Reports I/O failures as a connection error with the exception text under
				// RESULT_ERROR.
				Log.e(TAG, "Error: " + e);
				Bundle b = new Bundle();
				b.putString(RESULT_ERROR, e.toString());
				callback.send(RESULT_CODE_CONNECTION_ERROR, b);
		}
	} else {
			// Reached before any network work; the Bundle is null, so receivers must not read
			// extras for this code.
			Log.e(getTag(), "Must provide a password and login");
			callback.send(RESULT_CODE_ERROR_MISSING_CREDENTIALS, null);
	}
	}

	/**
	 * Authenticates the user for the application and confirms agreements and attributes in one
	 * request. confirmedAttributes and rejectedAttributes are the attribute names the user accepted
	 * or rejected.
	 */
	protected void authenticate(String application, String login, String password, Set<String> confirmedAttributes,
								Set<String> rejectedAttributes, Map<String, List<List<Object>>> attributes, final ResultReceiver callback) {
		// Only the credentials are checked; the attribute sets come in as empty defaults from
		// onHandleIntent when nothing was given.
		Log.d(TAG, "Authenticate " + login + " for " + application);

		if (login != null && password != null) {


		AuthenticationRequest request = new AuthenticationRequest();
		List<AuthenticationOperation> operations = new LinkedList<AuthenticationOperation>();

		HashMap<String, String> credentials = new HashMap<String, String>();
		credentials.put("urn:net:lin-k:safe-online:password:ws:auth:login", login);
		credentials.put("urn:net:lin-k:safe-online:password:ws:auth:password", password);


	    // Must stay first in the list: the cast below fetches it by index 0.
	    operations.add(new AuthenticationOperationAuthenticate(application, "password", credentials));
		operations.add(new AuthenticationOperationConfirmGUA());
		operations.add(new AuthenticationOperationConfirmAUA());
		// Carries accepted names, rejected names and the [id, value] pairs together, after both
		// agreement confirmations.
		operations.add(new AuthenticationOperationConfirmIdentity(confirmedAttributes, rejectedAttributes, attributes));
			// With no attribute values and no rejected names, the authenticate operation's
			// continue flag is set to false. Example: attributes null and rejectedAttributes empty
			// sets it; one rejected name leaves it unchanged. Confirmed names alone do not affect
			// this test.
			if((attributes==null || attributes.size()==0) && (rejectedAttributes==null || rejectedAttributes.size()==0)){
				((AuthenticationOperationAuthenticate)operations.get(0)).setContinueOperations(false);
			}
		request.setOperations(operations);

		// actually do the POST
		try {
			RedButtonConfig config = RedButtonConfig.getInstance();
			URL source = new URL(config.getLinkidProto(), config.getLinkIdHost(), config.getLinkidPort(), config.getLinkidAuthPath());
			List<NameValuePair> params = new ArrayList<NameValuePair>(4);

			doPost(source, params, request, AuthenticationRequest.class, new CallbackResultHandler<ArrayList<AuthenticationResult>>(callback) {
					@Override
					public void onNonGenericErrorCode(int error, String errordescriptor, String msg, String[] args, ArrayList<AuthenticationResult> data, ResultReceiver callback) {
						Log.e(LinkIDService.this.getTag(), "Received error from LinkID: " + errordescriptor);
						Bundle b = new Bundle();
						b.putString(JSONService.RESULT_ERROR, errordescriptor);
						callback.send(RESULT_CODE_OTHER_ERROR, b);
					}

					@Override
					public void onResult(ArrayList<AuthenticationResult> resultdata, ResultReceiver callback) {
						if(resultdata==null || resultdata.size()==0){
							Log.e(LinkIDService.this.getTag(), "Did not receive response for authentication request");
							Bundle b = new Bundle();
							b.putString(JSONService.RESULT_ERROR, "Did not receive response for authentication request");
							callback.send(RESULT_CODE_SERVER_ERROR, b);
						}else {
							Bundle b = new Bundle();
							// Only the first result, that of the authenticate operation, is
							// returned, although four operations were sent.
							b.putSerializable(RESULT_AUTHENTICATION, resultdata.get(0));
							b.putString(RESULT_RESPONSETYPE, ACTION_AUTHENTICATE);
							b.putString(EXTRA_APPLICATION, application);
							callback.send(RESULT_CODE_OK, b);
						}
				}
			});

		} catch (IOException e) {
			Log.e(TAG, "Error: " + e);
			Bundle b = new Bundle();
			b.putString(RESULT_ERROR, e.toString());
			callback.send(RESULT_CODE_CONNECTION_ERROR, b);
		}
		} else {
		Log.e(getTag(), "Must provide a password and login");
		callback.send(RESULT_CODE_ERROR_MISSING_CREDENTIALS, null);
				}
	}

	/**
	 * Uses a plain form POST instead of doPost, sending only the email to the recovery path.
	 * Success is judged by the HTTP status alone, and the reply holds only RESULT_RESPONSETYPE.
	 */
	protected void passwordRecovery(String email, ResultReceiver callback) {
		Log.d(TAG, "recover password for " + email);

		// An empty string is refused like null and answered with the missing-credentials code.
		if (email != null && email.length()!=0) {

		try {
			RedButtonConfig config = RedButtonConfig.getInstance();
			URL source = new URL(config.getLinkidProto(), config.getLinkIdHost(), config.getLinkidPort(), config.getLinkidRecoveryPath());

			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("email", email));

			HttpURLConnection urlConnection = null;
				try {
					// Inner try exists so the finally below disconnects on every path, including
					// the early return and thrown IOExceptions.
					urlConnection = (HttpURLConnection) source.openConnection();
					urlConnection.setDoOutput(true);
					// Chunk length 0 selects the default chunk size, so the body length need not
					// be known before writing.
					urlConnection.setChunkedStreamingMode(0);
					urlConnection.setDoInput(true);
					urlConnection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");

					BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
					// Encodes the single pair as the form body, with the email percent-encoded.
					out.write(URLEncodedUtils.format(params, "UTF-8").getBytes());
					// The body must be written and closed before the status is read;
					// getResponseCode waits for the server's answer.
					out.close();

					// Only 200 to 299 count as success: 204 passes, while 302 or 404 take this
					// error path.
					if (urlConnection.getResponseCode()>=300 || urlConnection.getResponseCode()<200) {
						String body=null;
							// The \A delimiter makes next() return the whole error body in one
							// token. A response without a body has no error stream.
							if (urlConnection.getErrorStream() != null) {
								// The \A delimiter matches only at input start, so next() returns
								// the whole remaining stream as one token.
								Scanner s = new Scanner(urlConnection.getErrorStream(), "UTF-8").useDelimiter("\\A");
								if(s.hasNext()){
									body=s.next();
								}
							}
						String msg="Received http code: "+urlConnection.getResponseCode()+" ("+urlConnection.getResponseMessage()+") with body: "+body;
						Log.e(getTag(), msg);
						// Server failures here send a null Bundle; the status and body go only to
						// the log.
						callback.send(RESULT_CODE_SERVER_ERROR, null);
						// Returning inside the try still runs the finally, so the connection is
						// always released.
						return;
					}
					Bundle b = new Bundle();
					b.putString(RESULT_RESPONSETYPE, ACTION_START_RECOVERY);
					callback.send(RESULT_CODE_OK, b);
				} finally {
					if(urlConnection != null)
						urlConnection.disconnect();
				}

		} catch (IOException e) {
			// Catches failures while opening, writing or reading the status, as well as a
			// malformed URL.
			Log.e(TAG, "Error: " + e);
			Bundle b = new Bundle();
			b.putString(RESULT_ERROR, e.toString());
			callback.send(RESULT_CODE_CONNECTION_ERROR, b);
		}
		} else {
			Log.e(getTag(), "Must provide an email");
			callback.send(RESULT_CODE_ERROR_MISSING_CREDENTIALS, null);
		}
	}

	/**
	 * Sends an authenticate operation followed by an identity request in one call. The reply needs
	 * at least two results: index 0 goes under RESULT_AUTHENTICATION and index 1 under
	 * RESULT_IDENTITY.
	 */
	protected void requestIdentity(String application, String login, String password, final ResultReceiver callback) {
		Log.d(TAG, "Identity of " + login + " for " + application);
		if (login != null && password != null) {

		AuthenticationRequest request = new AuthenticationRequest();
		List<AuthenticationOperation> operations = new LinkedList<AuthenticationOperation>();

		HashMap<String, String> credentials = new HashMap<String, String>();
			credentials.put("urn:net:lin-k:safe-online:password:ws:auth:login", login);
			credentials.put("urn:net:lin-k:safe-online:password:ws:auth:password", password);
		operations.add(new AuthenticationOperationAuthenticate(application, "password", credentials));
		operations.add(new AuthenticationOperationRequestIdentity());
		request.setOperations(operations);

		// actually do the POST
		try {
			RedButtonConfig config = RedButtonConfig.getInstance();
			URL source = new URL(config.getLinkidProto(), config.getLinkIdHost(), config.getLinkidPort(), config.getLinkidAuthPath());
			List<NameValuePair> params = new ArrayList<NameValuePair>(4);

			doPost(source, params, request, AuthenticationRequest.class, new CallbackResultHandler<ArrayList<AuthenticationResult>>(callback) {
				@Override
				public void onNonGenericErrorCode(int error, String errordescriptor, String msg, String[] args, ArrayList<AuthenticationResult> data, ResultReceiver callback) {
					Log.e(LinkIDService.this.getTag(), "Received error from LinkID: " + errordescriptor);
					Bundle b = new Bundle();
					b.putString(JSONService.RESULT_ERROR, errordescriptor);
					callback.send(RESULT_CODE_OTHER_ERROR, b);
				}

				@Override
				public void onResult(ArrayList<AuthenticationResult> resultdata, ResultReceiver callback) {
					// Fewer than two results is a server error. Example: a single result yields
					// "Response for identity request contained only: 1 results".
					if (resultdata==null||resultdata.size()<2) {
						Log.e(LinkIDService.this.getTag(), "Did not receive response for request");
						Bundle b = new Bundle();
						if(resultdata==null) {
							b.putString(JSONService.RESULT_ERROR, "Did not receive response for identity request");
						}else{
							b.putString(JSONService.RESULT_ERROR, "Response for identity request contained only: " +resultdata.size()+" results");
						}
						callback.send(RESULT_CODE_SERVER_ERROR, b);
					} else {
					Bundle b = new Bundle();
					b.putSerializable(RESULT_AUTHENTICATION, resultdata.get(0));
					b.putSerializable(RESULT_IDENTITY, resultdata.get(1));
					b.putString(RESULT_RESPONSETYPE, ACTION_REQUEST_IDENTITY);
					b.putString(EXTRA_APPLICATION, application);
					callback.send(RESULT_CODE_OK, b);
				}
				}
			});

		} catch (IOException e) {
			Log.e(TAG, "Error: " + e);
			Bundle b = new Bundle();
			b.putString(RESULT_ERROR, e.toString());
			callback.send(RESULT_CODE_CONNECTION_ERROR, b);
			 }
		} else {
			Log.e(getTag(), "Must provide a password and login");
			callback.send(RESULT_CODE_ERROR_MISSING_CREDENTIALS, null);
				}
	}

	/**
	 * A single unsubscribe operation carries both the credentials and the application, so no
	 * separate authenticate step is sent.
	 */
	protected void unsubscribe(String application, String login, String password, final ResultReceiver callback) {
		Log.d(TAG, "Unsubscribe " + login + " for " + application);

		if (login != null && password != null) {


		AuthenticationRequest request = new AuthenticationRequest();
		List<AuthenticationOperation> operations = new LinkedList<AuthenticationOperation>();

		HashMap<String, String> credentials = new HashMap<String, String>();
			credentials.put("urn:net:lin-k:safe-online:password:ws:auth:login", login);
			credentials.put("urn:net:lin-k:safe-online:password:ws:auth:password", password);
		operations.add(new AuthenticationOperationUnsubscribe(application, "password", credentials));
		request.setOperations(operations);

		// actually do the POST
		try {
			RedButtonConfig config = RedButtonConfig.getInstance();
			URL source = new URL(config.getLinkidProto(), config.getLinkIdHost(), config.getLinkidPort(), config.getLinkidAuthPath());
			List<NameValuePair> params = new ArrayList<NameValuePair>(4);

			doPost(source, params, request, AuthenticationRequest.class, new CallbackResultHandler<ArrayList<AuthenticationResult>>(callback) {
				@Override
				public void onNonGenericErrorCode(int error, String errordescriptor, String msg, String[] args, ArrayList<AuthenticationResult> data, ResultReceiver callback) {
					Log.e(LinkIDService.this.getTag(), "Received error from LinkID: " + errordescriptor);
					Bundle b = new Bundle();
					b.putString(JSONService.RESULT_ERROR, errordescriptor);
					callback.send(RESULT_CODE_OTHER_ERROR, b);
				}

				@Override
				public void onResult(ArrayList<AuthenticationResult> resultdata, ResultReceiver callback) {
					if (resultdata==null||resultdata.size()==0) {
						Log.e(LinkIDService.this.getTag(), "Did not receive response for request");
						Bundle b = new Bundle();
						b.putString(JSONService.RESULT_ERROR, "Did not receive response for unsubscribe request");
						callback.send(RESULT_CODE_SERVER_ERROR, b);
					} else {
						Bundle b = new Bundle();
						b.putSerializable(RESULT_UNSUBSCRIBE, resultdata.get(0));
						b.putString(RESULT_RESPONSETYPE, ACTION_UNSUBSCRIBE);
						b.putString(EXTRA_APPLICATION, application);
						callback.send(RESULT_CODE_OK, b);
					}
				}

			});

		} catch (IOException e) {
			Log.e(TAG, "Error: " + e);
			Bundle b = new Bundle();
			b.putString(RESULT_ERROR, e.toString());
			callback.send(RESULT_CODE_CONNECTION_ERROR, b);
		}
		} else {
			Log.e(getTag(), "Must provide a password and login");
			callback.send(RESULT_CODE_ERROR_MISSING_CREDENTIALS, null);
		}
	}


	/**
	 * Like unsubscribe, one operation carries credentials and application; the first result goes
	 * under RESULT_GET_SUBSCRIPTIONS.
	 */
	protected void getSubscriptions(String application, String login, String password, final ResultReceiver callback) {
		Log.d(TAG, "Get subscriptions of " + login + " for " + application);
		if (login != null && password != null) {


		AuthenticationRequest request = new AuthenticationRequest();
		List<AuthenticationOperation> operations = new LinkedList<AuthenticationOperation>();

		HashMap<String, String> credentials = new HashMap<String, String>();
			credentials.put("urn:net:lin-k:safe-online:password:ws:auth:login", login);
			credentials.put("urn:net:lin-k:safe-online:password:ws:auth:password", password);
		operations.add(new AuthenticationOperationGetSubscriptions(application, "password", credentials));
		request.setOperations(operations);

		// actually do the POST
		try {
			RedButtonConfig config = RedButtonConfig.getInstance();
			URL source = new URL(config.getLinkidProto(), config.getLinkIdHost(), config.getLinkidPort(), config.getLinkidAuthPath());
			List<NameValuePair> params = new ArrayList<NameValuePair>(4);

			doPost(source, params, request, AuthenticationRequest.class, new CallbackResultHandler<ArrayList<AuthenticationResult>>(callback) {
				@Override
				public void onNonGenericErrorCode(int error, String errordescriptor, String msg, String[] args, ArrayList<AuthenticationResult> data, ResultReceiver callback) {
					Log.e(LinkIDService.this.getTag(), "Received error from LinkID: " + errordescriptor);
					Bundle b = new Bundle();
					b.putString(JSONService.RESULT_ERROR, errordescriptor);
					callback.send(RESULT_CODE_OTHER_ERROR, b);
				}

				@Override
				public void onResult(ArrayList<AuthenticationResult> resultdata, ResultReceiver callback) {
					if (resultdata==null || resultdata.size()==0) {
						Log.e(LinkIDService.this.getTag(), "Did not receive response for request");
						Bundle b = new Bundle();
						b.putString(JSONService.RESULT_ERROR, "Did not receive response for getsubscriptions request");
						callback.send(RESULT_CODE_SERVER_ERROR, b);
					} else {
					Bundle b = new Bundle();
					b.putSerializable(RESULT_GET_SUBSCRIPTIONS, resultdata.get(0));
					b.putString(RESULT_RESPONSETYPE, ACTION_GET_SUBSCRIPTIONS);
					b.putString(EXTRA_APPLICATION, application);
					callback.send(RESULT_CODE_OK, b);
				}
				}
			});

		} catch (IOException e) {
			Log.e(TAG, "Error: " + e);
			Bundle b = new Bundle();
			b.putString(RESULT_ERROR, e.toString());
			callback.send(RESULT_CODE_CONNECTION_ERROR, b);
		}
		} else {
			Log.e(getTag(), "Must provide a password and login");
			callback.send(RESULT_CODE_ERROR_MISSING_CREDENTIALS, null);
	}
	}

	/**
	 * Needs no credentials and uses the configuration path and ConfigurationRequest instead of the
	 * auth endpoint. The application name is not checked and may be null when no application extra
	 * was sent.
	 */
	protected void requestApplicationConfig(String application, final ResultReceiver callback) {
		Log.d(TAG, "Get app config for " + application);


		ConfigurationRequest request = new ConfigurationRequest();
		List<ConfigurationOperation> operations = new LinkedList<ConfigurationOperation>();
		operations.add(new ApplicationConfigurationOperation(application));
		request.setOperations(operations);

		try {
			RedButtonConfig config = RedButtonConfig.getInstance();
			URL source = new URL(config.getLinkidProto(), config.getLinkIdHost(), config.getLinkidPort(), config.getLinkidConfigPath());
			List<NameValuePair> params = new ArrayList<NameValuePair>(4);

			// Results deserialize as ApplicationConfigurationResult, and the status-code adapter
			// for ConfigurationStatusCode registered above applies to them.
			doPost(source, params, request, ConfigurationRequest.class, new CallbackResultHandler<ArrayList<ApplicationConfigurationResult>>(callback) {
				@Override
				public void onNonGenericErrorCode(int error, String errordescriptor, String msg, String[] args, ArrayList<ApplicationConfigurationResult> data, ResultReceiver callback) {
					Log.e(LinkIDService.this.getTag(), "Received error from LinkID: " + errordescriptor);
					Bundle b = new Bundle();
					b.putString(JSONService.RESULT_ERROR, errordescriptor);
					callback.send(RESULT_CODE_OTHER_ERROR, b);
				}

				@Override
				public void onResult(ArrayList<ApplicationConfigurationResult> resultdata, ResultReceiver callback) {
					if (resultdata==null || resultdata.size()==0) {
						Log.e(LinkIDService.this.getTag(), "Did not receive response for configuration request");
						Bundle b = new Bundle();
						b.putString(JSONService.RESULT_ERROR, "Did not receive response for applicationconfig request");
						callback.send(RESULT_CODE_SERVER_ERROR, b);
					} else {
					Bundle b = new Bundle();
					b.putSerializable(RESULT_CONFIGURATION, resultdata.get(0));
					b.putString(RESULT_RESPONSETYPE, ACTION_REQUEST_APP_CONFIGURATION);
					b.putString(EXTRA_APPLICATION, application);
					callback.send(RESULT_CODE_OK, b);
				}
				}
			});

		} catch (IOException e) {
			Log.e(TAG, "Error: " + e);
			Bundle b = new Bundle();
			b.putString(RESULT_ERROR, e.toString());
			callback.send(RESULT_CODE_CONNECTION_ERROR, b);
		}
	}

	/**
	 * Authenticates against the LinkID application name taken from config rather than a
	 * caller-supplied one. It then asks for the general agreement in the language code from the
	 * app's string resources. Login and password are not checked here; null values go into the
	 * credentials map as given.
	 */
	protected void requestGeneralAgreement(String login, String password, final ResultReceiver callback) {
		Log.d(TAG, "Get general usage agreement.");

		AuthenticationRequest request = new AuthenticationRequest();
		List<AuthenticationOperation> operations = new LinkedList<AuthenticationOperation>();

		HashMap<String, String> credentials = new HashMap<String, String>();
		credentials.put("urn:net:lin-k:safe-online:password:ws:auth:login", login);
		credentials.put("urn:net:lin-k:safe-online:password:ws:auth:password", password);
		operations.add(new AuthenticationOperationAuthenticate(RedButtonConfig.getInstance().getRedButtonLinkIDName(), "password", credentials));
		operations.add(new AuthenticationOperationRequestGUA(getString(R.string.general_languagecode)));
		request.setOperations(operations);

		// actually do the POST
		try {
			RedButtonConfig config = RedButtonConfig.getInstance();
			URL source = new URL(config.getLinkidProto(), config.getLinkIdHost(), config.getLinkidPort(), config.getLinkidAuthPath());
			List<NameValuePair> params = new ArrayList<NameValuePair>(4);

			doPost(source, params, request, AuthenticationRequest.class, new CallbackResultHandler<ArrayList<AuthenticationResult>>(callback) {
				@Override
				public void onNonGenericErrorCode(int error, String errordescriptor, String msg, String[] args, ArrayList<AuthenticationResult> data, ResultReceiver callback) {
					Log.e(LinkIDService.this.getTag(), "Received error from LinkID: " + errordescriptor);
					Bundle b = new Bundle();
					b.putString(JSONService.RESULT_ERROR, errordescriptor);
					callback.send(RESULT_CODE_OTHER_ERROR, b);
				}

				@Override
				public void onResult(ArrayList<AuthenticationResult> resultdata, ResultReceiver callback) {
					// Both results are required: the authentication result at index 0 and the
					// agreement at index 1.
					if (resultdata==null || resultdata.size()<2) {
						Log.e(LinkIDService.this.getTag(), "Did not receive response for request");
						Bundle b = new Bundle();
						b.putString(JSONService.RESULT_ERROR, "Did not receive response for GA request");
						callback.send(RESULT_CODE_SERVER_ERROR, b);
					} else {
					Bundle b = new Bundle();
					b.putSerializable(RESULT_AUTHENTICATION, resultdata.get(0));
					b.putSerializable(RESULT_GUA, resultdata.get(1));
					b.putString(RESULT_RESPONSETYPE, ACTION_GET_GUA);
					// Unlike the application-specific replies, this Bundle carries no application
					// name.
					callback.send(RESULT_CODE_OK, b);
				}
			}
			});

		} catch (IOException e) {
			Log.e(TAG, "Error: " + e);
			Bundle b = new Bundle();
			b.putString(RESULT_ERROR, e.toString());
			callback.send(RESULT_CODE_CONNECTION_ERROR, b);
		}
	}

	/**
	 * Same two-step request as the general agreement, but for the given application. It asks for
	 * the application agreement in the resource language code; the agreement result goes under
	 * RESULT_AUA.
	 */
	protected void requestApplicationAgreement(String application, String login, String password, final ResultReceiver callback) {
	Log.d(TAG, "Get general usage agreement.");

	AuthenticationRequest request = new AuthenticationRequest();
	List<AuthenticationOperation> operations = new LinkedList<AuthenticationOperation>();

	HashMap<String, String> credentials = new HashMap<String, String>();
		credentials.put("urn:net:lin-k:safe-online:password:ws:auth:login", login);
		credentials.put("urn:net:lin-k:safe-online:password:ws:auth:password", password);

		operations.add(new AuthenticationOperationAuthenticate(application, "password", credentials));
		operations.add(new AuthenticationOperationRequestAUA(this.getString(R.string.general_languagecode)));
	request.setOperations(operations);

		// actually do the POST
		try {
			RedButtonConfig config = RedButtonConfig.getInstance();
			URL source = new URL(config.getLinkidProto(), config.getLinkIdHost(), config.getLinkidPort(), config.getLinkidAuthPath());
			List<NameValuePair> params = new ArrayList<NameValuePair>(4);

			doPost(source, params, request, AuthenticationRequest.class, new CallbackResultHandler<ArrayList<AuthenticationResult>>(callback) {
				@Override
				public void onNonGenericErrorCode(int error, String errordescriptor, String msg, String[] args, ArrayList<AuthenticationResult> data, ResultReceiver callback) {
					Log.e(LinkIDService.this.getTag(), "Received error from LinkID: " + errordescriptor);
					Bundle b = new Bundle();
					b.putString(JSONService.RESULT_ERROR, errordescriptor);
					callback.send(RESULT_CODE_OTHER_ERROR, b);
				}

				@Override
				public void onResult(ArrayList<AuthenticationResult> resultdata, ResultReceiver callback) {
					// Fewer than two results means the agreement is missing, and this is reported
					// as a server error.
					if (resultdata==null||resultdata.size()<2) {
						Log.e(LinkIDService.this.getTag(), "Did not receive response for request");
						Bundle b = new Bundle();
						b.putString(JSONService.RESULT_ERROR, "Did not receive response for AA request");
						callback.send(RESULT_CODE_SERVER_ERROR, b);
					} else {
					Bundle b = new Bundle();
					b.putSerializable(RESULT_AUTHENTICATION, resultdata.get(0));
					b.putSerializable(RESULT_AUA, resultdata.get(1));
					b.putString(RESULT_RESPONSETYPE, ACTION_GET_AUA);
								callback.send(RESULT_CODE_OK, b);
				}
			}
			});

		} catch (IOException e) {
			Log.e(TAG, "Error: " + e);
			Bundle b = new Bundle();
			b.putString(RESULT_ERROR, e.toString());
			callback.send(RESULT_CODE_CONNECTION_ERROR, b);
		}
	}

	/**
	 * Sets the standard http.keepAlive system property to false. The setting applies to the whole
	 * process, so later HttpURLConnection requests open fresh connections instead of reusing
	 * pooled ones.
	 */
	@Override
	protected void configureConnections() {
		System.setProperty("http.keepAlive", "false");

	}


}
