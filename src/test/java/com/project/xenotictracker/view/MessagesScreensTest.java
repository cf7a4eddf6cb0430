/*
 * Drives MainActivity's messages screens (the alarm and news tabs, alarm detail maps and support
 * tickets) and the push handler. Each test signs in through Backend and seeds data with its test
 * endpoints. until ticks the main looper in 300 ms steps inside Backend.waitFor, so every check
 * that needs a server answer waits for a visible result. push starts MyFirebaseMessagingService
 * with an FCM-style intent and returns the tap intent of the notification it posts, which tests
 * then hand to the target activity. Two tests swap the ApiClient singleton by reflection for an
 * unreachable one and restore it in a finally block.
 */
package com.project.xenotictracker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.project.xenotictracker.NotificationDetailActivity;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.project.xenotictracker.firebase.MyFirebaseMessagingService;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.News;
import com.project.xenotictracker.model.Ticket;
import com.project.xenotictracker.model.TicketListModel;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.view.activity.SplashActivity;
import com.project.xenotictracker.view.fragment.AddTicketFragment;
import com.project.xenotictracker.view.fragment.FragmentDetailNotificationActivity;
import com.project.xenotictracker.view.fragment.FragmentMoreNotification;
import com.project.xenotictracker.view.fragment.ListMessageFragment;
import com.project.xenotictracker.view.fragment.NewsFragment;
import com.project.xenotictracker.view.fragment.TicketListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.neshan.mapsdk.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import api.ApiClient;
import guide.GuideView;
import locale.LocaleHelper;
import com.project.xenotictracker.R;
import testsupport.Backend;
import util.AppSettings;

