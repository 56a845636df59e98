package net.prinono.redbutton.service.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.github.sgdesmet.androidutils.util.AndroidUtils;

import net.prinono.redbutton.data.linkid.auth.AuthenticationResult;
import net.prinono.redbutton.data.linkid.config.ApplicationConfigurationResult;
import net.prinono.redbutton.service.JSONService;

/**
 * Turns result codes from the link service into typed callbacks. Subclasses implement one method
 * per action and one per error kind.
 */
public abstract class AbstractLinkIDResponder extends ResultReceiver {

    private static final String TAG = AbstractLinkIDResponder.class.getSimpleName();

    public interface LinkIDCallback {
    }

    public AbstractLinkIDResponder(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Code 0 is success, 1 is server, 2 is connection, 3 is other, 4 is version and -100 is
        // missing credentials. Any other code is only logged and no callback fires.
        switch (resultCode) {
            case 0:
                // On success the bundle names the action the result answers. Which payload key is
                // read below depends on that name.
                String typeOfLastResult = resultData.getString("net.prinono.redbutton.service.linkid.ResultResponseForAction");
                if ("net.prinono.redbutton.service.linkid.Register".equals(typeOfLastResult)) {
                    onRegister((AuthenticationResult) resultData.getSerializable("net.prinono.redbutton.service.linkid.ResultRegister"));
                } else if ("net.prinono.redbutton.service.linkid.Authenticate".equals(typeOfLastResult)) {
                    onAuthenticate((AuthenticationResult) resultData.getSerializable("net.prinono.redbutton.service.linkid.ResultAuthenticate"));
                } else if ("net.prinono.redbutton.service.linkid.Identity".equals(typeOfLastResult)) {
                    // Identity, AUA and GUA results carry the authentication result under the same
                    // key Authenticate uses, next to their own result.
                    onIdentityReceived((AuthenticationResult) resultData.getSerializable("net.prinono.redbutton.service.linkid.ResultAuthenticate"), (AuthenticationResult) resultData.getSerializable("net.prinono.redbutton.service.linkid.ResultIdentity"));
                } else if ("net.prinono.redbutton.service.linkid.Unsubscribe".equals(typeOfLastResult)) {
                    onUnsubscribe((AuthenticationResult) resultData.getSerializable("net.prinono.redbutton.service.linkid.ResultUnsubscribe"));
                } else if ("net.prinono.redbutton.service.linkid.GetSubscriptions".equals(typeOfLastResult)) {
                    onGetSubscriptions((AuthenticationResult) resultData.getSerializable("net.prinono.redbutton.service.linkid.ResultGetSubscriptions"));
                } else if ("net.prinono.redbutton.service.linkid.GetConfiguration".equals(typeOfLastResult)) {
                    onGetAppConfiguration((ApplicationConfigurationResult) resultData.getSerializable("net.prinono.redbutton.service.linkid.ResultConfiguration"));
                } else if ("net.prinono.redbutton.service.linkid.Recovery".equals(typeOfLastResult)) {
                    // Recovery carries no payload, so nothing is read from the bundle.
                    onRecoveryStarted();
                } else if ("net.prinono.redbutton.service.linkid.ApplicationUsageAgreement".equals(typeOfLastResult)) {
                    onAUAReceived((AuthenticationResult) resultData.getSerializable("net.prinono.redbutton.service.linkid.ResultAuthenticate"), (AuthenticationResult) resultData.getSerializable("net.prinono.redbutton.service.linkid.AUA"));
                } else if ("net.prinono.redbutton.service.linkid.GeneralUsageAgreement".equals(typeOfLastResult)) {
                    onGUAReceived((AuthenticationResult) resultData.getSerializable("net.prinono.redbutton.service.linkid.ResultAuthenticate"), (AuthenticationResult) resultData.getSerializable("net.prinono.redbutton.service.linkid.GUA"));
                } else {
                    // An unmatched action name, null included, is only logged. No callback fires.
                    Log.e(TAG, "Don't know for which action this result type is: " + typeOfLastResult);
                }
                break;
            case 2:
                // Error callbacks always get a non-null message. It is empty when the bundle is
                // null or its error text is blank.
                String connectionError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    connectionError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onConnectionError(connectionError);
                break;
            case 1:
                String serverError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    serverError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onServerError(serverError);
                break;
            case 4:
                String versionError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    versionError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onVersionError(versionError);
                break;
            case -100:
                String credentialsError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    credentialsError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onMissingCredentialsError(credentialsError);
                break;
            case 3:
                String otherError = "";
                if ((resultData != null) && AndroidUtils.stringNotBlank(resultData.getString(JSONService.RESULT_ERROR))) {
                    otherError = resultData.getString(JSONService.RESULT_ERROR);
                }
                onOtherError(otherError);
                break;
            default:
                Log.e(TAG, "Unknown result code: " + resultCode);
        }
    }

    public abstract void onRegister(AuthenticationResult authenticationResult);

    public abstract void onAuthenticate(AuthenticationResult authenticationResult);

    public abstract void onIdentityReceived(AuthenticationResult authenticationResult, AuthenticationResult identityResult);

    public abstract void onAUAReceived(AuthenticationResult authenticationResult, AuthenticationResult auaResult);

    public abstract void onGUAReceived(AuthenticationResult authenticationResult, AuthenticationResult guaResult);

    protected abstract void onUnsubscribe(AuthenticationResult unsubscribeResult);

    protected abstract void onGetSubscriptions(AuthenticationResult subscriptionsResult);

    protected abstract void onGetAppConfiguration(ApplicationConfigurationResult config);

    protected abstract void onRecoveryStarted();

    public abstract void onMissingCredentialsError(String errorMessage);

    public abstract void onServerError(String errorMessage);

    public abstract void onConnectionError(String errorMessage);

    public abstract void onVersionError(String errorMessage);

    public abstract void onOtherError(String errorMessage);

}
