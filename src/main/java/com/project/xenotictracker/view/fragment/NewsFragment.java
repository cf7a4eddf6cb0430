/*
 * Shows a list of news items held in a local store, after first pulling newer items from the
 * server. onCreateView sets up the RecyclerView and starts loadNews, which enqueues an
 * asynchronous request. On a 200 response, items newer than the saved last id are inserted and
 * that id is advanced; then the list is rebuilt from News.getAll. On failure the stored items are
 * shown unchanged. Tapping an item opens FragmentDetailNotificationActivity with its subject and
 * text, and the current-screen setting is set on create and reset to "first" when the view is
 * destroyed.
 */
package com.project.xenotictracker.view.fragment;

import api.ApiClient;
import api.ErrorMessages;

import adapter.ItemClickListener;
import adapter.NewsListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.project.xenotictracker.model.News;
import com.project.xenotictracker.model.NewsModel;
import com.project.xenotictracker.widget.ToastUtils;

import java.util.List;

import com.project.xenotictracker.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.AppSettings;

import network.ResponseErrorHandler;

public class NewsFragment extends Fragment {

    /**
     * Assigned in onCreateView before loadNews runs, so both callbacks can set an adapter on it.
     */
    private RecyclerView recyclerView;

    public NewsFragment() {

    }

    private void loadNews() {
        // The request is always sent with 0. Which items count as new is decided locally by
        // comparing each one with AppSettings.getLastNewsId.
        int lastNewsId = 0;
        ApiClient.getInstance().getNews(lastNewsId).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                // No server data arrives here, so only what was stored by earlier loads is listed;
                // any exception while building the list is caught and logged.
                try {
                    List<News> news = News.getAll(getActivity());
                    recyclerView.setAdapter(new NewsListAdapter(news, new ItemClickListener() {
                        @Override
                        public void onItemClick(Object item, int position, boolean isLongClick) {
                            openNewsDetail((News) item, position, isLongClick);
                        }

                        public void openNewsDetail(News item, int position, boolean isLongClick) {
                            // The detail screen gets only the subject and text as extras, not the
                            // item or its id.
                            Intent intent = new Intent(getActivity(), FragmentDetailNotificationActivity.class);
                            intent.putExtra("subject", item.getSubject());
                            intent.putExtra("newsText", item.getNewsText());
                            startActivity(intent);
                        }
                    }));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        NewsModel newsModel = new Gson().fromJson((String) response.body(), NewsModel.class);
                        // A null model or an empty news list skips storing, but the list is still
                        // rebuilt from the store below.
                        if (newsModel != null && newsModel.getNews().size() != 0) {
                            for (News news : newsModel.getNews()) {
                                // The saved id is re-read on each pass and raised at the next
                                // step, so items must arrive in ascending id order to all be kept.
                                // For example, with saved id 4 and ids 5, 7, 6: 5 is stored (saved
                                // becomes 5), 7 is stored (saved becomes 7), and 6 is skipped
                                // because 6 is not above 7.
                                if (news.getNewsId() > AppSettings.getLastNewsId(getActivity())) {
                                    News.insert(getActivity(), news);
                                    AppSettings.setLastNewsId(getActivity(), news.getNewsId());
                                }
                            }
                        }
                    } else if (response.code() == 204) {
                        // 204 and 400 both go to ResponseErrorHandler; any other non-200 code
                        // shows a generic message.
                        ResponseErrorHandler.handleError(response, getActivity());
                    } else if (response.code() == 400) {
                        ResponseErrorHandler.handleError(response, getActivity());
                    } else {
                        ToastUtils.showToast(getActivity(), ErrorMessages.describeError("", getActivity()));
                    }

                    // Runs after every status branch, so the list shows stored items even when the
                    // server returned an error.
                    List<News> news = News.getAll(getActivity());
                    recyclerView.setAdapter(new NewsListAdapter(news, new ItemClickListener() {
                        @Override
                        public void onItemClick(Object item, int position, boolean isLongClick) {
                            openNewsDetail((News) item, position, isLongClick);
                        }

                        public void openNewsDetail(News item, int position, boolean isLongClick) {
                            Intent intent = new Intent(getActivity(), FragmentDetailNotificationActivity.class);
                            intent.putExtra("subject", item.getSubject());
                            intent.putExtra("newsText", item.getNewsText());
                            startActivity(intent);
                        }
                    }));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_msg, container, false);
        AppSettings.setCurrentScreen(getActivity(), NewsFragment.class.getName());


        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        loadNews();
        // The request is asynchronous, so this flag is cleared before its response arrives.
        AppSettings.setNewsScreenActive(getActivity(), false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Restores the marker that onCreateView replaced with this class name.
        AppSettings.setCurrentScreen(getActivity(), "first");
        super.onDestroyView();
    }

}
