package net.prinono.redbutton.service;

import android.app.IntentService;
import android.os.Build;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.prinono.redbutton.json.JSONResult;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Base class for services that communicate with the server and return the
 * results as a json string.
 */
public abstract class JSONService extends IntentService {

	/**
	 * Timeout for any operation performed by this service, in milliseconds. Set
	 * both for HTTPURLConnection.setConnectTimeout and
	 * HTTPURLConnection.setReadTimeout.
	 */
	public static final int TIMEOUT = 60 * 1000;

	/**
	 * Total number of attempts, including the first one.
	 */
	private static final int DEFAULT_RETRIES = 2;
	protected static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";
	protected static final String CONTENT_TYPE_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded; charset=UTF-8";

	/**
	 * Error string used in result
	 */
	public static final String RESULT_ERROR = JSONService.class.getName()
			+ ".Error";

	/**
	 * These codes are what handlers pass to ResultReceiver.send.
	 */
	public final static int RESULT_CODE_OK = 0;

	/**
	 * The server returned a negative status code
	 */
	public final static int RESULT_CODE_SERVER_ERROR = 1;

	/**
	 * Encountered a connection timeout
	 */
	public final static int RESULT_CODE_CONNECTION_ERROR = 2;

	/**
	 * Unknown error
	 */
	public final static int RESULT_CODE_OTHER_ERROR = 3;

	/**
	 * There is a newer version of the app required on the server and the client
	 * needs to upgrade.
	 */
	public final static int RESULT_CODE_NEED_UPDATE_ERROR = 4;

	protected Gson gson;

	/**
	 * One thread shared by every service instance; each request queues a disconnect task here that
	 * fires after TIMEOUT * 2 = 120000 ms.
	 */
	private static ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(
			1);

	protected JSONService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(getTag(), "Service created");

		configureConnections();
		configureCookies();

		// POST bodies are plain JSON, as the server reads them.
		GsonBuilder gb = new GsonBuilder().setPrettyPrinting()
				.disableHtmlEscaping();

		// The subclass hook runs after the defaults, so it can override them before the single
		// Gson for this instance is built.
		configureJSONBuilder(gb);

