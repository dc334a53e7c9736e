/*
 * Keeps one user's dangers in a file-backed LocalDatabase and replaces them with the server's copy
 * when a load succeeds. Add, remove and edit change the in-memory LocalDatabase first, then
 * rewrite the whole list to the file, then tell the delegate which action happened. reloadBase
 * reloads from the file and starts a server load. On success the old base is purged, the server
 * list is written over the file and a new LocalDatabase is built, the completion from syncDangers
 * reloads that new base, and then the delegate gets onDangersLoaded. State changes, including
 * those made in server callbacks, hold the lock on this instance.
 */
package com.draberel.antiradar.logic.database;

import android.content.Context;

import com.draberel.antiradar.logic.OnCompletion;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.interfaces.DatabaseInterface;
import com.draberel.antiradar.logic.database.interfaces.DatabaseItemParser;
import com.draberel.antiradar.logic.database.interfaces.DatabaseModifiableInterface;
import com.draberel.antiradar.logic.database.online_db.UserDangersQuery;
import com.draberel.antiradar.logic.location.core.Coord;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User dangers database, stored locally and synchronized with the server.
 */
public class UserDangersDatabase implements DatabaseModifiableInterface,
        DatabaseInterface {

    /**
     * Key in the args map given to delegate.onUserDangersUpdated; its value is one of the three
     * action strings below, and UPDATE_INFO_KEY_OBJECT maps to the affected Danger.
     */
    public static String UPDATE_INFO_KEY_ACTION = "action";

    public static String UPDATE_ACTION_ADD = "Add";
    public static String UPDATE_ACTION_EDIT = "Edit";
    public static String UPDATE_ACTION_REMOVE = "Remove";

    public static String UPDATE_INFO_KEY_OBJECT = "danger";

    /**
     * Written into each danger that passes through the preprocessor set in reinitDatabase.
     */
    private final String uuid;
    private final DatabaseItemParser parser;
    private final UserDangersQuery userDangersQuery;
    /**
     * Not final because reinitDatabase swaps in a new instance after each successful server load;
     * getAllDangers and the other reads always go to whichever instance is current.
     */
    private LocalDatabase internalDatabase;
    private DangersDataSourceDelegate delegate;

    private final Context context;
    /**
     * Passed to LocalDatabase and used by storeDangers, so the store and the writer refer to the
     * same private file.
     */
    private final String fileName;

    // constructor

    /**
     * Constructor.
     *
     * @param uuid - user UUID
     */
    UserDangersDatabase(Context context, String uuid,
                        final DatabaseItemParser parser,
                        final DangersDataSourceDelegate delegate) {
        this.context = context;
        this.uuid = uuid;
        this.delegate = delegate;
        fileName = "user_dangers.bin";
        this.parser = parser;

        // reinitDatabase needs context, fileName and parser, so it must run after they are
        // assigned; it does not use userDangersQuery, which is created afterwards.
        reinitDatabase();

        userDangersQuery = new UserDangersQuery();
    }

    //***************************  DatabaseInterface ****************************

    @Override
    public boolean isLoaded() {
        return internalDatabase.isLoaded();
    }

    @Override
    public UpdateInfo getDatabaseInfo() {
        return internalDatabase.getDatabaseInfo();
    }

    /**
     * The returned value reflects only the local reload; the server sync started here finishes
     * later in callbacks and may replace internalDatabase after this returns.
     */
    public boolean reloadBase() {
        synchronized (this) {
            boolean result = internalDatabase.reloadBase();

            syncDangers();

            return result;
        }
    }

    @Override
    public void purgeBase() {
        synchronized (this) {
            internalDatabase.purgeBase();
        }
    }

    //***************************  DatabaseModifiableInterface ****************************

    @Override
    public void addDanger(final Danger danger) {
        synchronized (this) {
            internalDatabase.addDanger(danger);

            // The full list is written after each change, not just the changed danger, because the
            // file is opened in private mode and rewritten from scratch.
            storeDangers(getAllDangers());

            final Map<String, Object> args = new HashMap<>();
            args.put(UPDATE_INFO_KEY_ACTION, UPDATE_ACTION_ADD);
            args.put(UPDATE_INFO_KEY_OBJECT, danger);
            // The delegate is notified while the lock is still held, after the file has been
            // rewritten.
            sendUpdateDidEndEvent(args);
        }
    }

    @Override
    public void removeDanger(final Danger danger) {
        synchronized (this) {
            internalDatabase.removeDanger(danger);

            storeDangers(getAllDangers());

            final Map<String, Object> args = new HashMap<>();
            args.put(UPDATE_INFO_KEY_ACTION, UPDATE_ACTION_REMOVE);
            args.put(UPDATE_INFO_KEY_OBJECT, danger);
            sendUpdateDidEndEvent(args);
        }
    }

    @Override
    public void editDanger(final Danger oldDanger, final Danger newDanger) {
        synchronized (this) {
            internalDatabase.editDanger(oldDanger, newDanger);

            storeDangers(getAllDangers());

            final Map<String, Object> args = new HashMap<>();
            args.put(UPDATE_INFO_KEY_ACTION, UPDATE_ACTION_EDIT);
            // For an edit the event carries the new danger; the old one is not passed to the
            // delegate.
            args.put(UPDATE_INFO_KEY_OBJECT, newDanger);
            sendUpdateDidEndEvent(args);
        }
    }

    @Override
    public List<Danger> getAllDangers() {
        return internalDatabase.getAllDangers();
    }

    @Override
    public List<Danger> getDangersNearCoordinate(Coord coord, double distance) {
        return internalDatabase.getDangersNearCoordinate(coord, distance);
    }

    //*****************************************************************

    private void reinitDatabase() {
        // Builds a fresh LocalDatabase over the same file. The preprocessor sets this user's uuid
        // on every danger given to processDangers, changing them in place and returning the same
        // list.
        internalDatabase = new LocalDatabase(context, fileName, parser);
        internalDatabase.setPreprocessor(new LocalDatabase.DatabasePreprocessor() {
            @Override
            public List<Danger> processDangers(final List<Danger> dangers) {
                for (Danger danger : dangers) {
                    danger.setUuid(uuid);
                }
                return dangers;
            }
        });
    }

    /**
     * Failures while opening or writing are logged, and a partly written file is deleted.
     */
    private void storeDangers(final List<Danger> dangers) {
        try {
            // Context.MODE_PRIVATE replaces any existing file content instead of appending, so the
            // file holds exactly the list passed in.
            final FileOutputStream stream = context.openFileOutput(fileName,
                    Context.MODE_PRIVATE);

            parser.writeDangersToStream(dangers, stream);
        } catch (final Exception e) {
            LogWriter.logException(e);
            context.deleteFile(fileName);
        }
    }

    private void syncDangers() {
        // By the time this completion runs, update has already built a new internalDatabase, so a
        // successful result reloads that new instance under the lock.
        update(new OnUpdateCompletion() {
            @Override
            public void onCompletion(boolean result, String errorMessage) {
                if (result) {
                    synchronized (UserDangersDatabase.this) {
                        internalDatabase.reloadBase();
                    }
                }
            }
        });
    }

    private void update(final OnUpdateCompletion completion) {
        loadFromServer(new OnUpdateCompletion() {
            @Override
            public void onCompletion(final boolean result, final String errorMessage) {
                // updateResult stays false when the server load fails; the local base is then left
                // as it was and the delegate gets no onDangersLoaded.
                boolean updateResult = false;

                if (result) {
                    updateResult = true;

                    synchronized (UserDangersDatabase.this) {
                        // Order matters: purge the old base, write the server list to the file,
                        // then build a new LocalDatabase over that file. purgeBase takes the lock
                        // on this again, which Java's reentrant monitors allow.
                        purgeBase();
                        storeDangers(userDangersQuery.getDangers());
                        reinitDatabase();
                    }
                }

                // Runs outside the lock; on failure errorMessage is the fixed text set in
                // loadFromServer.
                sendLoadDidEndEvent(updateResult, errorMessage, completion);
            }
        });
    }

    private void loadFromServer(final OnUpdateCompletion completion) {
        LogWriter.log("UserDangersDatabase: load dangers from server did start");
        // The logged count is read from userDangersQuery even when result is false.
        userDangersQuery.load(new OnCompletion() {
            @Override
            public void onCompletion(final boolean result) {
                LogWriter.log("UserDangersDatabase: load dangers from server did end (" +
                        "result=" + result +
                        ", count=" + userDangersQuery.getDangers().size() + ")");
                if (completion != null) {
                    // The completion is handed to ScheduledExecutor.submit instead of being called
                    // inside the query callback. It gets a null message on success and the fixed
                    // failure text otherwise.
                    ScheduledExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            completion.onCompletion(result, (result ? null : "Failed to load from server"));
                        }
                    });
                }
            }
        });
    }

    public DangersDataSourceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(final DangersDataSourceDelegate delegate) {
        this.delegate = delegate;
    }

    private void sendLoadDidEndEvent(final boolean updateResult,
                                     final String errorMessage,
                                     final OnUpdateCompletion completion) {
        // The caller's completion runs before the delegate hears onDangersLoaded, so for
        // syncDangers the base is reloaded before the delegate is told.
        if (completion != null) {
            completion.onCompletion(updateResult, errorMessage);
        }

        if (updateResult) {
            if (delegate != null) {
                delegate.onDangersLoaded();
            }
        }
    }

    private void sendUpdateDidEndEvent(final Map<String, Object> args) {
        // With no delegate set, update events are dropped.
        if (delegate != null) {
            delegate.onUserDangersUpdated(args);
        }
    }
}
