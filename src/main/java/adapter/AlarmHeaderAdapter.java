/*
 * Wraps another RecyclerView adapter and splices header rows into its list, one per device group,
 * at positions set through setHeaderItems. The headers SparseArray is keyed by position in this
 * adapter. Every call that reaches the wrapped adapter first maps the position back with
 * toBasePosition and shifts the view type by one, so type 0 stays reserved for headers. Header
 * binding reads the loaded and total count maps at bind time to decide whether the "more" button
 * shows. A full change in the wrapped adapter redraws this one.
 */
package adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * Wraps the alarm list and puts a header row (device name and a "more" button) before each
 * device's first alarm. Other rows are handed to the wrapped adapter at their own positions.
 */
public class AlarmHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Wrapped view types are stored plus one, so a wrapped type of 0 becomes 1 and never collides
     * with this value.
     */
    private static final int HEADER_TYPE = 0;

    private final Context context;
    private final int headerLayout;
    private final int moreButtonId;
    private final int titleId;
    private final RecyclerView.Adapter base;
    /**
     * Both count maps are kept by reference, keyed by device name, and read on every header bind;
     * their values must be Integers because binding casts them.
     */
    private final Map loadedCountByDevice;
    private final Map totalCountByDevice;
    /** Headers by their position in this adapter. */
    private final SparseArray<HeaderItem> headers = new SparseArray<>();
    private OnHeaderClickListener headerClickListener;

    public interface OnHeaderClickListener {
        void onHeaderClick(String deviceName);
    }

    public static class HeaderItem {
        final int firstPosition;
        final String deviceName;

        public HeaderItem(int firstPosition, String deviceName) {
            this.firstPosition = firstPosition;
            this.deviceName = deviceName;
        }
    }

    public AlarmHeaderAdapter(Context context, int headerLayout, int moreButtonId, int titleId, int unused,
                              RecyclerView.Adapter base, Map loadedCountByDevice, Map lastAlarmIdByDevice,
                              Map totalCountByDevice) {
        this.context = context;
        this.headerLayout = headerLayout;
        this.moreButtonId = moreButtonId;
        this.titleId = titleId;
        this.base = base;
        this.loadedCountByDevice = loadedCountByDevice;
        this.totalCountByDevice = totalCountByDevice;
        // Header positions and the "more" state depend on the wrapped data, so a full change there
        // is passed on as a full change here.
        base.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public void setHeaderItems(HeaderItem[] items) {
        // Sorting a clone leaves the caller's array in its own order; the ascending order is what
        // the position shift below relies on.
        HeaderItem[] sorted = items.clone();
        Arrays.sort(sorted, Comparator.comparingInt(h -> h.firstPosition));
        headers.clear();
        // Each firstPosition is a position in the wrapped list; with headers at 0 and 3 the keys
        // become 0 and 4, so rows 1-3 show wrapped rows 0-2.
        for (int i = 0; i < sorted.length; i++) {
            // each earlier header pushes this one down a row
            headers.put(sorted[i].firstPosition + i, sorted[i]);
        }
        notifyDataSetChanged();
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        headerClickListener = listener;
    }

    /** Position in the wrapped adapter of the row at this position (a header gives -1). */
    int toBasePosition(int position) {
        // A header row has no wrapped counterpart; both callers check for a header first, so -1 is
        // never passed to the wrapped adapter.
        if (headers.get(position) != null) {
            return -1;
        }
        // SparseArray keeps its keys ascending, so counting stops at the first header at or after
        // this position; with keys 0 and 4, position 6 gives before = 2 and wrapped position 4.
        int before = 0;
        while (before < headers.size() && headers.keyAt(before) < position) {
            before++;
        }
        return position - before;
    }

    @Override
    public int getItemCount() {
        // Total rows are the wrapped rows plus one per header.
        return base.getItemCount() + headers.size();
    }

    @Override
    public int getItemViewType(int position) {
        return headers.get(position) != null ? HEADER_TYPE : base.getItemViewType(toBasePosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != HEADER_TYPE) {
            // Undoes the +1 from getItemViewType before asking the wrapped adapter.
            return base.onCreateViewHolder(parent, viewType - 1);
        }
        View view = LayoutInflater.from(context).inflate(headerLayout, parent, false);
        // Header holders cache no views; onBindViewHolder looks up the title and button on each
        // bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HeaderItem header = headers.get(position);
        if (header == null) {
            base.onBindViewHolder(holder, toBasePosition(position));
            return;
        }
        ((TextView) holder.itemView.findViewById(titleId)).setText(header.deviceName);
        View more = holder.itemView.findViewById(moreButtonId);
        Object loaded = loadedCountByDevice.get(header.deviceName);
        Object total = totalCountByDevice.get(header.deviceName);
        // The button shows only when both counts are known and fewer are loaded than exist, for
        // example 20 loaded of 35; a missing count hides it.
        boolean hasMore = loaded != null && total != null && (Integer) loaded < (Integer) total;
        more.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        // The listener field is read at click time, so a listener set after binding still gets
        // taps, and taps with none set do nothing.
        more.setOnClickListener(v -> {
            if (headerClickListener != null) {
                headerClickListener.onHeaderClick(header.deviceName);
            }
        });
    }
}
