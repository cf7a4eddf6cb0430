/*
 * Robolectric tests that drive the list adapters directly through their create, bind and view
 * methods against a real Activity and a bare FrameLayout parent. In the event tests the test
 * object itself subscribes to EventBus and collects every posted object in order, so each
 * assertion can index events by tap. tearDown unregisters it after every test. The tests cover
 * offline device action rows, menu colours and clicks, paged alarm loading and filtering, and a
 * recycled safe-zone row.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.DeviceListDataProvider;
import com.project.xenotictracker.model.Fence;
import com.project.xenotictracker.model.MenuItem;

import event.DeviceEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout parent = new FrameLayout(activity);
    private final List<Object> posted = new ArrayList<>();

    /**
     * An Object parameter receives every posted event type, because EventBus delivers to supertype
     * subscribers by default.
     */
    @Subscribe
    public void onEvent(Object event) {
        posted.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sets only the id and the name; every other field keeps its default.
     */
    private static DeviceInformation device(int pkId, String name) {
        DeviceInformation device = new DeviceInformation();
        device.setPkId(pkId);
        device.setDeviceName(name);
        return device;
    }

    @Test
    public void eachDeviceGetsFourActionRowsWhoseTapsPostTheirAction() {
        EventBus.getDefault().register(this);
        List<DeviceInformation> devices = Arrays.asList(device(7, "Car"), device(9, "Bus"));
        DeviceListDataProvider provider = new DeviceListDataProvider(devices, activity);
        OfflineDeviceAdapter adapter = new OfflineDeviceAdapter(provider, activity);
        // There is one group per device; the second group, "Bus", is the one whose four action
        // children are checked below.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Bus", provider.getGroupItem(1).getText());
        assertEquals(4, adapter.getChildCount(1));
        String[] tags = {"setting", "replay", "control", "safe"};
        int[] texts = {R.string.setting, R.string.replay, R.string.control, R.string.safe_zone};
        for (int c = 0; c < 4; c++) {
            // Each child position is used as its own view type, and binding to group 1 ties the
            // row to the Bus device.
            RecyclerView.ViewHolder holder = adapter.onCreateChildViewHolder(parent, c);
            adapter.onBindChildViewHolder(holder, 1, c, c);
            assertEquals(activity.getString(texts[c]), ((TextView) holder.itemView.findViewById(R.id.childText)).getText().toString());
            // Tapping the row container must post a DeviceEvent carrying that action's tag and the
            // very same Bus instance. The c-th posted event therefore belongs to the c-th tap.
            holder.itemView.findViewById(R.id.container).performClick();
            DeviceEvent event = (DeviceEvent) posted.get(c);
            assertEquals(tags[c], event.tag);
            assertSame(devices.get(1), event.device);
        }
    }

    @Test
    public void menuRowsTakeAColourResourceOrArgbAndReportTheirClick() {
        // The first item gives a colour resource id and the second a raw ARGB int from parseColor,
        // and both must render correctly.
        MenuAdapter adapter = new MenuAdapter(activity, new ArrayList<>(Arrays.asList(
                new MenuItem("home", R.string.home, R.string.icon_home, R.color.black_light),
                new MenuItem("msg", R.string.notif, R.string.icon_notif_bells, Color.parseColor("#ff004d")))));
        ListView list = new ListView(activity);
        // The one-element array lets the lambda record the clicked position.
        int[] clicked = {-1};
        adapter.setItemClickListener((p, v, position, id) -> clicked[0] = position);
        // black_light resolves to 0xff424242, and the ARGB value passes through unchanged.
        assertEquals(0xff424242, ((TextView) adapter.getView(0, null, list).findViewById(R.id.title)).getCurrentTextColor());
        View row = adapter.getView(1, null, list);
        assertEquals(0xffff004d, ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
        row.performClick();
        assertEquals(1, clicked[0]);
    }

    private static Alarm alarm(String mode) {
        Alarm alarm = new Alarm();
        alarm.setAlarmMode(mode);
        return alarm;
    }

    /**
     * Filter.filter runs asynchronously and reports through its listener, so the test waits on the
     * done flag before reading the visible row count.
     */
    private static int shownAfterFilter(PagedAlarmAdapter adapter, String query) {
        boolean[] done = {false};
        adapter.getFilter().filter(query, count -> done[0] = true);
        Backend.waitFor(() -> done[0]);
        return adapter.getItemCount();
    }

    @Test
    public void pagedAlarmsAskForOnePageAtTheEndAndShowWhatTheFilterKeeps() {
        RecyclerView.OnScrollListener[] scroll = {null};
        // The subclass captures the adapter's scroll listener instead of registering it, so the
        // test can fire scroll callbacks by hand.
        RecyclerView list = new RecyclerView(activity) {
            @Override
            public void addOnScrollListener(OnScrollListener listener) {
                scroll[0] = listener;
            }
        };
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Two alarms plus a trailing null, which takes the last position that removeLoadingItem
        // later drops.
        PagedAlarmAdapter adapter = new PagedAlarmAdapter(Arrays.asList(alarm("1"), alarm("2"), null), list, null, activity);
        int[] loads = {0};
        adapter.setLoadMoreListener(() -> loads[0]++);
        list.setAdapter(adapter);
        // At 2000 px tall, all three rows fit, so the last position is visible and every scroll
        // counts as reaching the end.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < 3; i++) scroll[0].onScrolled(list, 0, 10); // still at the end while the page loads
        // Advancing the main looper by a second lets posted work run; the three scrolls must still
        // have asked for exactly one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, loads[0]);

        // Filtering by the text shown for mode "2" keeps one row, and an empty query brings back
        // all three rows, the null included.
        assertEquals(1, shownAfterFilter(adapter, alarm("2").getAlarmMode(activity)));
        assertEquals(3, shownAfterFilter(adapter, ""));
        adapter.removeLoadingItem();
        adapter.appendItems(Arrays.asList(alarm("3"), null));
        // Dropping the null and appending two items, again ending in null, gives 2 + 2 = 4 rows.
        assertEquals(4, adapter.getItemCount());
    }

    @Test
    public void safeZoneRowRecycledForAFenceInTheOtherStatePostsNothing() {
        EventBus.getDefault().register(this);
        Gson gson = new Gson();
        // The two fences differ in mode, alarm type and active flag; Gson's lenient reader accepts
        // the unquoted keys and single quotes.
        SafeZoneAdapter adapter = new SafeZoneAdapter(new ArrayList<>(Arrays.asList(
                gson.fromJson("{mode:'IN',alarmType:0,active:1}", Fence.class),
                gson.fromJson("{mode:'OUT',alarmType:1,active:0}", Fence.class))), activity);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        // The same holder is bound first to the active IN fence and then to the inactive OUT one,
        // and neither bind may post an event.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(0, posted.size());
    }
}
