/*
 * Turns results sent back through an Android ResultReceiver into typed callbacks for the link-ID
 * flows. onReceiveResult switches on the integer result code. A success code is split further by
 * the response-type string in the bundle, which names the action that produced it; that action's
 * payload is pulled from its own bundle keys and handed to one abstract method. Every error code
 * is reduced to a message string and passed to its own error method. Subclasses only implement the
 * abstract methods, and the base receiver runs onReceiveResult on the Handler given at
 * construction when one is supplied.
 */
package net.prinono.redbutton.service.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.github.sgdesmet.androidutils.util.AndroidUtils;

import net.prinono.redbutton.data.linkid.auth.AuthenticationResult;
import net.prinono.redbutton.data.linkid.config.ApplicationConfigurationResult;
import net.prinono.redbutton.service.JSONService;
import net.prinono.redbutton.service.linkid.LinkIDService;

public abstract class AbstractLinkIDResponder extends ResultReceiver {

    private static final String TAG = AbstractLinkIDResponder.class.getSimpleName();

    public interface LinkIDCallback {
    }

    /**
     * A non-null handler makes every callback below run on that handler's thread, for example the
     * UI thread when it wraps the main Looper; with null they run on the thread that delivers the
     * send.
     */
    public AbstractLinkIDResponder(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case JSONService.RESULT_CODE_OK:
                // Success results must carry a bundle, since it is read here without a null check.
                // The response-type value decides which payload keys are read and which callback
                // fires.
                String typeOfLastResult = resultData.getString(LinkIDService.RESULT_RESPONSETYPE);
                if (LinkIDService.ACTION_REGISTER.equals(typeOfLastResult)) {
                    onRegister((AuthenticationResult) resultData.getSerializable(LinkIDService.RESULT_REGISTER));
                } else if (LinkIDService.ACTION_AUTHENTICATE.equals(typeOfLastResult)) {
                    onAuthenticate((AuthenticationResult) resultData.getSerializable(LinkIDService.RESULT_AUTHENTICATION));
                } else if (LinkIDService.ACTION_REQUEST_IDENTITY.equals(typeOfLastResult)) {
                    // Identity requests deliver two objects from two keys: the authentication
                    // result under RESULT_AUTHENTICATION and the identity under RESULT_IDENTITY.
                    // getSerializable returns null for an absent key, so either argument may be
                    // null.
                    onIdentityReceived((AuthenticationResult) resultData.getSerializable(LinkIDService.RESULT_AUTHENTICATION), (AuthenticationResult) resultData.getSerializable(LinkIDService.RESULT_IDENTITY));
                } else if (LinkIDService.ACTION_UNSUBSCRIBE.equals(typeOfLastResult)) {
                    onUnsubscribe((AuthenticationResult) resultData.getSerializable(LinkIDService.RESULT_UNSUBSCRIBE));
                } else if (LinkIDService.ACTION_GET_SUBSCRIPTIONS.equals(typeOfLastResult)) {
                    onGetSubscriptions((AuthenticationResult) resultData.getSerializable(LinkIDService.RESULT_GET_SUBSCRIPTIONS));
                } else if (LinkIDService.ACTION_REQUEST_APP_CONFIGURATION.equals(typeOfLastResult)) {
                    onGetAppConfiguration((ApplicationConfigurationResult) resultData.getSerializable(LinkIDService.RESULT_CONFIGURATION));
                } else if (LinkIDService.ACTION_START_RECOVERY.equals(typeOfLastResult)) {
                    // Recovery start carries no payload, so nothing is read from the bundle for
                    // it.
                    onRecoveryStarted();
                } else if (LinkIDService.ACTION_GET_AUA.equals(typeOfLastResult)) {
                    // AUA and GUA results follow the identity pattern: the shared authentication
                    // result plus the action's own payload key.
                    onAUAReceived((AuthenticationResult) resultData.getSerializable(LinkIDService.RESULT_AUTHENTICATION), (AuthenticationResult) resultData.getSerializable(LinkIDService.RESULT_AUA));
                } else if (LinkIDService.ACTION_GET_GUA.equals(typeOfLastResult)) {
                    onGUAReceived((AuthenticationResult) resultData.getSerializable(LinkIDService.RESULT_AUTHENTICATION), (AuthenticationResult) resultData.getSerializable(LinkIDService.RESULT_GUA));
                } else {
                    // A missing or unrecognised response type fails every equals check and lands
                    // here. It is only logged, so no callback fires and the caller gets no answer
                    // for that request.
                    Log.e(TAG, "Don't know for which action this result type is: " + typeOfLastResult);
                }
                break;
            case JSONService.RESULT_CODE_CONNECTION_ERROR:
                String connectionError = "";
                // Each error branch yields a non-null message. It stays empty when the bundle is
                // null or stringNotBlank rejects its RESULT_ERROR text, so a null bundle gives
                // onConnectionError("").
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    connectionError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onConnectionError(connectionError);
                break;
            case JSONService.RESULT_CODE_SERVER_ERROR:
                String serverError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    serverError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onServerError(serverError);
                break;
            case JSONService.RESULT_CODE_NEED_UPDATE_ERROR:
                String versionError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    versionError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onVersionError(versionError);
                break;
            // This code comes from LinkIDService rather than JSONService. Java rejects duplicate
            // case labels, so it must differ from every JSONService code in this switch.
            case LinkIDService.RESULT_CODE_ERROR_MISSING_CREDENTIALS:
                String credentialsError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    credentialsError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onMissingCredentialsError(credentialsError);
                break;
            case JSONService.RESULT_CODE_OTHER_ERROR:
                String otherError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    otherError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onOtherError(otherError);
                break;
            default:
                // Unknown codes are only logged; no callback is invoked.
                Log.e(TAG, "Unknown result code: " + resultCode);
        }
    }

    public abstract void onRegister(AuthenticationResult authenticationResult);

    public abstract void onAuthenticate(AuthenticationResult authenticationResult);

    /**
     * Receives the authentication result and the identity result from the same response; either
     * may be null.
     */
    public abstract void onIdentityReceived(AuthenticationResult authenticationResult, AuthenticationResult identityResult);

    public abstract void onAUAReceived(AuthenticationResult authenticationResult, AuthenticationResult auaResult);

    public abstract void onGUAReceived(AuthenticationResult authenticationResult, AuthenticationResult guaResult);

    protected abstract void onUnsubscribe(AuthenticationResult unsubscribeResult);

    protected abstract void onGetSubscriptions(AuthenticationResult subscriptionsResult);

    /**
     * Receives the application configuration, the only success payload here that is not an
     * AuthenticationResult.
     */
    protected abstract void onGetAppConfiguration(ApplicationConfigurationResult config);

    protected abstract void onRecoveryStarted();

    /**
     * Error callbacks always get a non-null message, which may be empty.
     */
    public abstract void onMissingCredentialsError(String errorMessage);

    public abstract void onServerError(String errorMessage);

    public abstract void onConnectionError(String errorMessage);

    public abstract void onVersionError(String errorMessage);

    public abstract void onOtherError(String errorMessage);

}
