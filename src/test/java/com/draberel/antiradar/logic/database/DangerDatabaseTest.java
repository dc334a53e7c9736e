package com.draberel.antiradar.logic.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Coord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
        List<String> ids = new ArrayList<>();
        // Uses the same radius as DbLoadOnFixTest. The list order matters, because the tests
        // compare lists.
        for (Danger danger : database.getDangersNearCoordinate(coord, 2000)) {
            ids.add(danger.getObjectIdentifier());
        }
        return ids;
    }

    private File cacheFile(Region region) {
        // The cached file is "<region>.bin" in the app's files dir, for example pt.bin.
        return context.getFileStreamPath(region + ".bin");
    }

    /** A cached file that fails to parse is deleted and the bundled DB is loaded instead. */
    @Test
    public void unreadableCacheFallsBackToTheBundledDb() throws Exception {
        try (FileOutputStream out = new FileOutputStream(cacheFile(Region.PT))) {
            // Bytes that do not parse as a DB.
            out.write(new byte[] {12, 0, 5, 0, 0, 0, 1});
        }
        // load() still succeeds, from the bundled raw DB.
        assertTrue(database.load(Region.PT).isSuccess());
        assertEquals(PT_IDS, idsNear(LISBON));
        // The unreadable file is deleted so the next load does not try it again.
        assertFalse(cacheFile(Region.PT).exists());
    }

    /** Each of the 42 bundled DBs holds dangers, all inside its own region. */
    @Test
    public void everyBundledDbLiesInItsRegion() throws Exception {
        for (Region region : Region.values()) {
            // Each region's bundled DB is a gzip-compressed raw resource.
            try (InputStream raw = context.getResources().openRawResource(region.getDefaultBinary())) {
                List<Danger> dangers = new BinaryDBParser().dangersFromStream(new GZIPInputStream(raw));
                assertFalse(region.toString(), dangers.isEmpty());
                for (Danger danger : dangers) {
                    // orElse(null) makes a danger outside every zone fail the assertion instead of
                    // throwing.
                    assertEquals(region, RegionManager.getRegion(danger.getCoord()).orElse(null));
                }
            }
        }
    }
}
