package network;

import android.app.Activity;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import res.StringRes;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ResponseErrorHandlerTest {

    @Test
    public void convertsDigitsBothWays() {
        assertEquals("\u06F0\u06F1\u06F9 km", ResponseErrorHandler.toLocalizedDigits("019 km"));
        assertEquals("019-45", ResponseErrorHandler.toLatinDigits("\u06F0\u06F1\u06F9-\u0664\u0665"));
        assertEquals("pass19", ResponseErrorHandler.encodePassword("pass\u06F1\u06F9"));
        assertEquals("pass19", ResponseErrorHandler.encodePassword(ResponseErrorHandler.encodePassword("pass19")));
    }

    @Test
    public void toastsTheServersErrorCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Response<String> response = Response.error(400,
                ResponseBody.create(MediaType.parse("application/json"), "{\"error\":\"E_EgwlRVSSM6\"}"));
        ResponseErrorHandler.handleError(response, activity);
        assertEquals(activity.getString(StringRes.password_entered_incorrect), ShadowToast.getTextOfLatestToast());
    }
}
