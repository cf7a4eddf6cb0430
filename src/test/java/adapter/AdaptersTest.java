package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.ExampleExpandableDataProvider;
import com.project.xenotictracker.model.MenuItem;
import com.project.xenotictracker.model.Ticket;

import event.DeviceEvent;
import events.TicketEvent;
import r8.RouteDevicesEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout parent = new FrameLayout(activity);
    private final List<Object> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(Object event) {
        posted.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static DeviceInformation device(int pkId, String name) {
        DeviceInformation device = new DeviceInformation();
        device.setPkId(pkId);
        device.setDeviceName(name);
        return device;
    }

    @Test
    public void headersGoBeforeEachDevicesAlarmsAndOfferMoreWhileSomeAreNotLoaded() {
        List<Integer> bound = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> alarms = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public int getItemCount() { return 5; }
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) { return new RecyclerView.ViewHolder(new View(activity)) { }; }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { bound.add(position); }
        };
        HashMap<String, Integer> loaded = new HashMap<>(), total = new HashMap<>();
        loaded.put("A", 3); total.put("A", 10); loaded.put("B", 2); total.put("B", 2);
        AlarmHeaderAdapter adapter = new AlarmHeaderAdapter(activity, R.layout.view_header, R.id.header_more, R.id.header, 0,
                alarms, loaded, new HashMap(), total);
        // the caller hands them in HashMap order
        adapter.setHeaderItems(new AlarmHeaderAdapter.HeaderItem[]{new AlarmHeaderAdapter.HeaderItem(3, "B"), new AlarmHeaderAdapter.HeaderItem(0, "A")});
        List<String> clicked = new ArrayList<>();
        adapter.setOnHeaderClickListener(clicked::add);

        assertEquals(7, adapter.getItemCount());
        HashMap<Integer, View> headers = new HashMap<>();
        for (int p = 0; p < 7; p++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(p));
            adapter.onBindViewHolder(holder, p);
            if (holder.itemView.findViewById(R.id.header) != null) headers.put(p, holder.itemView);
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), bound);
        assertEquals("A", ((TextView) headers.get(0).findViewById(R.id.header)).getText().toString());
        assertEquals("B", ((TextView) headers.get(4).findViewById(R.id.header)).getText().toString());
        assertEquals(View.GONE, headers.get(4).findViewById(R.id.header_more).getVisibility());
        headers.get(0).findViewById(R.id.header_more).performClick();
        assertEquals(Collections.singletonList("A"), clicked);
    }

    @Test
    public void drawerFiltersByNameAndTicksAddOrDropRoutedDevices() throws InterruptedException {
        ArrayList<DeviceInformation> all = new ArrayList<>(Arrays.asList(device(1, "Car One"), device(2, "Truck"), device(3, "my car")));
        List<Integer> unchecked = new ArrayList<>();
        DeviceFilterAdapter adapter = new DeviceFilterAdapter(all, unchecked::add, Collections.singletonList(all.get(1)));
        adapter.getFilter().filter("CAR");
        for (int i = 0; i < 300 && adapter.getItemCount() == 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, adapter.getItemCount());

        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 1);
        CheckBox box = (CheckBox) holder.itemView;
        assertEquals("my car", box.getText().toString());
        assertFalse(box.isChecked());
        box.performClick();
        RouteDevicesEvent event = EventBus.getDefault().getStickyEvent(RouteDevicesEvent.class);
        assertEquals("drawer", event.action);
        assertSame(all.get(2), event.device);
        box.performClick();
        assertEquals("remove", EventBus.getDefault().getStickyEvent(RouteDevicesEvent.class).action);
        assertEquals(Collections.singletonList(3), unchecked);
    }

    @Test
    public void eachDeviceGetsFourActionRowsWhoseTapsPostTheirAction() {
        EventBus.getDefault().register(this);
        List<DeviceInformation> devices = Arrays.asList(device(7, "Car"), device(9, "Bus"));
        ExampleExpandableDataProvider provider = new ExampleExpandableDataProvider(devices, activity);
        OfflineDeviceAdapter adapter = new OfflineDeviceAdapter(provider, activity);
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Bus", provider.getGroupItem(1).getText());
        assertEquals(4, adapter.getChildCount(1));
        String[] tags = {"setting", "replay", "control", "safe"};
        int[] texts = {R.string.setting, R.string.replay, R.string.control, R.string.safe_zone};
        for (int c = 0; c < 4; c++) {
            RecyclerView.ViewHolder holder = adapter.onCreateChildViewHolder(parent, c);
            adapter.onBindChildViewHolder(holder, 1, c, c);
            assertEquals(activity.getString(texts[c]), ((TextView) holder.itemView.findViewById(R.id.childText)).getText().toString());
            holder.itemView.findViewById(R.id.container).performClick();
            DeviceEvent event = (DeviceEvent) posted.get(c);
            assertEquals(tags[c], event.tag);
            assertSame(devices.get(1), event.device);
        }
    }

    @Test
    public void menuRowsTakeAColourResourceOrArgbAndReportTheirClick() {
        MenuAdapter adapter = new MenuAdapter(activity, new ArrayList<>(Arrays.asList(
                new MenuItem("home", R.string.home, R.string.icon_home, R.color.black_light),
                new MenuItem("msg", R.string.notif, R.string.icon_notif_bells, Color.parseColor("#ff004d")))));
        ListView list = new ListView(activity);
        int[] clicked = {-1};
        adapter.setItemClickListener((p, v, position, id) -> clicked[0] = position);
        assertEquals(0xff424242, ((TextView) adapter.getView(0, null, list).findViewById(R.id.title)).getCurrentTextColor());
        View row = adapter.getView(1, null, list);
        assertEquals(0xffff004d, ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
        row.performClick();
        assertEquals(1, clicked[0]);
    }

    @Test
    public void rowTapsHandOnTheTappedTicketOrDevice() {
        EventBus.getDefault().register(this);
        Ticket ticket = new Ticket();
        ticket.setSubject("GPS");
        TicketAdapter tickets = new TicketAdapter(Collections.singletonList(ticket), activity);
        RecyclerView.ViewHolder holder = tickets.onCreateViewHolder(parent, 0);
        tickets.onBindViewHolder(holder, 0);
        holder.itemView.performClick();
        assertSame(ticket, ((TicketEvent) posted.get(0)).item);

        int[] selected = {0};
        DeviceInfoAdapter devices = new DeviceInfoAdapter(id -> selected[0] = id, Collections.singletonList(
                new com.project.xenotictracker.model.DeviceInfo(42, "Car", "on", "", "", "", 30, "ff2196f3", "", 1, null, "", "")));
        holder = devices.onCreateViewHolder(parent, 0);
        devices.onBindViewHolder(holder, 0);
        holder.itemView.performClick();
        assertEquals(42, selected[0]);
    }
}
