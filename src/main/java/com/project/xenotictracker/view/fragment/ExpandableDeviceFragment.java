/*
 * Shows the online devices as an expandable list in a RecyclerView. onCreateView inflates the
 * layout and creates a RecyclerViewExpandableItemManager, restoring its expanded state from the
 * saved bundle if there is one. It registers this fragment as the expand and collapse listener,
 * then hands the device list to setupAdapter. setupAdapter wraps the device adapter through the
 * manager and attaches the manager to the view. onSaveInstanceState writes the manager state back
 * under the same bundle key. When the user expands a group, the list scrolls so that group is in
 * view.
 */
package com.project.xenotictracker.view.fragment;

import android.content.res.Resources;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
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

import adapter.OnlineDeviceAdapter;

import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;

import java.util.List;

import com.project.xenotictracker.R;

/**
 * Expandable fragment with the list of online devices.
 */

public class ExpandableDeviceFragment extends Fragment implements RecyclerViewExpandableItemManager.OnGroupCollapseListener,
        RecyclerViewExpandableItemManager.OnGroupExpandListener {
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    /**
     * Holds which groups are expanded. It is created in onCreateView from any saved state, and its
     * state is written back in onSaveInstanceState.
     */
    private RecyclerViewExpandableItemManager expandableManager;
    private RecyclerView.LayoutManager layoutManager;


    /**
     * Collects the sizes passed to the manager's scrollToGroup for the tapped group: the list item height in pixels and 16dp
     * converted to pixels for both remaining arguments.
     */
    private void scrollToGroup(int groupPosition) {
        Resources resources = getActivity().getResources();
        final int groupHeight =
                resources.getDimensionPixelSize(R.dimen.list_item_height);
        // The cast truncates toward zero. At density 1.5 the margin is 24 px, and at density 2.75
        // it is 44 px.
        final int margin = (int) (16 * resources.getDisplayMetrics().density);
        expandableManager.scrollToGroup(groupPosition, groupHeight, margin, margin);
    }


    /**
     * Needs recyclerView, layoutManager and expandableManager to be set first, which onCreateView
     * does before calling it. The list is passed to DeviceListDataProvider without element type
     * checks.
     */
    private void setupAdapter(List devices) {

        DeviceListDataProvider dataProvider = new DeviceListDataProvider(devices, getActivity());

        OnlineDeviceAdapter onlineDeviceAdapter = new OnlineDeviceAdapter(dataProvider, getActivity());
        // The RecyclerView gets the adapter returned by createWrappedAdapter, not onlineDeviceAdapter itself.
        adapter = expandableManager.createWrappedAdapter(onlineDeviceAdapter);
        final androidx.recyclerview.widget.SimpleItemAnimator animator = new RefactoredDefaultItemAnimator();
        // Turning off change animations makes items that are notified as changed redraw in place
        // instead of cross-fading.
        animator.setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(false);
        if (!shouldShowShadow()) {
            recyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));
        }
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));
        // Binding happens last, after the wrapped adapter, animator and decorations are in place.
        // Expand, collapse and scrollToGroup act on this view through the manager.
        expandableManager.attachRecyclerView(recyclerView);
    }

    private boolean shouldShowShadow() {
        return true;
    }


    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        // Expansions reported with fromUser false, such as state restored from the bundle, do not
        // move the list.
        if (fromUser) {
            scrollToGroup(groupPosition);
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {
        // no op
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        // This key must match the one written in onSaveInstanceState, or the expanded groups are
        // lost on recreation.
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable("RecyclerViewExpandableItemManagerOnline") : null;
        expandableManager = new RecyclerViewExpandableItemManager(eimSavedState);
        expandableManager.setOnGroupExpandListener(this);
        expandableManager.setOnGroupCollapseListener(this);
        // The device list is read once per view creation. Nothing in this class reloads it
        // afterward.
        setupAdapter(DeviceInformation.getAllOnlineDevice(getActivity()));
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // expandableManager is only assigned in onCreateView, so it can be null if the state is
        // saved before a view was ever created.
        if (expandableManager != null) {
            outState.putParcelable("RecyclerViewExpandableItemManagerOnline", expandableManager.getSavedState());
        }

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);


    }


}
