/*
 * Shows one news item's title and body. onCreate clears the pending-news flag, fills the text from
 * the intent's "subject" and "newsText" extras and, when a "newsId" extra is present, calls
 * loadNews. loadNews fetches the item and overwrites the title and body with the JSON "subject"
 * and "newsText" fields. The current-screen mark is set in onCreate and reset to "first" in
 * onDestroy.
 */
package com.project.xenotictracker.view.fragment;

import android.os.Bundle;

import api.ApiClient;

import com.project.xenotictracker.view.activity.BaseActivity;
import com.project.xenotictracker.widget.PersianTextView;

import java.net.HttpURLConnection;

import com.project.xenotictracker.R;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;

public class FragmentDetailNotificationActivity extends BaseActivity {

    private PersianTextView titleView;
    private PersianTextView dateView;
    private PersianTextView titleBlogView;
    private PersianTextView blogView;

    private void loadNews(Integer newsId){

        // The request is asynchronous, so its reply replaces the extras' text, which onCreate sets
        // after this call returns.
        Call<String> call = ApiClient.getInstance().getNewsDetail(newsId);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                try {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        // getString throws if a key is missing; the catch then leaves whatever
                        // text was shown before.
                        JSONObject jsObject = new JSONObject(response.body());
                        titleView.setText(jsObject.getString("subject"));
                        blogView.setText(jsObject.getString("newsText"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Transport failures are ignored, so the extras' text stays on screen.
            @Override
            public void onFailure(Call<String> call, Throwable throwable) { }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
        setContentView(R.layout.fragment_detail_notification);

        AppSettings.setCurrentScreen(this, FragmentDetailNotificationActivity.class.getName());

        titleView = findViewById(R.id.title);
        dateView = findViewById(R.id.date);
        titleBlogView = findViewById(R.id.titleBlog);
        blogView = findViewById(R.id.blog);

        try {
            AppSettings.setPendingNews(this, false);

            if (getIntent() != null) {
                // getExtras() is null when the intent carries no extras; the resulting
                // NullPointerException is caught below and the text is left unset.
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    if(key.equals("newsId")) {
                        // Going through String.valueOf accepts both integer and string extras. A
                        // non-numeric value throws NumberFormatException, which skips setting the
                        // text below.
                        loadNews(Integer.valueOf(String.valueOf(value)));
                    }
                }
                titleView.setText(getIntent().getStringExtra("subject"));

                blogView.setText(getIntent().getStringExtra("newsText"));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onDestroy() {
        AppSettings.setCurrentScreen(this, "first");
        super.onDestroy();
    }

}
