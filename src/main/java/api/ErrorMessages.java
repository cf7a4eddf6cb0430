/*
 * Turns a server error response into a user-facing string from the app's resources. describeError
 * parses the text as a JSON object and takes its error field, or else its message field. It
 * matches that code against a fixed table of string resources. Empty, unparsable or unmatched
 * input ends in the generic failed-operation message.
 */
package api;

import android.content.Context;

import com.project.xenotictracker.R;

import org.json.JSONException;
import org.json.JSONObject;

import com.project.xenotictracker.widget.ToastUtils;

/**
 * Abstract with only a static method, so it is never instantiated.
 */
public abstract class ErrorMessages {

    // Maps the error code in a server response to a localized message.
    public static String describeError(String errorString, Context context) {
        // Stays empty when the input is null or empty or fails to parse, which sends the switch to
        // its default case.
        String errorMessage = "";

        if (errorString != null && !errorString.equals("")) {
            try {
                JSONObject error = new JSONObject(errorString);
                // When both keys exist, error wins; when neither exists, getString("message")
                // throws JSONException and the catch runs. getString also turns a numeric value
                // into its text.
                if (error.has("error")) {
                    errorMessage = error.getString("error");
                } else {
                    errorMessage = error.getString("message");
                }
            } catch (JSONException e) {
                // The toast is shown in addition to the generic message that the switch returns
                // below.
                ToastUtils.showToast(context, context.getString(R.string.failed_operation_please_try_again));
                e.printStackTrace();
            }
        }

        // Matching is exact and case-sensitive, for example {"message":"OK"} returns the success
        // string, while {"error":"ok"} or {"error":"X","message":"OK"} falls to the default.
        switch (errorMessage) {
            case "E_aB7MjHvvDp":
                return context.getString(R.string.account_already_activated);
            case "E_qmMUL8vAsl":
                return context.getString(R.string.account_inactive);
            case "E_VUURx2kBlQ":
                return context.getString(R.string.device_already_registered);
            case "E_LX8hzPUJX2":
                return context.getString(R.string.device_cannot_registered);
            case "E_bdCqyU6hjF":
                return context.getString(R.string.system_able_activate_user);
            case "E_XbJD56LDcf":
                return context.getString(R.string.your_account_inactive_watch_support);
            case "E_76pwFHsn79":
                return context.getString(R.string.exit_number);
            case "E_V8IZLdMktR":
                return context.getString(R.string.no_device_registered_you);
            case "E_fF5KfQQpwu":
                return context.getString(R.string.no_mobile_number_entered);
            case "E_xqwtxyzJ2u":
                return context.getString(R.string.no_news_recorded_yet);
            case "OK":
                return context.getString(R.string.mission_accomplished);
            case "E_vAvZCzU68X":
                return context.getString(R.string.invalid_user);
            case "E_sx9z9UGbIf":
                return context.getString(R.string.store_user_information);
            case "E_j4bfpEKNxp":
                return context.getString(R.string.system_error_when_saving_information);
            case "E_VSASsYg73k":
                return context.getString(R.string.no_position_device);
            case "E_z6s6zZLIP":
                return context.getString(R.string.no_response_received);
            case "E_J6mW2rEHpQ":
                return context.getString(R.string.there_no_path_replay);
            case "E_z6s6zZLlP0":
                return context.getString(R.string.no_response_received_device);
            case "E_9hdvyHnkhH":
                return context.getString(R.string.device_not_registered);
            case "E_PXUYq9C4Sn":
                return context.getString(R.string.not_registered_device_offline);
            case "E_EgwlRVSSM6":
                return context.getString(R.string.password_entered_incorrect);
            case "E_em9jnMvPMa":
                return context.getString(R.string.system_unable_store_device_information);
            case "E_mRFLr7EhMX":
                return context.getString(R.string.system_unable_store_new_password);
            case "E_Krrkip8Od6":
                return context.getString(R.string.verification_code_incorrect_try_again);
            case "E_pm2trbK7Yp":
                return context.getString(R.string.message_details_are_not_available);
            case "E_kKcH20HWDf":
                return context.getString(R.string.no_ticket_has_been_registered);
            // Covers unknown codes and the empty string left by missing or failed input.
            default:
                return context.getString(R.string.failed_operation_please_try_again);
        }
    }
}