		gson = gb.create();
	}

	protected void configureCookies() {
		// A process-wide default cookie handler, installed once, so cookies are shared by every
		// HttpURLConnection in the app and kept from one service instance to the next, from API 9
		// up; below that, no handler is installed here.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD && CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager());
		}
	}

	/**
	 * @return a tag representing this service for use with logging.
	 */
	protected abstract String getTag();

	/**
	 * Allow subclasses to configure how the JSON is generated.
	 */
	protected abstract void configureJSONBuilder(GsonBuilder gb);

	protected void configureConnections() {
		// Use http keep-alive if available.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	public void doGet(URL url, List<NameValuePair> get,
			JSONResultHandler resultHandler) throws IOException {

		// Attempts are numbered 1..r, so with r = 2 a request is tried at most twice and a failure
		// on the last attempt is rethrown.
		int i = 1;
		int r = DEFAULT_RETRIES;
		while (i <= r) {

			HttpURLConnection urlConnection = null;
			ScheduledFuture killConnection = null;
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setRequestProperty("Content-Type",
						CONTENT_TYPE_X_WWW_FORM_URLENCODED);
				urlConnection.setConnectTimeout(TIMEOUT);
				urlConnection.setReadTimeout(TIMEOUT);

				// schedule a disconnect if we hit 2 times the timeout
				killConnection = scheduler.schedule(
						new ForceConnectionDisconnect(urlConnection),
						TIMEOUT * 2, TimeUnit.MILLISECONDS);

				// Send request
				BufferedOutputStream post = new BufferedOutputStream(
						urlConnection.getOutputStream());
				String data = URLEncodedUtils.format(get, "UTF-8");
				post.write(data.getBytes());
				post.close();

				if (urlConnection.getResponseCode() >= 300
						|| urlConnection.getResponseCode() < 200) {
					String errorBody = null;
					// The "\\A" delimiter makes the whole error stream one token; an empty body,
					// or none at all, leaves errorBody null.
					if (urlConnection.getErrorStream() != null) {
						Scanner scan = new Scanner(urlConnection.getErrorStream(),
								"UTF-8").useDelimiter("\\A");

						if (scan.hasNext()) {
							errorBody = scan.next();
						}
					}

					resultHandler.onHttpNotOK(urlConnection.getResponseCode(),
							urlConnection.getResponseMessage(), errorBody);
					// The handler has answered; there is no reply to read.
					break;
				}

				// Get reply
				InputStreamReader isr = new InputStreamReader(
						urlConnection.getInputStream());
				Serializable res = gson.fromJson(isr,
						resultHandler.getResultType());
				isr.close();

				if (res == null) {
					resultHandler.onNullResponse();
				} else {
					resultHandler.onResponse(res);
				}

				// Do not loop if everything went well.
				break;

			} catch (JsonParseException e) {
				if (i == r) {
					Log.e(getTag(), "Max retries reached, throwing error");
					// Parse failures leave the method as IOException, so callers handle a single
					// exception type.
					throw new IOException(e);
				} else {
					Log.e(getTag(), String.format(
							"Retrying request (%d) after error %s ", i, e));
				}
			} catch (IOException e) {
				if (i == r) {
					Log.e(getTag(), "Max retries reached, throwing error");
					throw e;
				} else {
					Log.e(getTag(), String.format(
							"Retrying request (%d) after error %s ", i, e));
				}
			} finally {
				// Cancelling keeps a finished request's disconnect task from lingering in the
				// shared queue; cancel(true) may interrupt the scheduler thread if the task is
				// already running.
				if (killConnection != null) {
					killConnection.cancel(true);
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				// Runs on break as well, but the loop is left at that point anyway.
				i++;

			}
		}
	}

	public void doPost(URL url, List<NameValuePair> get, Object post,
			Type postReplyType, JSONResultHandler resultHandler)
			throws IOException {
		int i = 1;
		int r = DEFAULT_RETRIES;
		while (i <= r) {

			HttpURLConnection urlConnection = null;
			ScheduledFuture killConnection = null;
			try {
				String geturl = url.toString()
						+ (url.toString().indexOf('?') < 0 ? '?' : '&')
						+ URLEncodedUtils.format(get, "UTF-8");
				URL u = new URL(geturl);
				urlConnection = (HttpURLConnection) u.openConnection();
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setRequestProperty("Content-Type",
						CONTENT_TYPE_JSON);
				urlConnection.setConnectTimeout(TIMEOUT);
				urlConnection.setReadTimeout(TIMEOUT);

				// schedule a disconnect if we hit 2 times the timeout
				killConnection = scheduler.schedule(
						new ForceConnectionDisconnect(urlConnection),
						TIMEOUT * 2, TimeUnit.MILLISECONDS);

				// Send request
				PrintWriter out = new PrintWriter(
						urlConnection.getOutputStream());
				// postReplyType drives serialization of post, so it must match post's actual type.
				gson.toJson(post, postReplyType, out);
				out.close();

				if (urlConnection.getResponseCode() >= 300
						|| urlConnection.getResponseCode() < 200) {
					String errorBody = null;
					if (urlConnection.getErrorStream() != null) {
						Scanner scan = new Scanner(urlConnection.getErrorStream(),
								"UTF-8").useDelimiter("\\A");

						if (scan.hasNext()) {
							errorBody = scan.next();
						}
					}

					resultHandler.onHttpNotOK(urlConnection.getResponseCode(),
							urlConnection.getResponseMessage(), errorBody);
					break;
				}

				// Get reply
				InputStreamReader isr = new InputStreamReader(
						urlConnection.getInputStream());
				Serializable res = gson.fromJson(isr,
						resultHandler.getResultType());
				isr.close();

				if (res == null) {
					resultHandler.onNullResponse();
				} else {
					resultHandler.onResponse(res);
				}

				// Do not loop if everything went well.
				break;

			} catch (JsonParseException e) {
				if (i == r) {
					Log.e(getTag(), "Max retries reached, throwing error");
					throw new IOException(e);
				} else {
					Log.e(getTag(), String.format(
							"Retrying request (%d) after error %s ", i, e));
				}
			} catch (IOException e) {
				if (i == r) {
					Log.e(getTag(), "Max retries reached, throwing error");
					throw e;
				} else {
					Log.e(getTag(), String.format(
							"Retrying request (%d) after error %s ", i, e));
				}
			} finally {
				if (killConnection != null) {
					killConnection.cancel(true);
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				i++;

			}
		}
	}

	/**
	 * JSONResultHandler is used to handle response from server. JSONService
	 * does the handling of JsonParsingException and IOException, so these
	 * jsonResultHandler is only used after a successful response.
	 * 
	 */
	public interface JSONResultHandler<T extends Serializable> {

		public Type getResultType();

		/**
		 * Handle http if the http response code is not in the 200 range.
		 * 
		 * @param httpCode
		 *            error code of the HttpURLConnection
		 * @param httpMessage
		 *            message of the HttpURLConnection
		 * @param errorBody
		 *            error stream of the HttpURLConnection
		 */
		public void onHttpNotOK(int httpCode, String httpMessage,
				String errorBody);

		/**
		 * Handle null json response
		 */
		public void onNullResponse();

		/**
		 * Handle a successful response
		 * 
		 * @param r
		 *            response
		 */
		public void onResponse(T r);
	}

	/**
	 * Clients of the App can implement this if a simple one-return code and a
	 * client resultreceiver is to be used
	 */
	public abstract class CallbackResultHandler<R extends Serializable>
			implements JSONResultHandler<JSONResult<R>> {

		protected final ResultReceiver callback;

		protected CallbackResultHandler(ResultReceiver cb) {
			this.callback = cb;
		}

		public ResultReceiver getCallback() {
			return callback;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Type getResultType() {
			// Find out JSONResult<Result> that we want to deserialize into
			// from the generic superclass of this handler.
			Type type = getClass().getGenericSuperclass();

			// try to determine return type
			if (type instanceof ParameterizedType) {
				// class is properly parameterized, determine return type.
				final ParameterizedType pt = (ParameterizedType) type;
				// The first type argument of this handler's direct generic superclass becomes R,
				// so an anonymous subclass such as new CallbackResultHandler<Foo>(cb) {}
				// deserializes into JSONResult<Foo>.
				final Type parameter = pt.getActualTypeArguments()[0];

				// Build JSONResult<PARAM>
				return new ParameterizedType() {

					@Override
					public Type[] getActualTypeArguments() {
						return new Type[] { parameter };
					}

					@Override
					public Type getOwnerType() {
						// A null owner treats JSONResult as a top-level type; Gson only needs the
						// raw type and the single argument.
						return null;
					}

					@Override
					public Type getRawType() {
						return JSONResult.class;
					}

				};

			} else {
				// Reached when the handler's class does not name R on its direct superclass, for
				// example a raw subclass or one further down a chain; the payload then falls back
				// to JSONResult<Serializable>.
				Log.e(getTag(), "Could not reliably determine return Type.");
				// Fallback by not caring about the JsonResult type
				return new TypeToken<JSONResult<Serializable>>() {
				}.getType();
			}
		}

		public abstract void onNonGenericErrorCode(int statusCode,
				String technicalDescription, String userDescription,
				String[] userDescriptionArguments, R result, ResultReceiver cb);

		public abstract void onResult(R result, ResultReceiver cb);

		@Override
		public void onHttpNotOK(int httpCode, String httpMessage,
				String errorBody) {
			String msg = "Received http code: " + httpCode + " ("
					+ httpMessage + ") with body: " + errorBody;
			Log.e(getTag(), msg);
			// The receiver gets only the code; no bundle accompanies it.
			callback.send(RESULT_CODE_OTHER_ERROR, null);
		}

		@Override
		public void onNullResponse() {
			Log.e(getTag(), "Received null response");
			callback.send(RESULT_CODE_OTHER_ERROR, null);

		}

		@Override
		public void onResponse(JSONResult<R> r) {
			// -1: non-generic error code, -2: version error
			if (r.getCode() == -1) {
				onNonGenericErrorCode(r.getCode(), r.getTechnicalDescription(),
						r.getUserDescription(), r
								.getUserDescriptionArguments(), r.getResult(),
						getCallback());

			} else if (r.getCode() == -2) {
				onVersionError(r);
			} else {
				onResult(r.getResult(), getCallback());
			}
		}

		/**
		 * Tells the callback that the device needs to update.
		 */
		public void onVersionError(JSONResult<R> r) {
			Log.e(getTag(), "Error: " + r.getUserDescription());
			callback.send(RESULT_CODE_NEED_UPDATE_ERROR, null);
		}

	}

	/**
	 * Helper class to close HTTP connections after it merely hangs for more
	 * than N seconds.
	 * 
	 * @see scheduler
	 * 
	 */
	private class ForceConnectionDisconnect implements Runnable {

		/**
		 * Held weakly so a pending disconnect task does not keep a finished connection reachable
		 * until the task fires.
		 */
		WeakReference<HttpURLConnection> urlConnection;

		public ForceConnectionDisconnect(HttpURLConnection urlConnection) {
			this.urlConnection = new WeakReference<HttpURLConnection>(
					urlConnection);
		}

		@Override
		public void run() {
			// If the connection has already been collected there is nothing left to close.
			if (urlConnection != null && urlConnection.get() != null) {
				Log.e(getTag(), "Timer thread forcing parent to quit connection");
				try {
					urlConnection.get().disconnect();
				} catch (Exception e) {
					Log.e(getTag(), "Error forcibly closing connection: " + e);
				}
				Log.e(getTag(),
						"Timer thread closed connection held by parent, exiting");

			}
		}

	}
}
