package com.garlevan.android.tikapp.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabaseCorruptException;

import androidx.room.Room;

import app.group.NeighborInfo;
import app.group.RowGroup;
import db.RouterboardDao;
import db.RouterboardGroupDao;

import net.zetetic.database.sqlcipher.SupportOpenHelperFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The saved-routers database, opened as the launcher opens it (MainActivity.openDatabase). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDatabaseTest {

    private static final byte[] SECRET = "secret".getBytes(StandardCharsets.UTF_8);

    private static AppDatabase open(byte[] passphrase) {
        AppDatabase db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class, "mtrboards")
                .fallbackToDestructiveMigration().openHelperFactory(new SupportOpenHelperFactory(passphrase))
                .addMigrations(AppDatabase.MIGRATION_2_3).addMigrations(AppDatabase.MIGRATION_3_4)
                .build();
        db.getOpenHelper().getReadableDatabase();
        return db;
    }

    private static void assertRefused(byte[] passphrase) {
        try {
            open(passphrase).close();
            fail("opened with the wrong passphrase");
        } catch (SQLiteDatabaseCorruptException expected) {
            // what MainActivity.openDatabase catches to ask for the password
        }
    }

    /** Room refuses the main thread, so the DAO calls run on another one, as the app's do. */
    private static <T> T off(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /** Saves like RouterEditDialog.saveRouterBoard: the group's last router links to the new one. */
    private static long save(RouterboardDao dao, String address, String user, long groupId) {
        NeighborInfo rb = new NeighborInfo();
        rb.setAddressText(address);
        rb.setIdentityBytes(user.getBytes(StandardCharsets.UTF_8));
        rb.setPriority(groupId);
        NeighborInfo last = dao.findByGroupId(groupId);
        long id = dao.insert(rb);
        if (last != null) {
            last.setNodeId(id);
            dao.update(last);
        }
        return id;
    }

    private static List<String> addressesIn(List<NeighborInfo> all, long groupId) {
        List<NeighborInfo> in = new ArrayList<>();
        for (NeighborInfo rb : all) {
            if (rb.getPriority() == groupId) in.add(rb);
        }
        List<String> addresses = new ArrayList<>();
        for (Object rb : NeighborInfo.orderByChain(in)) addresses.add(((NeighborInfo) rb).getDisplayName());
        return addresses;
    }

    @Test
    public void routersComeBackUnderTheirGroups() throws Exception {
        AppDatabase db = open(SECRET);
        RouterboardDao routers = db.getRouterboardDao();
        RouterboardGroupDao groups = db.getRouterboardGroupDao();
        off(() -> {
            // two groups, chained as SettingsActivity's import chains them
            RowGroup office = new RowGroup();
            office.setTitle("Office");
            long officeId = groups.insert(office);
            RowGroup last = groups.getLast();
            RowGroup home = new RowGroup();
            home.setTitle("Home");
            long homeId = groups.insert(home);
            last.setParentId(homeId);
            groups.update(last);

            save(routers, "10.0.0.1", "admin", officeId);
            long second = save(routers, "10.0.0.2", "ops", officeId);
            save(routers, "192.168.88.1", "me", homeId);

            List<String> titles = new ArrayList<>();
            for (RowGroup g : RowGroup.GroupOps.sortByParent(groups.getAll())) titles.add(g.getTitle());
            assertEquals(List.of("Office", "Home"), titles);
            List<NeighborInfo> all = routers.getAll();
            assertEquals(List.of("10.0.0.1", "10.0.0.2"), addressesIn(all, officeId));
            assertEquals(List.of("192.168.88.1"), addressesIn(all, homeId));
            for (NeighborInfo rb : all) {
                if (rb.getDisplayName().equals("10.0.0.1")) assertArrayEquals("admin".getBytes(StandardCharsets.UTF_8), rb.getIdentityBytes());
            }

            // edit: the second office router moves home; then the first one is deleted
            for (NeighborInfo rb : all) {
                if (rb.getParentId() == second) {
                    rb.setPriority(homeId);
                    routers.update(rb);
                } else if (rb.getDisplayName().equals("10.0.0.1")) {
                    routers.delete(rb);
                }
            }
            all = routers.getAll();
            assertEquals(List.of(), addressesIn(all, officeId));
            assertEquals(2, addressesIn(all, homeId).size());

            // an emptied group is deleted
            office.setGroupId(officeId);
            groups.delete(office);
            assertEquals(1, groups.getAll().size());
            assertNull(routers.findByGroupId(officeId));
            return null;
        });
        db.close();
    }

    @Test
    public void wrongPassphraseIsRefused() throws Exception {
        AppDatabase db = open(SECRET);
        off(() -> save(db.getRouterboardDao(), "10.0.0.1", "admin", 0));
        db.close();

        assertRefused("guess".getBytes(StandardCharsets.UTF_8));
        AppDatabase again = open(SECRET);
        assertEquals(1, (int) off(() -> again.getRouterboardDao().getAll().size()));
        again.close();
    }

    @Test
    public void setAndRemovePasswordRekey() throws Exception {
        AppDatabase db = open(SECRET);
        db.setPassword("n\u00e9w");
        db.close();
        assertRefused(SECRET);

        db = open("n\u00e9w".getBytes(StandardCharsets.UTF_8));
        db.removePassword();
        db.close();
        assertRefused("n\u00e9w".getBytes(StandardCharsets.UTF_8));
        // an empty passphrase field opens with the default one
        open(AppDatabase.DEFAULT_PASSWORD).close();
    }
}
