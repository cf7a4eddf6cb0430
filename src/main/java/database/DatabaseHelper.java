/*
 * Opens the SQLite file tracker.db through ORMLite and creates one table per model class listed in
 * TABLES. onCreate and onUpgrade share the same create-if-missing loop, so an upgrade adds tables
 * for newly listed models and leaves existing tables and their rows as they are. The typed getters
 * return ORMLite DAOs keyed by Integer ids.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.News;
import com.project.xenotictracker.model.NotificationModel;
import com.project.xenotictracker.model.Ticket;
import com.project.xenotictracker.model.UserInfoModel;

import java.sql.SQLException;

/** The app's one ORMLite database; each model's static helpers open it with their own helper. */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Tables are created in this order. Adding a model here is enough for it to get a table both
     * on a fresh install and on an upgrade, since both paths loop over this array.
     */
    private static final Class<?>[] TABLES = {DeviceInformation.class, Alarm.class, Ticket.class, UserInfoModel.class,
            News.class, NotificationModel.class};

    public DatabaseHelper(Context context) {
        // Schema version 1. Raising it makes Android call onUpgrade the next time the database is
        // opened.
        super(context, "tracker.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) TableUtils.createTableIfNotExists(connectionSource, table);
        } catch (SQLException e) {
            // A failed table creation is rethrown unchecked, so opening the database fails instead
            // of going on without that table.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Only creates missing tables. Columns added to an existing model do not alter its table,
        // and no data is dropped.
        onCreate(database, connectionSource);
    }

    public Dao<DeviceInformation, Integer> getDeviceInformationDao() throws SQLException {
        return getDao(DeviceInformation.class);
    }

    public Dao<Alarm, Integer> getAlarmDao() throws SQLException {
        return getDao(Alarm.class);
    }

    public Dao<Ticket, Integer> getTicketDao() throws SQLException {
        return getDao(Ticket.class);
    }

    public Dao<UserInfoModel, Integer> getUserInfoModelDao() throws SQLException {
        return getDao(UserInfoModel.class);
    }

    public Dao<News, Integer> getNewsDao() throws SQLException {
        return getDao(News.class);
    }

    public Dao<NotificationModel, Integer> getNotificationModelDao() throws SQLException {
        return getDao(NotificationModel.class);
    }
}
