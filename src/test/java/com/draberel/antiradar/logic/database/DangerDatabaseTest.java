package com.draberel.antiradar.logic.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.tree.SizedTree;
import com.draberel.antiradar.logic.location.core.Coord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The region's danger DB as DBManager loads it: the cached file, else the bundled raw DB, and the download
 * (stubs/dbserver, started by scripts/test.sh) that rewrites the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the started app: DbLoadOnFixTest
public class DangerDatabaseTest {

    private static final Coord LISBON = new Coord(38.7223, -9.1393);
    // The bundled PT DB: Lisbon, Porto, Faro. A query returns every danger of the tree leaves it meets.
    private static final List<String> PT_IDS = List.of("pt00000001", "pt00000002", "pt00000003");

    private final Context context = RuntimeEnvironment.getApplication();
    private int loads;
    // Built as DBManager builds it (DBManager itself needs the started system: DbLoadOnFixTest).
    private final ServerBinaryDatabase database = new ServerBinaryDatabase(context, new BinaryDBParser(),
            new DangersDataSourceDelegate() {
                @Override
                public void onDangersLoaded() {
                    loads++;
                }

                @Override
                public void onUserDangersUpdated(Map<String, Object> params) {
                }
            });

    private List<String> idsNear(Coord coord) {
        List<String> ids = new ArrayList<>();
        for (Danger danger : database.getDangersNearCoordinate(coord, 2000)) {
            ids.add(danger.getObjectIdentifier());
        }
        return ids;
    }

    private File cacheFile(Region region) {
        return context.getFileStreamPath(region + ".bin");
    }

    /** The download replaces an older cached file with a complete one, tree section included. */
    @Test
    public void downloadReplacesTheCachedFile() throws Exception {
        BinaryDBParser parser = new BinaryDBParser();
        List<Danger> irish = parser.dangersFromStream(new GZIPInputStream(context.getResources().openRawResource(Region.IE.getDefaultBinary())));
        parser.writeDangersToStream(irish, new FileOutputStream(cacheFile(Region.PT)));

        assertTrue(database.load(Region.PT, true).isSuccess());
        assertEquals(2, loads);
        assertEquals(PT_IDS, idsNear(LISBON));

        SizedTree<Danger> cached = parser.treeFromStream(new FileInputStream(cacheFile(Region.PT)));
        assertEquals(3, cached.getCount());
        assertEquals("pt00000001", cached.itemsNearCoordinate(LISBON, 2000).get(0).getObjectIdentifier());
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
}
