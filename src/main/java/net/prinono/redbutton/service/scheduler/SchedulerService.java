/*
 * Runs scheduler requests handed over in Intents and reports each outcome to the ResultReceiver
 * passed in the Intent. onHandleIntent checks for an action, extras and a callback, then calls
 * getSchedule or getImage. Both build the scheduler URL from RedButtonConfig and send a GET
 * through the inherited doGet. Each supplies a CallbackResultHandler whose overrides turn the
 * parsed response, or scheduler-specific error text, into result codes and bundles.
 * configureJSONBuilder tells the Gson builder how to read dates and byte arrays, and getImage
 * shares images across calls through the ImageCache singleton, opening it on demand.
 */
package net.prinono.redbutton.service.scheduler;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.prinono.redbutton.config.RedButtonConfig;
import net.prinono.redbutton.data.scheduler.Reservation;
import net.prinono.redbutton.data.scheduler.Schedule;
import net.prinono.redbutton.service.JSONService;
import net.prinono.redbutton.util.ImageCache;
import net.prinono.redbutton.util.Utils;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SchedulerService extends JSONService {

    private static final String TAG = SchedulerService.class.getSimpleName();

    /**
     * Every extra, action and result key below is this prefix plus a suffix.
     */
    private static final String BASE = "net.prinono.redbutton.service.scheduler";

    // -------------------------------------------------------------------------------
    // INTENT PARAMS
    // -------------------------------------------------------------------------------
    public static final String EXTRA_SAML_ASSERTION = BASE + ".Assertion";
    public static final String EXTRA_CHANNEL = BASE + ".Channel";
    /**
     * Used both as the request extra and as the result key that carries the promotion name back
     * with an image.
     */
    public static final String EXTRA_PROMOTION = BASE + ".Promotion";
    public static final String EXTRA_CALLBACK = BASE + ".Callback";

    // -------------------------------------------------------------------------------
    // INTENT ACTIONS
    // -------------------------------------------------------------------------------
    public static final String ACTION_GET_SCHEDULE = BASE + ".GetSchedule";
    public static final String ACTION_GET_IMAGE = BASE + ".GetImage";

    // -------------------------------------------------------------------------------
    // RESULT CODES AND VALUES
    // -------------------------------------------------------------------------------
    public static final int RESULT_CODE_CHANNEL_ERROR = 5;
    /**
     * Both scheduler codes are sent with a null bundle. They must not equal any JSONService code,
     * because AbstractSchedulerResponder switches on both sets and Java rejects duplicate case
     * labels.
     */
    public static final int RESULT_CODE_RESERVATION_ERROR = 6;

    public static final String RESULT_SCHEDULE = BASE + ".ResultSchedule";
    /**
     * Key for the decoded Bitmap. The responder treats a success bundle that has this key but no
     * RESULT_SCHEDULE as an image result.
     */
    public static final String RESULT_IMAGE = BASE + ".ResultData";

    // -------------------------------------------------------------------------------
    // NON-GENERIC ERROR CODES
    // -------------------------------------------------------------------------------
    private static final String MISSING_PROMOTION = "server.error.promotion";
    /**
     * Compared with the user description of a non-generic server error: the promotion text maps to
     * RESULT_CODE_RESERVATION_ERROR and the channel text to RESULT_CODE_CHANNEL_ERROR.
     */
    private static final String MISSING_CHANNEL = "server.error.channel";

    public SchedulerService() {
        super(TAG);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void configureJSONBuilder(GsonBuilder jsonBuilder) {
        // Dates arrive as JSON numbers read as milliseconds since the epoch, so 0 is the epoch
        // itself. A non-primitive value makes getAsJsonPrimitive throw.
        jsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        });
        // Byte arrays arrive as Base64 text; an empty string yields a zero-length array without
        // calling the decoder.
        jsonBuilder.registerTypeAdapter(byte[].class, new JsonDeserializer<byte[]>() {
            @Override
            public byte[] deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                String encoded = jsonElement.getAsJsonPrimitive().getAsString();
                if (encoded != null && encoded.length() > 0) {
                    return Base64.decodeBase64(encoded.getBytes());
                } else {
                    return new byte[0];
                }
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "received call");
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        // The callback extra is required because every outcome is reported through it. Without an
        // action, extras or callback, the request is only logged and dropped.
        if ((extras != null) && (action != null) && (extras.containsKey(EXTRA_CALLBACK) == true)) {
            ResultReceiver callback = extras.getParcelable(EXTRA_CALLBACK);

            // Missing assertion, channel or promotion extras are passed on as null; only getImage
            // uses the promotion.
            String assertion = extras.getString(EXTRA_SAML_ASSERTION);
            String channel = extras.getString(EXTRA_CHANNEL);
            String promotion = extras.getString(EXTRA_PROMOTION);

            if (action.equals(ACTION_GET_SCHEDULE)) {
                getSchedule(assertion, channel, callback);
            } else if (action.equals(ACTION_GET_IMAGE)) {
                getImage(assertion, channel, promotion, callback);
            } else {
                Log.e(TAG, "Unknown action received");
            }
        } else {
            Log.e(TAG, "You did not pass the necessary params with the Intent.");
        }
    }

    protected void getSchedule(String assertion, String channel, ResultReceiver callback) {

        try {
            RedButtonConfig config = RedButtonConfig.getInstance();
            // The URL parts come from RedButtonConfig. A bad combination throws
            // MalformedURLException, which is an IOException, and is reported as a connection
            // error below.
            URL url = new URL(config.getSchedulerProto(), config.getSchedulerHost(), config.getSchedulerPort(), config.getSchedulerPath());
            List<NameValuePair> params = new ArrayList<NameValuePair>(4);
            params.add(new BasicNameValuePair("SAMLAssertion", assertion));
            params.add(new BasicNameValuePair("operation", "schedule"));
            params.add(new BasicNameValuePair("channel", channel));

            // The handler receives the callback at construction and is handed it again in each
            // override it implements.
            CallbackResultHandler<Schedule> handler = new CallbackResultHandler<Schedule>(callback) {
                @Override
                public void onNonGenericErrorCode(int code, String techDescription, String userDescription, String[] params, Schedule result, ResultReceiver callback) {
                    // Only the two known descriptions are mapped; any other non-generic error
                    // sends nothing from this override.
                    if (MISSING_PROMOTION.equals(userDescription)) {
                        callback.send(RESULT_CODE_RESERVATION_ERROR, null);
                    } else if (MISSING_CHANNEL.equals(userDescription)) {
                        callback.send(RESULT_CODE_CHANNEL_ERROR, null);
                    }
                }

                @Override
                public void onResult(Schedule result, ResultReceiver callback) {
                    Bundle resultData = new Bundle();
                    resultData.putSerializable(RESULT_SCHEDULE, result);
                    // RESULT_SCHEDULE is the key AbstractSchedulerResponder checks first.
                    callback.send(RESULT_CODE_OK, resultData);
                }
            };
            doGet(url, params, handler);

        } catch (IOException e) {
            Log.e(TAG, "Error: " + e + " " + e.getStackTrace());
            Bundle resultData = new Bundle();
            resultData.putString(RESULT_ERROR, e.toString());
            // The exception text becomes the connection-error message under RESULT_ERROR.
            callback.send(RESULT_CODE_CONNECTION_ERROR, resultData);
        }
    }

    protected void getImage(String assertion, String channel, String promotionName, ResultReceiver callback) {

        // The shared cache is opened with the application context whenever it is found closed.
        if (ImageCache.getInstance().isClosed())
            ImageCache.getInstance().open(getApplicationContext());

        // A cache hit answers without any network call by decoding the stored low-resolution
        // bytes.
        if (ImageCache.getInstance().contains(promotionName)) {
            byte[] lowResByteArray = ImageCache.getInstance().get(promotionName);
            Bitmap lowResImage = Utils.decodeImage(lowResByteArray);

            Bundle resultData = new Bundle();
            resultData.putParcelable(RESULT_IMAGE, lowResImage);
            resultData.putString(EXTRA_PROMOTION, promotionName);
            callback.send(RESULT_CODE_OK, resultData);
        } else {
            try {
                RedButtonConfig config = RedButtonConfig.getInstance();
                URL url = new URL(config.getSchedulerProto(), config.getSchedulerHost(), config.getSchedulerPort(), config.getSchedulerPath());
                List<NameValuePair> params = new ArrayList<NameValuePair>(4);
                params.add(new BasicNameValuePair("SAMLAssertion", assertion));
                // operation=promotion with lowRes=true asks for a Reservation whose promotion
                // holds the low-resolution image.
                params.add(new BasicNameValuePair("operation", "promotion"));
                params.add(new BasicNameValuePair("channel", channel));
                params.add(new BasicNameValuePair("promotion", promotionName));
                params.add(new BasicNameValuePair("lowRes", "true"));

                CallbackResultHandler<Reservation> handler = new CallbackResultHandler<Reservation>(callback) {
                    @Override
                    public void onNonGenericErrorCode(int code, String techDescription, String userDescription, String[] params, Reservation result, ResultReceiver callback) {
                        if (MISSING_PROMOTION.equals(userDescription)) {
                            callback.send(RESULT_CODE_RESERVATION_ERROR, null);
                        } else if (MISSING_CHANNEL.equals(userDescription)) {
                            callback.send(RESULT_CODE_CHANNEL_ERROR, null);
                        }
                    }

                    @Override
                    public void onResult(Reservation result, ResultReceiver callback) {
                        // The image is cached under the name returned in the response, while the
                        // hit branch above looks up the requested name. Later calls hit only when
                        // the two match.
                        byte[] image = result.getPromotion().getLowResImage();
                        // This runs after the network request, apart from the opening check at the
                        // start of getImage, so the cache state is checked again before the put.
                        if (ImageCache.getInstance().isClosed())
                            ImageCache.getInstance().open(SchedulerService.this.getApplicationContext());
                        ImageCache.getInstance().put(result.getPromotion().getName(), image);
                        Bitmap img = Utils.decodeImage(image);
                        // DENSITY_NONE stops Android from scaling the bitmap for screen density
                        // when it is drawn.
                        img.setDensity(Bitmap.DENSITY_NONE);
                        Bundle resultData = new Bundle();
                        resultData.putParcelable(RESULT_IMAGE, img);
                        resultData.putString(EXTRA_PROMOTION, result.getPromotion().getName());
                        callback.send(RESULT_CODE_OK, resultData);

                        // clean up!
                        result.getPromotion().setImage(null);
                        // Drops the promotion's full image and sub-image references after the
                        // result is sent. System.gc only asks the VM to collect.
                        result.getPromotion().setSubImage(null);
                        System.gc();
                    }
                };
                doGet(url, params, handler);
            } catch (IOException e) {
                // Reported the same way as in getSchedule: the exception text under RESULT_ERROR
                // with the connection-error code.
                Log.e(TAG, "Error: " + e);
                Bundle resultData = new Bundle();
                resultData.putString(RESULT_ERROR, e.toString());
                callback.send(RESULT_CODE_CONNECTION_ERROR, resultData);
            }
        }
    }

    /**
     * http.keepAlive is a JVM-wide system property read by the platform HttpURLConnection. Setting
     * it affects connection reuse for the whole process, not only this service.
     */
    @Override
    protected void configureConnections() {
        // Disable persistent HTTP connections
        System.setProperty("http.keepAlive", "false");
    }

}
