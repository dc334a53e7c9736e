/*
 * Remembers, per danger object identifier, the attributes a danger had when a vote was stored, so
 * the same danger is voted for again only after one of them changes. The map lives in memory and
 * is written whole to the named internal-storage file after each store or removal; loadEntries
 * reads it back.
 */
package com.draberel.antiradar.logic.voting_manager;

import android.content.Context;

import com.draberel.android_tools.FileTools;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.schedule.ScheduledExecutor;
import com.draberel.antiradar.logic.danger.Danger;

import java.util.HashMap;

public class VoteStorage {

    private HashMap<String, VoteDangerData> dangerDataMap;
    private final Context context;
    private final String fileName;

    public VoteStorage(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;

        dangerDataMap = new HashMap<>();
    }

    public String getFileName() {
        return fileName;
    }

    public void loadEntries() {
        Object loadedObject = FileTools.loadObjectFromInternalStorage(context, fileName);
        // Unchecked cast of whatever was saved under this name; a null result becomes an empty
        // map.
        dangerDataMap = (HashMap<String, VoteDangerData>)loadedObject;
        if (dangerDataMap == null) {
            dangerDataMap = new HashMap<>();
        }
    }

    /**
     * No stored data means there has been no vote yet, so vote. Otherwise vote only if type,
     * direction, speed limit, shot type or flags now differ from what was stored.
     */
    public boolean shouldVoteForDanger(Danger danger) {
        VoteDangerData data = dangerDataMap.get(danger.getObjectIdentifier());
        if (data == null) {
            return true;
        }
        VoteDangerData newData = dataForDanger(danger);
        return !newData.equals(data);
    }

    /**
     * Saves on the calling thread, unlike removal, which runs on the ScheduledExecutor.
     */
    public void storeVoteForDanger(Danger danger) {
        VoteDangerData data = dataForDanger(danger);
        dangerDataMap.put(danger.getObjectIdentifier(), data);
        FileTools.saveObjectToInternalStorage(context, fileName, dangerDataMap);
    }

    public void removeVoteForDangerWithIdentifierAsync(final String dangerIdentifier) {
        LogWriter.log(getClass().getSimpleName() + " removeVoteForDangerWithIdentifierAsync: submit");

        ScheduledExecutor.submit(new Runnable() {
            @Override
            public void run() {
                removeVoteForDangerWithIdentifier(dangerIdentifier);
            }
        });
    }

    private void removeVoteForDangerWithIdentifier(String dangerIdentifier) {
        dangerDataMap.remove(dangerIdentifier);
        FileTools.saveObjectToInternalStorage(context, fileName, dangerDataMap);
    }

    private VoteDangerData dataForDanger(Danger danger) {
        VoteDangerData data = new VoteDangerData(danger.getType(),
                danger.getDirectionType(),
                danger.getDirection(),
                danger.getSpeedLimit(),
                danger.getShotType(),
                danger.getFlags());
        return data;
    }

}
