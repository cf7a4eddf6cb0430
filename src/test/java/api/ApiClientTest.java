package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.model.LoginResModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;
import testsupport.Backend;

/** The app's ApiClient against the back-end stand-in: register, activate, log in; a wrong password is refused. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void activatedUserLogsInAndWrongPasswordGets401() throws Exception {
        GtcTracker crypt = new GtcTracker();
        ApiClient api = ApiClient.getInstance();
        String phone = "0912" + (System.nanoTime() % 10000000 + 10000000);
        String user = crypt.encrypt(phone);
        assertEquals(200, api.register(user, crypt.encrypt("secret1"), "", "Ali", "push", "Rezaei", "android", "en").execute().code());
        assertEquals(200, api.activateByPhone(user).execute().code());
        assertEquals(200, api.activate(Backend.sms(phone)).execute().code());

        Response<?> login = api.login(user, crypt.encrypt("secret1"), "push").execute();
        assertEquals(200, login.code());
        assertFalse(new Gson().fromJson((String) login.body(), LoginResModel.class).getToken().isEmpty());
        assertEquals(401, api.login(user, crypt.encrypt("secret2"), "push").execute().code());
    }
}
