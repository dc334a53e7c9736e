/*
 * Keeps one region's dangers in memory as a spatial tree, and keeps a binary file per region in
 * app-private storage in step with a server. load tries the region's local file first, falls back
 * to a gzip-packed raw resource bundled for the region, and with forceUpdate then runs a chain of
 * Result steps: update check, download and gunzip, parse into a tree, install it, write it to the
 * file. update runs the same chain for several regions in parallel, installing a tree only for the
 * region already loaded. Writes to the tree field happen under synchronized(this), and the
 * delegate is told after each load.
 */
package com.draberel.antiradar.logic.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draberel.android_tools.http.HttpRequest;
import com.draberel.android_tools.http.HttpResponse;
import com.draberel.antiradar.Config;
import com.draberel.antiradar.logic.common.HttpExceptionLogger;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.interfaces.DatabaseInterface;
import com.draberel.antiradar.logic.database.interfaces.DatabaseParser;
import com.draberel.antiradar.logic.database.interfaces.DatabaseUpdates;
import com.draberel.antiradar.logic.database.tree.DangersTree;
import com.draberel.antiradar.logic.database.tree.SizedTree;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import de.perschon.resultflow.Result;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class ServerBinaryDatabase implements DatabaseInterface, DatabaseUpdates {
    private static final int UPDATE_CHECK_INTERVAL = 300;

    private final Context context;
    private final DatabaseParser parser;

    private DangersDataSourceDelegate delegate;
    /**
     * Null until a load succeeds and again after purgeBase; isLoaded and getDangersNearCoordinate
     * rely on that null.
     */
    private SizedTree<Danger> tree;
    private Date lastUpdateCheck;
    private Date serverFileModificationDate;
    /**
     * Set true only for the duration of checkAndUpdate and read by isBusy.
     */
    private boolean busy;
    /**
     * Set only by load after a successful result; isRegionLoaded compares against it, which
     * decides whether update installs a downloaded tree.
     */
    private Region currentRegion;

    private interface OnUpdateCheckCompletion {
        void onComplete(HttpResponse response);
    }

    public boolean isRegionLoaded(Region region) {
        // Compares by reference, so only the same Region object that load succeeded with counts as
        // loaded.
        return currentRegion != null && currentRegion == region;
    }

    public ServerBinaryDatabase(@NonNull Context context,
                                @NonNull DatabaseParser parser,
                                @NonNull DangersDataSourceDelegate delegate) {
        this.context = context;
        this.parser = parser;
        this.delegate = delegate;
    }

    public boolean isDownloaded(Region region) {
        return getDatabaseFile(region).exists();
    }

    // DatabaseInterface
    @Override
    public boolean isLoaded() {
        return this.tree != null;
    }

    @NonNull
    @Override
    public UpdateInfo getDatabaseInfo() {
        // Returns a fresh empty info, count zero and the current time, whatever tree is loaded.
        return UpdateInfo.empty();
    }

    @Nullable
    @Override
    public List<Danger> getDangersNearCoordinate(Coord center, double radiusMeters) {
        // Reads the field once into a local so that a concurrent purgeBase or tree swap between
        // the null check and the query cannot cause a null dereference.
        final SizedTree<Danger> tree = this.tree;
        if (tree == null) {
            return null;
        }
        return tree.itemsNearCoordinate(center, radiusMeters);
    }

    public Result<UpdateInfo, UpdateError> loadFromLocalFile(Region region) {
        try {
            // Opens by bare file name because openFileInput resolves names in the same app files
            // directory that getFileStreamPath uses in getDatabaseFile.
            final InputStream stream = context.openFileInput(getDatabaseFile(region).getName());
            final InputStream input = new BufferedInputStream(stream);
            // The old tree is dropped before parsing, so during the parse and after a failed one
            // isLoaded returns false.
            this.purgeBase();

            final SizedTree<Danger> tree = parser.treeFromStream(input);
            synchronized (this) {
                // A null tree means the file could not be read; deleting it makes the next load
                // fail fast here and fall through to the raw resource.
                if (tree != null) {
                    this.tree = tree;
                } else {
                    LogWriter.log("ServerBinaryDatabase. LoadFromLocalFile. delete file " + this.getDatabaseFile(region).getName());
                    this.getDatabaseFile(region).delete();
                    return Result.failure(UpdateError.PARSE_ERROR);
                }
            }
            // Reports the file's modification time and the number of dangers read.
            return Result.success(new UpdateInfo(new Date(getDatabaseFile(region).lastModified()), this.tree.getCount()));
        } catch (Exception e) {
            // Any exception, including a missing file, is reported as PARSE_ERROR, which load
            // handles the same way as a corrupt file.
            LogWriter.logException(e);
            return Result.failure(UpdateError.PARSE_ERROR);
        }
    }

    @Override
    public void purgeBase() {
        synchronized (this) {
            this.tree = null;
        }
    }

    private File getDatabaseFile(Region region) {
        // The name is the region's toString plus .bin, so regions with the same string share one
        // file.
        String fileName = region.toString() + ".bin";
        return context.getFileStreamPath(fileName);
    }

    /**
     * Определяет следует ли проверять базу на наличие обновлений
     */
    @Override
    public boolean isUpdateNeeded() {
        return AntiRadarSystem.getInstance().getSettings().isDangerBaseAutoLoadEnabled();
    }

    /**
     * Each region runs its own chain on a parallel stream; a failure at any step skips the later
     * flatMaps and becomes that region's value in the map. The map is collected concurrently
     * because regions finish on different threads. If anything throws, result stays the empty map,
     * and the delegate and onComplete are still called. Regions other than the loaded one are only
     * written to their files.
     */
    public void update(Region[] regions, Consumer<Map<Region, Result<UpdateInfo, UpdateError>>> onComplete) {
        Map<Region, Result<UpdateInfo, UpdateError>> result = Collections.emptyMap();
        try {
            result = Arrays.stream(regions)
                    .parallel()
                    .flatMap(region -> Stream.of(this.checkForUpdates(region))
                            .map(stepResult -> stepResult.flatMap(updates -> this._streamFromServer(region)))
                            .map(stepResult -> stepResult.flatMap(stream -> this.getDangersTree(region, stream)))
                            .map(stepResult -> stepResult.flatMap(tree -> this.updateDangersTreeWithCondition(tree, region, r -> this.isRegionLoaded(r))))
                            .map(stepResult -> stepResult.flatMap(tree -> this.writeTreeToFile(region, tree)))
                            .map(updateResult -> new AbstractMap.SimpleEntry<>(region, updateResult)))
                    .collect(Collectors.toConcurrentMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
            LogWriter.log("ServerBinaryDatabase: load did end (regions=" + result.keySet().size() + ")");
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        // Called on every path, success or not, before the per-region results are handed back.
        this.delegate.onDangersLoaded();
        onComplete.accept(result);
    }

    private Result<Boolean, UpdateError> checkForUpdates(Region region) {
        // hasUpdates returns true, so as shown this step always succeeds and NO_UPDATES is not
        // produced here.
        if (this.hasUpdates()) {
            return Result.success(true);
        } else {
            return Result.failure(UpdateError.NO_UPDATES);
        }
    }

    /**
     * Выполняет проверку обноления и если обновление доступно, то его загрузку
     */
    private Result<UpdateInfo, UpdateError> checkAndUpdate(Region region) {
        this.busy = true;

        // Called for its side effects: it stamps lastUpdateCheck and sends a HEAD request.
        getUpdateDate(region);
        if (this.hasUpdates()) {
            Result<UpdateInfo, UpdateError> result = this.loadFromServer(region);
            this.busy = false;
            return result;
        } else {
            this.busy = false;
            return Result.failure(UpdateError.NO_UPDATES);
        }
    }

    /**
     * Every failure case (no response, no headers, a missing header, an unparseable value) yields
     * the current time rather than null.
     */
    private Date getUpdateDate(Region region) {
        this.lastUpdateCheck = new Date();

        HttpResponse response = getHead(region);
        if (response == null) {
            return new Date();
        }
        Map<String, List<String>> responseHeaders = response.getHeaders();
        if (responseHeaders != null) {
            try {
                // A missing Last-Modified header makes get return null, and the
                // NullPointerException from get(0) lands in the catch below.
                String headerFieldValue = responseHeaders.get("Last-Modified").get(0);
                // HTTP dates use English day and month names, so the US locale keeps parsing
                // independent of the device language.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                return dateFormat.parse(headerFieldValue);
            } catch (Exception e) {
                LogWriter.logException(e);
                return new Date();
            }
        } else {
            return new Date();
        }
    }

    @Nullable
    private HttpResponse getHead(Region region) {
        String urlString = getFileUrl(region);
        HttpRequest request = new HttpRequest(urlString, new HttpExceptionLogger());
        request.setMethod("HEAD");
        return request.send();
    }

    /**
     * Возвращает дату последнего обновления файла БД
     * @return дата обновления, если файла БД нет, то null
     */
    private Date getLastUpdateDate(Region region) {
        // Returns null rather than a date when the region has no local file.
        if (!this.getDatabaseFile(region).exists()) {
            return null;
        }
        long timestamp = this.getDatabaseFile(region).lastModified();
        return new Date(timestamp);
    }

    /**
     * The whole body is held in memory and decompressed lazily. GZIPInputStream reads the gzip
     * header in its constructor, so a body that is not gzip fails here with an IOException that is
     * logged, and the result stays FAILED_UPDATE, as it does for a null or empty body.
     */
    private Result<InputStream, UpdateError> _streamFromServer(Region region) {
        LogWriter.log("ServerBinaryDatabase: load dangers from server did start");
        String urlString = getFileUrl(region);
        Result<InputStream, UpdateError> result = Result.failure(UpdateError.FAILED_UPDATE);
        try {
            HttpRequest request = new HttpRequest(urlString, new HttpExceptionLogger());
            HttpResponse response = request.send();
            if (response.getData() == null || response.getData().length == 0) {
                return result;
            }
            ByteArrayInputStream input = new ByteArrayInputStream(response.getData());
            GZIPInputStream zipStream = new GZIPInputStream(input);
            result = Result.success(new BufferedInputStream(zipStream));
        } catch (NoClassDefFoundError | Exception ex) {
            LogWriter.logException(ex);
        }
        return result;
    }

    /**
     * Downloads and installs in one step: the body is gunzipped and passed to
     * updateDbFileFromStream with writing enabled, so a good download replaces both the tree and
     * the file.
     */
    private Result<UpdateInfo, UpdateError> loadFromServer(Region region) {
        LogWriter.log("ServerBinaryDatabase: load dangers from server did start");

        String urlString = getFileUrl(region);
        Result<UpdateInfo, UpdateError> result = Result.failure(UpdateError.FAILED_UPDATE);
        try {
            HttpRequest request = new HttpRequest(urlString, new HttpExceptionLogger());
            HttpResponse response = request.send();
            if (response.getData() != null && response.getData().length != 0) {
                ByteArrayInputStream input = new ByteArrayInputStream(response.getData());
                try {
                    GZIPInputStream zipStream = new GZIPInputStream(input);
                    result = this.updateDbFileFromStream(region, new BufferedInputStream(zipStream), true);
                } catch (IOException e) {
                    LogWriter.logException(e);
                }
            }
        } catch (NoClassDefFoundError | Exception ex) {
            LogWriter.logException(ex);
        }

        // Only logs the outcome; the result is returned unchanged.
        result.apply(
                updateInfo -> LogWriter.log("ServerBinaryDatabase: load dangers from server did end (" + updateInfo.getTotalCount() + ")"),
                updateError -> LogWriter.log("ServerBinaryDatabase: load dangers from server did end with error " + updateError)
        );
        return result;
    }

    private String getFileUrl(Region region) {
        return Config.getDBURL(region);
    }

    private void sendLoadDidEndEvent(boolean success, UpdateError error, BiConsumer<Boolean, UpdateError> onComplete) {
    }

    public DangersDataSourceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(DangersDataSourceDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isBusy() {
        return busy;
    }

    public Result<UpdateInfo, UpdateError> load(Region region) {
        return load(region, false);
    }

    /**
     * Shares the monitor used for tree writes. Any local failure falls back to the raw resource,
     * and the delegate is notified once the result is known. With forceUpdate the server result
     * replaces the local one entirely, so a failed download returns that failure and currentRegion
     * is left unchanged, while the tree loaded just before stays installed.
     */
    public synchronized Result<UpdateInfo, UpdateError> load(Region region, Boolean forceUpdate) {
        Result<UpdateInfo, UpdateError> result = this.loadFromLocalFile(region)
                .flatMapFailure(error -> this.loadFromRaw(region));
        this.getDelegate().onDangersLoaded();
        if (forceUpdate) {
            // Stream.of holds exactly one element, so findFirst always has a value for get.
            result = Stream.of(checkForUpdates(region))
                    .map(stepResult -> stepResult.flatMap(updates -> this._streamFromServer(region)))
                    .map(stepResult -> stepResult.flatMap(stream -> this.getDangersTree(region, stream)))
                    .map(stepResult -> stepResult.flatMap(t -> this.updateDangersTree(t)))
                    .map(stepResult -> stepResult.flatMap(t -> this.writeTreeToFile(region, t)))
                    .findFirst()
                    .get();
            this.getDelegate().onDangersLoaded();
        }
        result.apply(
                updateInfo -> {
                    // Recorded only on success; update uses it to decide which downloaded tree to
                    // install.
                    this.currentRegion = region;
                },
                updateError -> {}
        );
        return result;
    }

    private Result<UpdateInfo, UpdateError> loadFromRaw(Region region) {
        LogWriter.log("ServerBinaryDatabase: load dangers from raw did start");
        // The raw resource id comes from the region itself.
        InputStream rawResource = context.getResources().openRawResource(region.getDefaultBinary());
        InputStream stream = null;
        try {
            stream = new BufferedInputStream(new GZIPInputStream(rawResource));
        } catch (IOException e) {
            LogWriter.logException(e);
        }
        // Passes false, so the bundled data is not written to disk, and updateDbFileFromStream
        // deletes any existing file for the region; the next load therefore reads the raw resource
        // again.
        Result<UpdateInfo, UpdateError> result = this.updateDbFileFromStream(region, stream, false);

        if (!result.isSuccess()) {
            LogWriter.logException(new Exception("Failed to load from raw"));
        }
        return result;
    }

    /**
     * Parses first and returns ZERO_DANGERS_COUNT on a null or empty list before touching any
     * state, so empty data keeps the current tree and file. After that the old tree is dropped,
     * the new one is built, the region's file is deleted and optionally rewritten, and the new
     * tree is installed. The reported date is the current time, not a file time.
     */
    private Result<UpdateInfo, UpdateError> updateDbFileFromStream(Region region, InputStream stream, boolean shouldWriteToDisk) {
        List<Danger> dangers = parser.dangersFromStream(stream);
        if (dangers == null || dangers.isEmpty()) {
            return Result.failure(UpdateError.ZERO_DANGERS_COUNT);
        }
        this.purgeBase();
        SizedTree<Danger> tree = DangersTree.dangerSizedTree();
        tree.rebuildTree(dangers);
        if (this.getDatabaseFile(region).exists()) {
            LogWriter.log("Delete file " + this.getDatabaseFile(region).getName());
            if (!this.getDatabaseFile(region).delete()) {
                LogWriter.log("Failed to delete file");
            }
        }
        if (shouldWriteToDisk) {
            this.writeTreeToFile(region, tree);
        }
        synchronized (this) {
            this.tree = tree;
        }
        return Result.success(new UpdateInfo(new Date(), dangers.size()));
    }

    /**
     * Wraps the stream for gzip decompression; a bad gzip header becomes INPUT_STREAM_ERROR
     * instead of an exception.
     */
    private Result<InputStream, UpdateError> bufferedGzipStream(InputStream stream) {
        try {
            InputStream gzipStream = new BufferedInputStream(new GZIPInputStream(stream));
            return Result.success(gzipStream);
        } catch (IOException e) {
            LogWriter.logException(e);
            return Result.failure(UpdateError.INPUT_STREAM_ERROR);
        }
    }

    /**
     * Installs the tree unconditionally and always succeeds, so the chain always goes on to
     * writing the file.
     */
    private Result<SizedTree<Danger>, UpdateError> updateDangersTree(SizedTree<Danger> tree) {
        synchronized (this) {
            this.tree = tree;
        }
        return Result.success(tree);
    }

    /**
     * Installs the tree only when condition accepts the region, but succeeds either way, so the
     * file is written even when the tree is not installed.
     */
    private Result<SizedTree<Danger>, UpdateError> updateDangersTreeWithCondition(SizedTree<Danger> tree, Region region, Predicate<Region> condition) {
        if (condition.test(region)) {
            synchronized (this) {
                this.tree = tree;
            }
        }
        return Result.success(tree);
    }

    /**
     * Does the same parse and build as updateDbFileFromStream but changes no state, leaving
     * installation and writing to the later steps of the chain.
     */
    private Result<SizedTree<Danger>, UpdateError> getDangersTree(Region region, InputStream stream) {
        List<Danger> dangers = parser.dangersFromStream(stream);
        if (dangers == null || dangers.isEmpty()) {
            return Result.failure(UpdateError.ZERO_DANGERS_COUNT);
        }
        SizedTree<Danger> tree = DangersTree.dangerSizedTree();
        tree.rebuildTree(dangers);
        return Result.success(tree);
    }

    /**
     * Deletes the old file first, then writes through a buffer. The result starts as
     * OUTPUT_STREAM_ERROR and stays that way if opening or writing throws; a success value comes
     * from parser.writeTreeToStream. Only outputStream is closed in finally, not the buffered
     * wrapper.
     */
    private Result<UpdateInfo, UpdateError> writeTreeToFile(Region region, SizedTree<Danger> tree) {
        FileOutputStream outputStream = null;
        Result<UpdateInfo, UpdateError> result = Result.failure(UpdateError.OUTPUT_STREAM_ERROR);
        try {
            deleteRegionDbFile(region);

            outputStream = context.openFileOutput(this.getDatabaseFile(region).getName(), Context.MODE_PRIVATE);
            BufferedOutputStream bufferedStream = new BufferedOutputStream(outputStream);

            result = parser.writeTreeToStream(tree, bufferedStream);
            result.apply(
                    updateInfo -> LogWriter.log("ServerBinaryDatabase: load dangers from server did end (" + updateInfo.getTotalCount() + ")"),
                    updateError -> LogWriter.log("ServerBinaryDatabase: load dangers from server did end with error " + updateError)
            );
            // The buffered wrapper is flushed into the file before the file stream is closed.
            bufferedStream.flush();
        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogWriter.logException(e);
                }
            }
        }
        return result;
    }

    /**
     * A failed delete is only logged; openFileOutput in private mode then overwrites the file
     * anyway.
     */
    private void deleteRegionDbFile(Region region) {
        if (this.getDatabaseFile(region).exists()) {
            LogWriter.log("Delete file " + this.getDatabaseFile(region).getName());
            if (!this.getDatabaseFile(region).delete()) {
                LogWriter.log("Failed to delete file");
            }
        }
    }

    /**
     * Определяет были ли обновления на сервере
     * @return возвращает true если обновления были или они не проверялись
     */
    @Override
    public boolean hasUpdates() {
        // Returns true unconditionally, so checkForUpdates and checkAndUpdate always go on to
        // download.
        return true;
    }
}
