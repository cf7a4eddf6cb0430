/*
 * Shows the stored devices in an expandable RecyclerView list and drives the on-screen guides over
 * it. onCreateView builds the expandable item manager, restoring state that onSaveInstanceState
 * stored under the same key, and wraps a DeviceListAdapter around the device data. It also
 * subscribes to device-change events and to guide events from RxBus. A guide event shows the
 * selection guide only while the static selectGuidePending flag is set. onDestroyView releases the
 * manager, the adapter chain and the RecyclerView, then disposes both subscriptions.
 */
package com.project.xenotictracker.view.fragment;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.DeviceListDataProvider;

import adapter.DeviceListAdapter;

import bus.RxBus;

import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;

import io.reactivex.Observer;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import com.project.xenotictracker.R;

import util.AppSettings;

import java.util.List;

public class MainFragment extends Fragment implements RecyclerViewExpandableItemManager.OnGroupCollapseListener,
		RecyclerViewExpandableItemManager.OnGroupExpandListener {
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;

	private RecyclerView.Adapter adapter;
	private RecyclerViewExpandableItemManager expandableManager;
	private DeviceListAdapter itemAdapter;
	private io.reactivex.disposables.Disposable guideSubscription;
	private io.reactivex.disposables.Disposable deviceSubscription;

	/**
	 * Static, so one flag is shared by every instance; the guide event handler reads it and clears
	 * it.
	 */
	public static boolean selectGuidePending = false;

	/**
	 * Passes the child row height and a 16dp margin as both top and bottom margin, so the group
	 * and its children are scrolled into view; at density 2.0 the margin is 32px.
	 */
	private void scrollToGroup(int groupPosition) {
		// adjust scroll position
		int childHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_height);
		int topMargin = (int) (getActivity().getResources().getDisplayMetrics().density * 16);

		expandableManager.scrollToGroup(groupPosition, childHeight, topMargin, topMargin);
	}

	/**
	 * Each step is guarded and nulls its field, so calling this twice does nothing the second
	 * time. The manager is released before the RecyclerView drops its adapter, and the wrapper
	 * adapter chain is released last.
	 */
	private void releaseViews() {
		if (expandableManager != null) {
			expandableManager.release();
			expandableManager = null;
		}
		if (recyclerView != null) {
			recyclerView.setItemAnimator(null);
			recyclerView.setAdapter(null);
			recyclerView = null;
		}
		if (adapter != null) {
			WrapperAdapterUtils.releaseAll(adapter);
			adapter = null;
		}
		layoutManager = null;
	}

	/**
	 * Needs expandableManager, recyclerView and layoutManager already set, as onCreateView does
	 * before calling this.
	 */
	private void setupRecyclerView(List devices) {
		itemAdapter = new DeviceListAdapter(new DeviceListDataProvider(devices, getActivity()), getActivity());
		itemAdapter.setListener(new DeviceListAdapter.OnGuideDismissListener() {

			@Override
			public void onGuideDismissed() {
				try {
					// Collapses every group, then after 50ms attaches the next guide to the row at
					// adapter position 0. If that row has no view holder yet, the null result
					// throws, and the exception is printed rather than propagated.
					expandableManager.collapseAll();
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								itemAdapter.setupGuide(recyclerView.findViewHolderForAdapterPosition(0).itemView, expandableManager);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 50L);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The RecyclerView gets this wrapped adapter, not itemAdapter, so the manager can map flat
		// positions to group and child positions.
		adapter = expandableManager.createWrappedAdapter(itemAdapter);

		//
		// setup recyclerView
		//

		androidx.recyclerview.widget.SimpleItemAnimator animator = new RefactoredDefaultItemAnimator();
		animator.setSupportsChangeAnimations(false);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.setItemAnimator(animator);
		recyclerView.setHasFixedSize(false);

		if (!isShadowEnabled()) {

			recyclerView.addItemDecoration(
					new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));
		}
		recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));

		// Attached only after the adapter, animator and decorations are set on the RecyclerView.
		expandableManager.attachRecyclerView(recyclerView);
	}

	private void onDeviceChanged(Object o) {
		System.out.println("o = " + o);
		recyclerView.post(new NoOpRunnable(this));
	}

	private boolean isShadowEnabled() {
		return true;
	}

	@Override
	public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {
		System.out.println("onGroupExpand fromUser: " + fromUser + " groupPosition: " + groupPosition);
		// Only expansions made by the user scroll; expansions made from code leave the scroll
		// position alone.
		if (fromUser) {
			scrollToGroup(groupPosition);
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);

		recyclerView = rootView.findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(getContext());

		// Uses the same key that onSaveInstanceState writes, so expanded groups survive recreation
		// of the fragment.
		final Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable("RecyclerViewExpandableItemManager") : null;
		expandableManager = new RecyclerViewExpandableItemManager(eimSavedState);

		// register this fragment as group expand and collapse listener
		expandableManager.setOnGroupCollapseListener(this);
		expandableManager.setOnGroupExpandListener(this);

		setupRecyclerView(DeviceInformation.getAll(getActivity()));

		io.reactivex.subjects.PublishSubject<Object> deviceEvents = io.reactivex.subjects.PublishSubject.create();
		// Subscribed before the subject is handed to EventRelay, so no event passed through it is
		// lost.
		deviceSubscription = deviceEvents.subscribe(o -> onDeviceChanged(o));
		EventRelay.register(deviceEvents);

		// observeOn delivers each event on the main thread, so the handler may touch views.
		RxBus.getInstance().observeGuide().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new Observer<Object>() {
			@Override
			public void onComplete() {
			}

			// The value is ignored; only selectGuidePending matters. Clearing the flag first means
			// each set shows the guide once.
			public void handleEvent(Integer value) {
				try {
					if (selectGuidePending) {
						selectGuidePending = false;
						// Posting waits for pending layout, so findViewByPosition(0) can return
						// the first row.
						recyclerView.post(new Runnable() {
							@Override
							public void run() {
								itemAdapter.showSelectGuide(recyclerView.getLayoutManager().findViewByPosition(0));
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSubscribe(io.reactivex.disposables.Disposable subscription) {
				// Kept so onDestroyView can dispose it.
				guideSubscription = subscription;
			}

			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onNext(Object o) {
				handleEvent((Integer) o);
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		releaseViews();
		// Disposing both subscriptions stops further events from reaching this fragment once its
		// views are released.
		guideSubscription.dispose();
		deviceSubscription.dispose();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (expandableManager != null) {
			// Stores the expanded and collapsed group state under the key that onCreateView reads
			// back.
			outState.putParcelable("RecyclerViewExpandableItemManager", expandableManager.getSavedState());
		}
	}

	@Override
	public void onStart() {
		// Only the value "finish" is replaced, with this fragment's class name; any other current
		// screen is left as it is.
		if (AppSettings.getCurrentScreen(getActivity()).equals("finish")) {
			AppSettings.setCurrentScreen(getActivity(), MainFragment.class.getName());
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Needs the view to have been created, since itemAdapter and recyclerView are set in
	 * onCreateView.
	 */
	public void showSelectGuide() {
		itemAdapter.showSelectGuide(recyclerView.getLayoutManager().findViewByPosition(0));
	}
}
