/*
 * Lazily created singleton holding a Retrofit service built with no converter. Replies therefore
 * arrive as a raw ResponseBody, and callers parse them.
 */
package network;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

/** Own Retrofit client for the country look-up, whose reply is read as a raw body. */
public class NetworkClient {

    interface IpService {
        @GET("/api/ipInfo")
        Call<ResponseBody> getIpInfo();
    }

    private static NetworkClient instance;
    private final IpService service;

    private NetworkClient() {
        // The base URL comes from the api.base.url system property, with a fixed fallback when
        // that property is unset.
        service = new Retrofit.Builder().baseUrl(System.getProperty("api.base.url", "https://service.example/"))
                .build().create(IpService.class);
    }

    /**
     * synchronized, so two threads calling at first use cannot build two clients.
     */
    public static synchronized NetworkClient getInstance() {
        if (instance == null) instance = new NetworkClient();
        return instance;
    }

    /** JSON {"countryCode": "..."}; 403 means Iran. */
    public Call<ResponseBody> getIpInfo() {
        return service.getIpInfo();
    }
}
