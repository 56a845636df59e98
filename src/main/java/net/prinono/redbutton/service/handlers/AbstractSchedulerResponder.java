/*
 * Turns scheduler results delivered through a ResultReceiver into typed callbacks. Success results
 * are told apart by which payload key is present rather than by a response type. A schedule is
 * checked first, then an image with its promotion name, and a bundle with neither is reported as a
 * server error. Each failure code, including the two scheduler-specific ones, is reduced to a
 * non-null message string before its error method is called.
 */
package net.prinono.redbutton.service.handlers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.github.sgdesmet.androidutils.util.AndroidUtils;

import net.prinono.redbutton.data.scheduler.Schedule;
import net.prinono.redbutton.service.JSONService;
import net.prinono.redbutton.service.scheduler.SchedulerService;

public abstract class AbstractSchedulerResponder extends ResultReceiver {

    private static final String TAG = AbstractSchedulerResponder.class.getSimpleName();

    public AbstractSchedulerResponder(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case JSONService.RESULT_CODE_OK:
                // Success results must carry a bundle, as it is read without a null check. If both
                // a schedule and an image were present, only onScheduleResult would run.
                if (resultData.getSerializable(SchedulerService.RESULT_SCHEDULE) != null) {
                    onScheduleResult((Schedule) resultData.getSerializable(SchedulerService.RESULT_SCHEDULE));
                } else if (resultData.getParcelable(SchedulerService.RESULT_IMAGE) != null) {
                    // The promotion name comes back under EXTRA_PROMOTION, the same key the
                    // service uses for its request parameter. The generic return of getParcelable
                    // is inferred as Bitmap from the parameter type.
                    onImageResult(resultData.getString(SchedulerService.EXTRA_PROMOTION), resultData.getParcelable(SchedulerService.RESULT_IMAGE));
                } else {
                    // This literal text reaches the subclass as the server-error message.
                    onServerError("Unknown result");
                }
                break;
            case JSONService.RESULT_CODE_SERVER_ERROR:
                // As in every error branch, a null bundle or a blank RESULT_ERROR leaves the
                // message empty rather than null.
                String serverError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    serverError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onServerError(serverError);
                break;
            case JSONService.RESULT_CODE_CONNECTION_ERROR:
                String connectionError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    connectionError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onConnectionError(connectionError);
                break;
            case JSONService.RESULT_CODE_NEED_UPDATE_ERROR:
                String versionError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    versionError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onVersionError(versionError);
                break;
            case JSONService.RESULT_CODE_OTHER_ERROR:
                String otherError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    otherError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onOtherError(otherError);
                break;
            // SchedulerService sends this code and the reservation code with a null bundle.
            // channelError therefore stays empty and onChannelError receives "".
            case SchedulerService.RESULT_CODE_CHANNEL_ERROR:
                String channelError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    channelError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onChannelError(channelError);
                break;
            case SchedulerService.RESULT_CODE_RESERVATION_ERROR:
                String reservationError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    reservationError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onReservationError(reservationError);
                break;
            default:
                // Unknown codes are only logged; no callback runs.
                Log.e(TAG, "Unknown result code: " + resultCode);
        }
    }

    public abstract void onScheduleResult(Schedule result);

    /**
     * Receives the promotion name and a decoded bitmap; the name is null if the bundle lacks
     * EXTRA_PROMOTION.
     */
    public abstract void onImageResult(String promotionName, Bitmap bitmap);

    public abstract void onServerError(String errorMessage);

    public abstract void onConnectionError(String errorMessage);

    public abstract void onChannelError(String errorMessage);

    public abstract void onReservationError(String errorMessage);

    public abstract void onVersionError(String errorMessage);

    public abstract void onOtherError(String errorMessage);
}
