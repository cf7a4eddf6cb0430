/*
 * ListView adapter for menu rows, each with an icon glyph and a title coloured from the item. One
 * position can be marked selected and gets a tinted background. Each row's click goes to an
 * AdapterView.OnItemClickListener with the position as both position and id, matching getItemId.
 */
package adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.MenuItem;

import java.util.List;

/**
 * Drawer rows: icon glyph and title in the item's colour. The selected row is highlighted, and a
 * row's click is handed to the item click listener.
 */
public class MenuAdapter extends BaseAdapter {

    private final Context context;
    private List<MenuItem> items;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * -1 matches no position, so nothing is highlighted until setSelectedItem is called.
     */
    private int selectedItem = -1;

    public MenuAdapter(Context context, List<MenuItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setSelectedItem(int position) {
        selectedItem = position;
        notifyDataSetChanged();
    }

    public void updateItems(List<MenuItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; every field below is reset, so nothing from
        // its earlier position remains.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.row_menu, parent, false);
        MenuItem item = items.get(position);
        int color;
        // getColorRes is tried first as a colour resource id; a value that is not a resource
        // raises NotFoundException and is then used as a colour directly.
        try {
            color = context.getResources().getColor(item.getColorRes());
        } catch (Resources.NotFoundException e) {
            color = item.getColorRes(); // an ARGB value rather than a colour resource
        }
        TextView icon = row.findViewById(R.id.icon);
        TextView title = row.findViewById(R.id.title);
        icon.setText(item.getIconRes());
        icon.setTextColor(color);
        title.setText(item.getTitleRes());
        title.setTextColor(color);
        // Unselected rows are set to 0 explicitly so a recycled highlighted row loses its tint.
        row.setBackgroundColor(position == selectedItem ? 0x1F2196F3 : 0);
        row.setOnClickListener(v -> {
            if (itemClickListener != null) {
                // The parent is cast to AdapterView, so this adapter must sit in an AdapterView
                // such as a ListView.
                itemClickListener.onItemClick((AdapterView<?>) parent, v, position, position);
            }
        });
        return row;
    }
}