/** The messages screens (jobs J59-J68, J80-J83, J87) driven through their real views against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's notification manager, whose shadow lists what push handling posted.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Set by home; most helpers read it, so home must run first.
     */
    private MainActivity main;

    private static void until(BooleanSupplier done) {
        Backend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return done.getAsBoolean();
        });
    }

    /** A new device of the signed-in account; returns its IMEI. */
    private String device(String name) throws IOException {
        // "86" plus nanoTime keeps every device's IMEI new.
        String imei = "86" + System.nanoTime();
        ApiClient.getInstance().addDevice(AppSettings.getUserId(app), name, "car", imei, "09120000000", "ff2196f3", "", "", "", "").execute();
        return imei;
    }

    private static String field(String json, String name) {
        return JsonParser.parseString(json).getAsJsonObject().get(name).getAsString();
    }

    /** A new alarm of that device (mode 1, with the fields given) through the side door; returns its id. */
    private static String alarm(String imei, String... fields) {
        // copyOf pads the four fixed entries with nulls up to the full length, and arraycopy fills
        // those slots; for example, three name/value pairs give ten entries, imei, its value,
        // alarmMode, 1 and then the six given.
        String[] all = Arrays.copyOf(new String[]{"imei", imei, "alarmMode", "1"}, fields.length + 4);
        System.arraycopy(fields, 0, all, 4, fields.length);
        // The endpoint answers JSON, and the new alarm's id is read from it as text.
        return field(Backend.call("/test/alarm", all), "id");
    }

    private void home(int devices) {
        // Marks the guides skipped, then waits until the device store holds exactly the expected
        // count, which shows that the startup sync has run.
        AppSettings.setGuideSkipped(app, true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> DeviceInformation.getAll(app).size() == devices);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The list of the notification tab page of that class, once filled. */
    private RecyclerView page(Class<?> type) {
        // The tab pages are child fragments of the shown screen; the wait ends once the page of
        // that class has a list with an adapter.
        RecyclerView[] list = {null};
        until(() -> {
            for (Fragment f : shown().getChildFragmentManager().getFragments())
                if (type.isInstance(f)) list[0] = f.getView().findViewById(R.id.recyclerview);
            return list[0] != null && list[0].getAdapter() != null;
        });
        return list[0];
    }

    private RecyclerView openAlarms() {
        main.findViewById(R.id.toolbar_main_left_icon).performClick();
        return page(ListMessageFragment.class);
    }

    /** The row at that position, laid out. */
    private static View row(RecyclerView list, int position) {
        // Measures and lays out at 480 by 6000 so the RecyclerView binds the rows; without a
        // layout pass findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 6000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent started(Class<?> type) {
        Intent[] next = {null};
        // Consumes started activities of other classes until the wanted one appears.
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent().getClassName().equals(type.getName()));
        return next[0];
    }

    /** Delivers a push with these data and a notification; returns the tap intent of the notification it posts. */
    private Intent push(String... data) {
        Intent message = new Intent().putExtra("gcm.n.title", "Title").putExtra("gcm.n.body", "Body");
        // data holds name and value pairs, added as extras next to the notification title and
        // body.
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        // Clears earlier notifications so get(0) is the one this push posted.
        notifications.cancelAll();
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Body", shadowOf(posted).getContentText().toString());
        // The PendingIntent's shadow gives back the Intent it wraps.
        return shadowOf(posted.contentIntent).getSavedIntent();
    }

    @Test
    public void alarmTabListsTheLatestFivePerDeviceUnderHeadersAndPagesAllOfOne() throws IOException {
        Backend.signIn(app);
        String car = device("Car"), bike = device("Bike"), newest = null;
        // 25 alarms for Car and 1 for Bike; newest keeps the id of Car's last one.
        for (int i = 0; i < 25; i++) newest = alarm(car);
        alarm(bike);
        home(2);
        push("alarmId", newest); // any push lights the tab badge
        RecyclerView list = openAlarms();
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.tv_bage).getVisibility());
        assertEquals(8, list.getAdapter().getItemCount()); // Car, 5 alarms, Bike, 1 alarm
        assertEquals("Bike", text(row(list, 6), R.id.header));
        assertEquals(View.GONE, row(list, 6).findViewById(R.id.header_more).getVisibility());
        // 21 stored rows against six listed alarms: the list shows only the latest five per
        // device, and Bike's single alarm is checked by device below.
        assertEquals(21, Alarm.getAll(app).size());
        assertEquals(1, Alarm.getListOfAlarmWithId(app, DeviceInformation.getAll(app).get(1).getPkId()).size());
        // The device keeps the id of its newest alarm.
        assertEquals(Integer.parseInt(newest), DeviceInformation.getAll(app).get(0).getLastAlarmId());

        row(list, 0).findViewById(R.id.header_more).performClick();
        until(() -> shown() instanceof FragmentMoreNotification && shown().getView().<RecyclerView>findViewById(R.id.list).getAdapter() != null);
        RecyclerView all = shown().getView().findViewById(R.id.list);
        assertEquals("Car", text(shown().getView(), R.id.tv_label));
        assertEquals(21, all.getAdapter().getItemCount()); // a page of 20 and the loading row
        all.scrollBy(0, 100000);
        // Scrolling to the end loads the next page, so Car's remaining 5 join the 20 and the
        // loading row stays: 26.
        until(() -> all.getAdapter().getItemCount() == 26);
        all.scrollBy(0, 100000);
        until(() -> app.getString(R.string.no_more__messages).equals(ShadowToast.getTextOfLatestToast()));
        // The last scroll finds nothing more, so the loading row goes and 25 remain.
        assertEquals(25, all.getAdapter().getItemCount());
    }

    @Test
    public void moreAlarmsOfADeviceWithoutAlarmsSayThereAreNoMore() throws IOException {
        Backend.signIn(app);
        device("Van");
        home(1);
        Bundle data = new Bundle();
        data.putInt("idDevice", DeviceInformation.getAll(app).get(0).getPkId()); // and total 0
        main.showFragment(true, new FragmentMoreNotification(), data, true, 1, "");
        until(() -> app.getString(R.string.no_more__messages).equals(ShadowToast.getTextOfLatestToast()));
        // Even with no alarms the progress bar must be hidden as well as the toast shown.
        assertEquals(View.GONE, shown().getView().findViewById(R.id.Progress_bar).getVisibility());
    }

    @Test
    public void alarmOpensFromARowOnGoogleMapsAndFromAPushOnNeshan() throws IOException {
        Backend.signIn(app);
        String id = alarm(device("Car"), "latitude", "35.7", "longitude", "51.4", "speed", "60");
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("alarmId", id)).create().startCommand(0, 1);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty()); // data only: no notification
        home(1);
        row(openAlarms(), 1).findViewById(R.id.parent).performClick();
        // The click only records the start intent, so the detail activity is built from it here.
        NotificationDetailActivity detail = Robolectric.buildActivity(NotificationDetailActivity.class, started(NotificationDetailActivity.class)).setup().get();
        View screen = detail.getWindow().getDecorView();
        // blog fills in once the alarm's detail has arrived, so the map is checked after that.
        until(() -> !text(screen, R.id.blog).isEmpty());
        GoogleMap[] map = {null};
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.googleMap)).getMapAsync(m -> map[0] = m);
        until(() -> map[0] != null);
        // Zoom 14 and the alarm's latitude show that the camera was moved to the alarm.
        assertEquals(14f, map[0].getCameraPosition().zoom, 0);
        assertEquals(35.7, map[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(Alarm.getAll(app).get(0).getAlarmMode(app), text(screen, R.id.title));
        assertTrue(text(screen, R.id.blog).contains("Car") && text(screen, R.id.blog).contains("60"));

        // With Google Maps off, the push's tap intent targets the Neshan screen.
        AppSettings.setGoogleMapEnabled(app, false);
        Intent tap = push("alarmId", id);
        assertEquals(NotificationDetailNeshanActivity.class.getName(), tap.getComponent().getClassName());
        // The push stores the alarm id; opening the Neshan screen clears it again, as checked
        // below.
        assertEquals(id, AppSettings.getAlarmId(app));
        assertTrue(AppSettings.hasNewNotification(app));
        Activity neshan = Robolectric.buildActivity(NotificationDetailNeshanActivity.class, tap).setup().get();
        until(() -> text(neshan.getWindow().getDecorView(), R.id.blog).contains("Car"));
        MapView mapView = neshan.findViewById(R.id.map);
        assertEquals(14f, mapView.getZoom(), 0);
        assertEquals(51.4, mapView.getCameraTargetPosition().getLongitude(), 1e-6);
        assertEquals("", AppSettings.getAlarmId(app));
        // Back from this detail screen starts MainActivity.
        neshan.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(neshan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newsTabStoresNewItemsAndOpensTheirTextFromARowOrAPush() {
        String subject = "Subject " + System.nanoTime();
        // The news item is made through a test endpoint, and its id is read back for the checks
        // below.
        String newsId = field(Backend.call("/test/news", "subject", subject, "newsText", "Text of it"), "newsId");
        Backend.signIn(app);
        AppSettings.setLanguage(app, "fa");
        home(0);
        main.findViewById(R.id.toolbar_main_left_icon).performClick();
        RecyclerView list = page(NewsFragment.class);
        // Every stored news item is listed.
        assertEquals(News.getAll(app).size(), list.getAdapter().getItemCount());
        // The newest id is saved as the last one seen.
        assertEquals(Integer.parseInt(newsId), AppSettings.getLastNewsId(app));
        assertEquals(subject, text(row(list, 0), R.id.title)); // newest first
        row(list, 0).findViewById(R.id.parent).performClick();
        Activity detail = Robolectric.buildActivity(FragmentDetailNotificationActivity.class, started(FragmentDetailNotificationActivity.class)).setup().get();
        assertEquals("Text of it", text(detail.getWindow().getDecorView(), R.id.blog));

        // A news push stores its id, and its tap opens the same detail activity, which is expected
        // to show that item's subject.
        Intent tap = push("newsId", newsId);
        assertEquals(Integer.parseInt(newsId), AppSettings.getNewsId(app));
        Activity pushed = Robolectric.buildActivity(FragmentDetailNotificationActivity.class, tap).setup().get();
        until(() -> subject.equals(text(pushed.getWindow().getDecorView(), R.id.title)));
    }

    @Test
    public void alarmTabListsTheStoredAlarmsWhenTheServiceIsUnreachableAndDropsItsDialogWhenRefused() throws Exception {
        Backend.signIn(app);
        alarm(device("Car"));
        home(1);
        openAlarms(); // stores the alarm
        Field client = ApiClient.class.getDeclaredField("instance");
        Constructor<ApiClient> unreachable = ApiClient.class.getDeclaredConstructor(String.class);
        client.setAccessible(true);
        unreachable.setAccessible(true);
        // The live client is kept so finally can put it back.
        Object live = client.get(null);
        client.set(null, unreachable.newInstance("http://127.0.0.1:1/")); // nothing listens there
        RecyclerView list;
        try {
            // With the client unreachable, the alarm page still opens from what is stored.
            list = openAlarms();
        } finally {
            client.set(null, live);
        }
        assertEquals(2, list.getAdapter().getItemCount()); // Car and its stored alarm
        assertTrue(FragmentManager.findFragment(list).getChildFragmentManager().getFragments().isEmpty()); // no loading dialog
        Fragment before = shown();
        // The wait below ends only when a new screen's alarm page has no dialog left under it.
        AppSettings.setToken(app, "expired"); // answered 401
        main.findViewById(R.id.toolbar_main_left_icon).performClick();
        until(() -> shown() != before && shown().getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ListMessageFragment && f.getChildFragmentManager().getFragments().isEmpty()));
    }

    private View chat() {
        return shown().getView();
    }

    private void send(String message) {
        ((EditText) chat().findViewById(R.id.text)).setText(message);
        chat().findViewById(R.id.enter).performClick();
    }

    private int messages() {
        RecyclerView.Adapter<?> adapter = chat().<RecyclerView>findViewById(R.id.list).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The ticket list, once loaded. */
    private RecyclerView tickets(int count) {
        until(() -> shown() instanceof TicketListFragment && shown().getView() != null
                && shown().getView().<RecyclerView>findViewById(R.id.recyclerview).getAdapter() != null
                && shown().getView().<RecyclerView>findViewById(R.id.recyclerview).getAdapter().getItemCount() == count);
        return shown().getView().findViewById(R.id.recyclerview);
    }

    @Test
    public void supportTicketIsSentAnsweredAndReopenedAsAChat() throws IOException {
        Backend.signIn(app);
        AppSettings.setLanguage(app, "en");
        LocaleHelper.setLocale(new Locale("en"), app); // the app's resources too, as choosing a language does
        home(0);
        main.showFragment(false, new TicketListFragment(), null, true, 1, "ListOfTicket"); // left before its list arrives
        // Running the add and then the pop at once leaves the ticket request outstanding after its
        // screen is gone.
        main.getSupportFragmentManager().executePendingTransactions();
        main.getSupportFragmentManager().popBackStack();
        main.getSupportFragmentManager().executePendingTransactions();
        // The view of row index 4 is built straight from the drawer adapter and clicked.
        main.drawerListView.getAdapter().getView(4, null, main.drawerListView).performClick(); // Support
        tickets(0);
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof GuideView); // add-ticket guide on an empty list
        shown().getView().findViewById(R.id.add).performClick();
        until(() -> shown() instanceof AddTicketFragment && chat() != null);
        // An empty message is refused first, then one without a topic; it is sent only once a name
        // and a type are set.
        send("");
        until(() -> app.getString(R.string.enter_message_text).equals(ShadowToast.getTextOfLatestToast()));
        send("Hello");
        until(() -> app.getString(R.string.enter_support_topic).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) chat().findViewById(R.id.name)).setText("No signal");
        ((Spinner) chat().findViewById(R.id.spinnerType)).setSelection(1); // important
        send("Hello");
        // Each send is waited for until the chat shows it, so the second one goes to the same
        // ticket.
        until(() -> messages() == 1);
        send("Still nothing");
        until(() -> messages() == 2);
        String list = (String) ApiClient.getInstance().fetchTicketList(AppSettings.getUserId(app)).execute().body();
        String ticketId = field(JsonParser.parseString(list).getAsJsonObject().getAsJsonArray("tickets").get(0).toString(), "id");
        // Spinner position 1 reaches the server as priority 2.
        assertTrue(list.contains("\"priority\":2"));
        // Inserting the same list twice must not duplicate rows, as the count below checks.
        for (int sync = 0; sync < 2; sync++) Ticket.insert(app, new Gson().fromJson(list, TicketListModel.class).getTickets());
        assertEquals(JsonParser.parseString(list).getAsJsonObject().getAsJsonArray("tickets").size(), Ticket.getAll(app).size()); // stored once
        // A support reply through the test endpoint makes a third message, still unread.
        Backend.call("/test/reply", "ticketId", ticketId, "message", "We are on it");

        main.getSupportFragmentManager().popBackStack();
        View ticketRow = row(tickets(1), 0);
        assertTrue(text(ticketRow, R.id.date).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d")); // the server's time, formatted
        ticketRow.performClick(); // and left before its messages arrive
        // The chat is opened and popped at once, so its request answers after the chat is gone.
        main.getSupportFragmentManager().executePendingTransactions();
        RecyclerView left = chat().findViewById(R.id.list);
        main.getSupportFragmentManager().popBackStack();
        main.getSupportFragmentManager().executePendingTransactions();
        ticketRow = row(tickets(1), 0);
        until(() -> main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
        assertNull(left.getAdapter()); // the left chat's views untouched
        // Leaving early must not mark the reply read.
        assertTrue(((String) ApiClient.getInstance().fetchTicketDetail(ticketId).execute().body()).contains("\"isRead\":0")); // the reply still unread
        ticketRow.performClick();
        until(() -> shown() instanceof AddTicketFragment && chat() != null && messages() == 3);
        // Index 2 is the reply after the two sent messages, and view type 1 is support's side.
        assertEquals(1, chat().<RecyclerView>findViewById(R.id.list).getAdapter().getItemViewType(2)); // support's bubble
        // The reply is marked read on the server, possibly after the messages show, hence the
        // wait.
        until(() -> {
            try {
                return !((String) ApiClient.getInstance().fetchTicketDetail(ticketId).execute().body()).contains("\"isRead\":0");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        main.getSupportFragmentManager().popBackStack();
        tickets(1); // listed once after each return
        // Counts the decor's children so the guide can be found as the child added after them.
        int overlays = decor.getChildCount();
        Thread.UncaughtExceptionHandler crash = Thread.currentThread().getUncaughtExceptionHandler();
        // Turns an uncaught exception on this thread into a test failure; finally restores the
        // earlier handler.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            throw new AssertionError(e); // the app would crash here
        });
        try {
            main.findViewById(R.id.tv_guide).performClick(); // asks again (RxBus 8) after the chats have come and gone
            until(() -> decor.getChildCount() > overlays && decor.getChildAt(overlays) instanceof GuideView);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(crash);
        }
    }

    @Test
    public void ticketPushOpensItsChatThroughTheSplash() throws IOException {
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS");
        Backend.signIn(app);
        // A ticket is made through the API and then answered, so its chat should hold two
        // messages.
        String created = (String) ApiClient.getInstance().createTicket(AppSettings.getUserId(app), "Billing", "Hi", 3).execute().body();
        String id = field(JsonParser.parseString(created).getAsJsonObject().get("ticket").toString(), "id");
        Backend.call("/test/reply", "ticketId", id, "message", "Paid now");
        Intent tap = push("ticket", id);
        // The ticket push stores the ticket's id.
        assertEquals(id, String.valueOf(AppSettings.getTicketId(app)));
        // The tap intent goes through the splash, which starts MainActivity; started consumes that
        // intent, and home then builds the main screen, expected to open the ticket's chat.
        Robolectric.buildActivity(SplashActivity.class, tap).setup();
        started(MainActivity.class);
        home(0);
        until(() -> shown() instanceof AddTicketFragment && chat() != null && messages() == 2);
        // The subject field holds the push's notification title, not the subject the ticket was
        // created with.
        assertEquals("Title", ((EditText) chat().findViewById(R.id.name)).getText().toString());
    }
}
