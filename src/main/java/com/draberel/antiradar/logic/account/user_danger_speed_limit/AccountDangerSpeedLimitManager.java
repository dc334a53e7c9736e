/*
 * Keeps per-user speed-limit overrides for dangers in two maps: values confirmed by the server,
 * persisted through the cache storage, and local edits not yet confirmed, persisted through the
 * temporary storage. loadAndSynchronize fills both maps from disk and then asks the client for the
 * server values; when they arrive, processValueDictionary replaces the cache and starts pushing
 * pending edits. Pending edits are uploaded one at a time: checkTemporaryRecords picks an entry
 * into savingDangerIdentifier and savingRecord, and finishSaveWithValue moves it into the cache
 * and chains to the next entry until none remain. correctDanger applies a correction to the Danger
 * itself and then, depending on ownership and trust, saves it directly, calls a cloud function, or
 * stores a local override plus a correction object. Lookups prefer a pending edit over the cached
 * server value.
 */
package com.draberel.antiradar.logic.account.user_danger_speed_limit;

import android.content.Context;

import androidx.annotation.NonNull;

import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.account.user.UserInfo;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerPeriod;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.parse.ParseCloud;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AccountDangerSpeedLimitManager {

    private final @NonNull AccountDangerSpeedLimitCacheStorage cacheStorage;
    private final @NonNull AccountDangerSpeedLimitTemporaryStorage temporaryStorage;
    private final @NonNull AccountDangerSpeedLimitClient client;

    /**
     * Server-confirmed values by danger identifier, written to cacheStorage whenever they change.
     */
    private @NonNull HashMap<String, Integer> cachedValueDictionary;
    /**
     * Local edits awaiting upload; every change is written straight to temporaryStorage so edits
     * survive a restart.
     */
    private @NonNull HashMap<String, AccountDangerSpeedLimitRecord> temporaryRecordDictionary;

    /**
     * Identifier of the record whose upload is in flight; non-null means a save is running, which
     * setValue and saveDelayedRecords check so that a second upload is not started.
     */
    private String savingDangerIdentifier;
    /**
     * Snapshot of the record being uploaded, compared in finishSaveWithValue to tell whether the
     * user changed the value again during the save.
     */
    private AccountDangerSpeedLimitRecord savingRecord;
    /**
     * Set when saveDelayedRecords meets a save in flight, so it runs again if that save fails.
     */
    private boolean saveDelayedRecordsAfterSave;

    public static @NonNull AccountDangerSpeedLimitManager defaultManager(@NonNull Context context) {
        AccountDangerSpeedLimitClient client = new AccountDangerSpeedLimitDefaultClient();
        AccountDangerSpeedLimitCacheStorage cacheStorage = new AccountDangerSpeedLimitCacheStorage(
                context, "UserDangerSpeedLimit.cachestorage");
        AccountDangerSpeedLimitTemporaryStorage temporaryStorage = new AccountDangerSpeedLimitTemporaryStorage(
                context, "UserDangerSpeedLimit.temporarystorage");
        return new AccountDangerSpeedLimitManager(cacheStorage, temporaryStorage, client);
    }

    /**
     * Null dangers, speed bumps and dangers without a valid object identifier cannot be corrected.
     */
    public static boolean isCorrectionAllowedForDanger(Danger danger) {
        if (danger == null) {
            return false;
        }
        if (danger.getType() == DangerType.SpeedBump) {
            return false;
        }
        return danger.isValidObjectIdentifier();
    }

    public AccountDangerSpeedLimitManager(@NonNull AccountDangerSpeedLimitCacheStorage cacheStorage,
                                          @NonNull AccountDangerSpeedLimitTemporaryStorage temporaryStorage,
                                          @NonNull AccountDangerSpeedLimitClient client) {
        this.cacheStorage = cacheStorage;
        this.temporaryStorage = temporaryStorage;
        this.client = client;
        cachedValueDictionary = new HashMap<>();
        temporaryRecordDictionary = new HashMap<>();
    }

    public @NonNull AccountDangerSpeedLimitCacheStorage getCacheStorage() {
        return this.cacheStorage;
    }

    public @NonNull AccountDangerSpeedLimitTemporaryStorage getTemporaryStorage() {
        return this.temporaryStorage;
    }

    public @NonNull AccountDangerSpeedLimitClient getClient() {
        return this.client;
    }

    /**
     * The load runs on ScheduledExecutor rather than the caller's thread, since it reads files and
     * makes a network request.
     */
    public synchronized void loadAndSynchronizeAsync() {
        LogWriter.log(getClass().getSimpleName() + " loadAndSynchronizeAsync: submit");
        ScheduledExecutor.submit(this::loadAndSynchronize);
    }

    private synchronized void loadAndSynchronize() {
        // Stored maps are copied into fresh HashMaps so later edits do not change the map returned
        // by storage; null, meaning nothing stored yet, gives an empty map.
        Map<String, Integer> dictionary = cacheStorage.storedValueDictionary();
        if (dictionary != null) {
            cachedValueDictionary = new HashMap<>(dictionary);
        } else {
            cachedValueDictionary = new HashMap<>();
        }

        Map<String, AccountDangerSpeedLimitRecord> records =
                temporaryStorage.storedRecordDictionary();
        if (records != null) {
            temporaryRecordDictionary = new HashMap<>(records);
        } else {
            temporaryRecordDictionary = new HashMap<>();
        }

        // The server reply is handed back to the executor; the error argument is not inspected,
        // and a null dictionary leaves the values loaded from disk in place.
        client.getValuesWithHandler((dictionary1, error) -> {
            // TODO error process
            processValueDictionaryAsync(dictionary1);
        });
    }

    /**
     * Setting a value back to what the server already has cancels the pending edit instead of
     * uploading it, unless that danger is being saved right now: with cached 40 and an upload of
     * 50 in flight, choosing 40 keeps a new 40 record, so it is uploaded after the 50 save instead
     * of being lost.
     */
    public synchronized void setValue(int value, String dangerIdentifier) {
        if (dangerIdentifier == null) {
            return;
        }

        AccountDangerSpeedLimitRecord oldRecord = temporaryRecordDictionary.get(dangerIdentifier);
        Integer cachedValue = cachedValueDictionary.get(dangerIdentifier);
        if ((oldRecord != null) && (cachedValue != null) && (cachedValue == value) && ((savingDangerIdentifier == null) || !savingDangerIdentifier.equals(dangerIdentifier))) {
            temporaryRecordDictionary.remove(dangerIdentifier);
            temporaryStorage.storeRecordDictionary(temporaryRecordDictionary);
        } else {
            Date now = new Date();
            AccountDangerSpeedLimitRecord newRecord = new AccountDangerSpeedLimitRecord(now, value);
            temporaryRecordDictionary.put(dangerIdentifier, newRecord);
            temporaryStorage.storeRecordDictionary(temporaryRecordDictionary);
            // An upload starts only when none is running and the device is online; otherwise the
            // record waits for saveDelayedRecords or for the chain in finishSaveWithValue.
            if ((savingDangerIdentifier == null) && ((AntiRadarSystem.getInstance()).isOnline())) {
                checkTemporaryRecords();
            }
        }
    }

    /**
     * A pending local edit wins over the server value; returns null when the danger has neither.
     */
    public synchronized Integer valueForDangerWithIdentifier(String dangerIdentifier) {
        AccountDangerSpeedLimitRecord record = temporaryRecordDictionary.get(dangerIdentifier);
        if (record != null) {
            return record.getValue();
        } else {
            return cachedValueDictionary.get(dangerIdentifier);
        }
    }

    /**
     * Does nothing offline or when no edits are pending.
     */
    public synchronized void saveDelayedRecords() {
        if (!((AntiRadarSystem.getInstance()).isOnline())) {
            return;
        }
        if (temporaryRecordDictionary.size() == 0) {
            return;
        }
        // While a save is in flight only the flag is set; finishSaveWithValue re-enters here after
        // a failed save, and a successful save continues the chain on its own.
        if (savingDangerIdentifier != null) {
            saveDelayedRecordsAfterSave = true;
            return;
        }
        checkTemporaryRecords();
    }

    public void correctDanger(Danger danger, int speedLimit) {
        LogWriter.log("AccountDangerSpeedLimitManager correctDanger (danger.speedLimit=" + danger.getSpeedLimit() + ")");
        // For a regular danger the correction targets the period active now; -1 from
        // indexOfPeriodForDate falls back to the danger-wide limit and is passed on as a null
        // index.
        int periodIndex = -1;
        if (danger.isRegular()) {
            periodIndex = danger.indexOfPeriodForDate(new Date());
        }

        Integer index = periodIndex != -1 ? periodIndex : null;
        final List<Map<String, Object>> changes = updateDanger(danger, speedLimit, index);
        LogWriter.log("AccountDangerSpeedLimitManager correctDanger (after update danger.speedLimit=" + danger.getSpeedLimit() + ")");

        // The owner's own danger is saved directly; for other dangers the account is fetched from
        // the server first: trusted users edit through the cloud function and leave a log entry,
        // while other users, or a fetch that yields null, only store a personal override and file
        // a correction request.
        if (danger.isMyDanger()) {
            danger.saveInBackground(null);
        } else {
            Account.getInstance().updateInfoFromServer(userAccount -> {
                if (userAccount != null) {
                    if (userAccount.isTrustedUser()) {
                        editSpeedLimit(danger);
                        logCorrectionWithDangerIdentifier(danger.getObjectIdentifier(), userAccount, changes);
                    } else {
                        setValue(speedLimit, danger.getObjectIdentifier());
                        addCorrectionRecordWithDangerIdentifier(danger.getObjectIdentifier(), speedLimit, index);
                    }
                } else {
                    setValue(speedLimit, danger.getObjectIdentifier());
                    addCorrectionRecordWithDangerIdentifier(danger.getObjectIdentifier(), speedLimit, index);
                }
            });
        }
    }

    /**
     * Changes the Danger in place and returns the change list used as editedParameters in the log:
     * one entry with field, old and new values, holding the whole periods list before and after
     * for a period edit, or the single speed_limit otherwise. Any exception, such as a period
     * index out of range, is logged and whatever was collected so far is returned, possibly an
     * empty list.
     */
    private List<Map<String, Object>> updateDanger(Danger danger, int speedLimit, Integer periodIndex) {
        List<Map<String, Object>> changes = new ArrayList<>();
        try {
            if (periodIndex != null) {
                List<Map<String, Object>> oldPeriods = new ArrayList<>();
                for (DangerPeriod period : danger.getPeriods()) {
                    oldPeriods.add(period.toMap());
                }

                danger.getPeriods().get(periodIndex).setSpeedLimit(speedLimit);

                List<Map<String, Object>> newPeriods = new ArrayList<>();
                for (DangerPeriod period : danger.getPeriods()) {
                    newPeriods.add(period.toMap());
                }

                Map<String, Object> map = new HashMap<>();
                map.put("field", "periods");
                map.put("old", oldPeriods);
                map.put("new", newPeriods);
                changes.add(map);
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("field", "speed_limit");
                // The old limit is read before the setter below so the entry keeps the previous
                // value.
                map.put("old", danger.getSpeedLimit());
                map.put("new", speedLimit);
                changes.add(map);

                danger.setSpeedLimit(speedLimit);
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }
        return changes;
    }

    /**
     * Sends the danger as already updated by updateDanger: its speed limit and, when present,
     * every period as a map.
     */
    private void editSpeedLimit(Danger danger) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", Account.getInstance().getUUID());
        params.put("dangerId", danger.getObjectIdentifier());
        params.put("speedLimit", danger.getSpeedLimit());
        if (danger.getPeriods() != null) {
            List<Map<String, Object>> periods = new ArrayList<>();
            for (DangerPeriod period : danger.getPeriods()) {
                periods.add(period.toMap());
            }
            params.put("periods", periods);
        }
        ParseCloud.callFunctionInBackground("edit_speed_limit", params);
    }

    /**
     * saveEventually lets Parse queue the object and save it once the network is reachable.
     */
    private void addCorrectionRecordWithDangerIdentifier(String dangerIdentifier, int newSpeedLimit, Integer periodIndex) {
        ParseObject correction = ParseObject.create("SpeedLimitCorrection");
        correction.put("userID", Account.getInstance().getUUID());
        correction.put("dangerID", dangerIdentifier);
        correction.put("newSpeedLimit", newSpeedLimit);
        // The period index is left out for danger-wide corrections.
        if (periodIndex != null) {
            correction.put("periodIndex", periodIndex);
        }
        correction.saveEventually();
    }

    private void logCorrectionWithDangerIdentifier(String dangerIdentifier, UserInfo userInfo, List<Map<String, Object>> changes) {
        ParseObject log = ParseObject.create("Log");
        log.put("danger", ParseObject.createWithoutData("Danger", dangerIdentifier));
        log.put("user", userInfo.getParseObject());
        log.put("type", 100);
        log.put("editedParameters", changes);
        log.saveEventually();
    }

    /**
     * Moves the client callback's result back onto the executor.
     */
    private synchronized void finishSaveWithValueAsync(Integer value) {
        LogWriter.log(getClass().getSimpleName() + " finishSaveWithValueAsync: submit");
        ScheduledExecutor.submit(() -> finishSaveWithValue(value));
    }

    /**
     * A non-null value is taken as success, null as a failed save.
     */
    private synchronized void finishSaveWithValue(Integer value) {
        if (value != null) {
            AccountDangerSpeedLimitRecord record = temporaryRecordDictionary.get(savingDangerIdentifier);
            // The pending record is dropped only if its value still equals the one uploaded:
            // uploading 50 while the user switches to 60 leaves the 60 record in place, the cache
            // gets 50, and the chain then uploads 60.
            if ((record != null) && (savingRecord != null) && (record.getValue() == savingRecord.getValue())) {
                temporaryRecordDictionary.remove(savingDangerIdentifier);
                temporaryStorage.storeRecordDictionary(temporaryRecordDictionary);
            }
            cachedValueDictionary.put(savingDangerIdentifier, value);
            cacheStorage.storeValueDictionary(cachedValueDictionary);
            // While records remain, the chain continues without clearing savingDangerIdentifier,
            // so no other caller can start a parallel save.
            if (temporaryRecordDictionary.size() != 0) {
                checkTemporaryRecords();
            } else {
                savingDangerIdentifier = null;
                savingRecord = null;
            }
        } else {
            // After a failure the in-flight markers are cleared and the record stays pending; it
            // is retried here only if saveDelayedRecords was called during the save.
            savingDangerIdentifier = null;
            savingRecord = null;
            if (saveDelayedRecordsAfterSave) {
                saveDelayedRecordsAfterSave = false;
                saveDelayedRecords();
            }
        }
    }

    private void processValueDictionaryAsync(Map<String, Integer> dictionary) {
        LogWriter.log(getClass().getSimpleName() + " processValueDictionaryAsync: submit");
        ScheduledExecutor.submit(() -> processValueDictionary(dictionary));
    }

    /**
     * Runs under the manager lock, like the other state changes.
     */
    private synchronized void processValueDictionary(Map<String, Integer> dictionary) {
        // The server set replaces the cache as a whole, and pending edits are pushed afterwards.
        if (dictionary != null) {
            cachedValueDictionary = new HashMap<>(dictionary);
            cacheStorage.storeValueDictionary(cachedValueDictionary);
            saveDelayedRecords();
        }
    }

    /**
     * Every caller holds the lock and has just made sure the map is non-empty; the entry chosen is
     * whichever HashMap iteration yields first, not the oldest edit.
     */
    private void checkTemporaryRecords() {
        Iterator<Map.Entry<String, AccountDangerSpeedLimitRecord>> iterator =
                temporaryRecordDictionary.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, AccountDangerSpeedLimitRecord> nextItem = iterator.next();
            savingDangerIdentifier = nextItem.getKey();
            savingRecord = nextItem.getValue();
        }

        // The error argument is not inspected; the result goes back through the executor to
        // finishSaveWithValue.
        client.saveRecord(savingRecord, savingDangerIdentifier,
                (value, error) -> {
                    // TODO error process
                    finishSaveWithValueAsync(value);
                });
    }
}
