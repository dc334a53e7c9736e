package com.draberel.antiradar.logic.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.draberel.antiradar.FullStarterApplication;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.testing.ServerDangers;
import com.draberel.antiradar.testing.Until;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

/** The region's danger DB as DBManager loads it: the cached file, else the bundled raw DB. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the started app: DbLoadOnFixTest
public class DangerDatabaseTest {

    private static final Coord LISBON = new Coord(38.7223, -9.1393);
    // The bundled PT DB: Lisbon, Porto, Faro. A query returns every danger of the tree leaves it meets.
    private static final List<String> PT_IDS = List.of("pt00000001", "pt00000002", "pt00000003");

    private final Context context = RuntimeEnvironment.getApplication();
    // Built as DBManager builds it (DBManager itself needs the started system: DbLoadOnFixTest).
    private final ServerBinaryDatabase database = new ServerBinaryDatabase(context, new BinaryDBParser(),
            new DangersDataSourceDelegate() {
                @Override
                public void onDangersLoaded() {
                }

                @Override
                public void onUserDangersUpdated(Map<String, Object> params) {
                }
            });

    private List<String> idsNear(Coord coord) {
        return ids(database.getDangersNearCoordinate(coord, 2000));
    }

    private static List<String> ids(List<Danger> dangers) {
        List<String> ids = new ArrayList<>();
        for (Danger danger : dangers) {
            ids.add(danger.getObjectIdentifier());
        }
        return ids;
    }

    private File cacheFile(Region region) {
        return context.getFileStreamPath(region + ".bin");
    }

    /** A cached file that fails to parse is deleted and the bundled DB is loaded instead. */
    @Test
    public void unreadableCacheFallsBackToTheBundledDb() throws Exception {
        try (FileOutputStream out = new FileOutputStream(cacheFile(Region.PT))) {
            out.write(new byte[] {12, 0, 5, 0, 0, 0, 1});
        }
        assertTrue(database.load(Region.PT).isSuccess());
        assertEquals(PT_IDS, idsNear(LISBON));
        assertFalse(cacheFile(Region.PT).exists());
    }

    /** Each of the 42 bundled DBs holds dangers, all inside its own region. */
    @Test
    public void everyBundledDbLiesInItsRegion() throws Exception {
        for (Region region : Region.values()) {
            try (InputStream raw = context.getResources().openRawResource(region.getDefaultBinary())) {
                List<Danger> dangers = new BinaryDBParser().dangersFromStream(new GZIPInputStream(raw));
                assertFalse(region.toString(), dangers.isEmpty());
                for (Danger danger : dangers) {
                    assertEquals(region, RegionManager.getRegion(danger.getCoord()).orElse(null));
                }
            }
        }
    }

    /** A write that fails partway, as on a full disk, is reported rather than taken for a stored DB. */
    @Test
    public void failedWriteIsReported() throws Exception {
        List<Danger> dangers;
        try (InputStream raw = context.getResources().openRawResource(Region.PT.getDefaultBinary())) {
            dangers = new BinaryDBParser().dangersFromStream(new GZIPInputStream(raw));
        }
        OutputStream fullDisk = new OutputStream() {
            private int written;

            @Override
            public void write(int b) throws IOException {
                if (written++ >= 100) throw new IOException("No space left on device");
            }
        };
        assertThrows(IOException.class, () -> new BinaryDBParser().writeDangersToStream(dangers, fullDisk));
    }

    /** A query filtered on some dangers loads those dangers from the server (stubs/parse-server), and only them. */
    @Test
    @Config(application = FullStarterApplication.class) // the started app's Parse client
    public void idFilteredQueryLoadsOnlyTheListedDangers() {
        Coord spot = ServerDangers.freshSpot();
        String listed = ServerDangers.create(1, spot, 60, null);
        ServerDangers.create(1, spot, 90, null);
        DangersQueryDatabase query = new DangersQueryDatabase();
        query.setDangersIdListFilter(List.of(ServerDangers.loaded(spot, listed)));
        AtomicReference<Boolean> completed = new AtomicReference<>();
        query.load(completed::set);
        Until.holds("the filtered load", () -> completed.get() != null);
        assertTrue(completed.get());
        assertEquals(List.of(listed), ids(query.getDangers(spot, 1000)));
    }
}
