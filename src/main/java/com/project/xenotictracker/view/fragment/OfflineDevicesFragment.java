/*
 * Lists the devices that DeviceInformation reports as offline in an expandable RecyclerView.
 * onCreateView creates a RecyclerViewExpandableItemManager, restoring its expanded-group state
 * from the saved bundle, and setupList wraps an OfflineDeviceAdapter with it. Expanding a group by
 * touch scrolls it into view. onSaveInstanceState stores the manager's state under the same key
 * read at creation, and onDestroyView releases the manager, adapter and list in turn.
 */
package com.project.xenotictracker.view.fragment;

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
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.DeviceListDataProvider;

import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.List;

import com.project.xenotictracker.R;

import adapter.OfflineDeviceAdapter;

public class OfflineDevicesFragment extends Fragment implements
        RecyclerViewExpandableItemManager.OnGroupCollapseListener,
        RecyclerViewExpandableItemManager.OnGroupExpandListener {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    /**
     * Holds the expand and collapse state; created in onCreateView and set to null by
     * releaseResources.
     */
    private RecyclerViewExpandableItemManager expandableManager;

    /**
     * Scrolls so the expanded group fits with 16 dp of spacing above and below; the dp value is
     * converted with the display density, so a density of 2.0 gives 32 px.
     */
    private void scrollToExpandedGroup(int groupPosition) {
        int itemHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_height);
        int topMargin = (int) (getActivity().getResources().getDisplayMetrics().density * 16); // top-spacing: 16dp
        int bottomMargin = topMargin; // bottom-spacing: 16dp
        expandableManager.scrollToGroup(groupPosition, itemHeight, topMargin, bottomMargin);
    }

    /**
     * Releases in order: the expandable manager, then the list's animator and adapter, then the
     * wrapper adapter chain. Each field is nulled, so a later call finds nothing left to release.
     */
    private void releaseResources() {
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

    private void setupList(List devices) {
        OfflineDeviceAdapter offlineAdapter = new OfflineDeviceAdapter(new DeviceListDataProvider(devices, getActivity()), getActivity());
        // The RecyclerView must get this wrapped adapter, not offlineAdapter, because the wrapper
        // maps flat list positions to group and child items.
        adapter = expandableManager.createWrappedAdapter(offlineAdapter); // wrap for expanding

        final SimpleItemAnimator animator = new RefactoredDefaultItemAnimator();

        // disable change animations
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);

        recyclerView.setHasFixedSize(false);

        // additional decorations
        if (!shouldDrawShadow()) {
            // Add default shadow decorator
            recyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));
        }
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.list_divider_h), true));

        // Attached after the adapter and animator are set, so the manager hooks a RecyclerView
        // that already holds its wrapped adapter.
        expandableManager.attachRecyclerView(recyclerView);
    }

    private boolean shouldDrawShadow() {
        return true;
    }

    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        // Only expansions made by the user scroll the list; restored or programmatic expansions
        // leave the position alone.
        if (fromUser) {
            scrollToExpandedGroup(groupPosition);
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main, container, false);

        recyclerView = root.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());

        // The key must match the one written in onSaveInstanceState; without saved state the
        // manager starts with no stored expansion state.
        final Parcelable savedState =
                (savedInstanceState != null) ? savedInstanceState.getParcelable("RecyclerViewExpandableItemManagerOffline") : null;

        expandableManager = new RecyclerViewExpandableItemManager(savedState);
        expandableManager.setOnGroupExpandListener(this);
        expandableManager.setOnGroupCollapseListener(this);

        setupList(DeviceInformation.getAllOfflineDevice(getActivity()));

        return root;
    }

    @Override
    public void onDestroyView() {
        releaseResources();

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save current state to support screen rotation, etc...
        if (expandableManager != null) {
            outState.putParcelable(
                    "RecyclerViewExpandableItemManagerOffline",
                    expandableManager.getSavedState());
        }
    }
}
