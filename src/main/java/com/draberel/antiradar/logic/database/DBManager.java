/*
 * Merges the user's own dangers with base dangers and answers proximity queries for them. Base
 * dangers come from a regional binary store or from an online loader. getDangers builds the merged
 * list and applies per-danger speed limits from the account, and filteredDangersNearCoordinate
 * narrows that list further. As an Observer of NotificationCenter, it keeps the user store in step
 * with server save and remove notifications.
 */
package com.draberel.antiradar.logic.database;

import android.content.Context;

import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.account.user_danger_speed_limit.AccountDangerSpeedLimitManager;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.common.settings.Settings;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerShotType;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.danger.info.DangerInfo;
import com.draberel.antiradar.logic.database.online_db.OnlineDatabaseLoader;
import com.draberel.antiradar.logic.location.core.Coord;

import de.perschon.resultflow.Result;

import java.util.Optional;
import java.util.function.Supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DBManager implements Observer {
	
	private static final String FILE_NAME = "dangers_v14";
	
	private final OnlineDatabaseLoader onlineDatabaseLoader;
	private final ServerBinaryDatabase serverBinaryDatabase;
	private final UserDangersDatabase userDangersDatabase;
	private final AccountDangerSpeedLimitManager accountDangerSpeedLimitManager;
	
	private final Settings settings;
	private final DangerInfo dangerInfo;

	/**
	 * One BinaryDBParser instance is shared by the server and user stores, and one delegate is
	 * given to all three sources. Observation starts last, so notifications can arrive as soon as
	 * the object exists.
	 */
	public DBManager(Context context, Settings settings, DangerInfo dangerInfo,
					 AccountDangerSpeedLimitManager accountDangerSpeedLimitManager,
					 DangersDataSourceDelegate delegate) {

		this.settings = settings;
		this.dangerInfo = dangerInfo;
		this.accountDangerSpeedLimitManager = accountDangerSpeedLimitManager;

		BinaryDBParser serverDatabaseParser = new BinaryDBParser();
		serverBinaryDatabase = new ServerBinaryDatabase(context, serverDatabaseParser, delegate);
		onlineDatabaseLoader = new OnlineDatabaseLoader(delegate);
		userDangersDatabase = new UserDangersDatabase(context, Account.getInstance().getUUID(), serverDatabaseParser, delegate);

		startObserving();
	}
	
	@Override
	public void update(Observable o, Object arg) {
		switch (NotificationCenter.getInstance().getNotificationNameFromObservable(o)) {
			case "DangerDidSaveOnServer":
				handleDangerDidSave(arg);
				break;
			case "DangerDidRemoveFromServer":
				handleDangerDidRemove(arg);
				break;
		}
	}
	
	public List<Danger> getDangers(Coord coord, double distance) {
		List<Danger> localDangers = userDangersDatabase.getDangersNearCoordinate(coord, distance);

		List<Danger> baseDangers;

		// The binary store answers whenever online mode is off or the online loader says its data
		// isn't actual for this coordinate and distance; only otherwise are online results used.
		if (!settings.isDbModeOnline() || !onlineDatabaseLoader.isDataActual(coord, distance)) {
			baseDangers = serverBinaryDatabase.getDangersNearCoordinate(coord, distance);
		} else {
			baseDangers = onlineDatabaseLoader.getDangers(coord, distance);
		}

		// User dangers come first, and a null base result counts as none. Base dangers flagged
		// isMyDanger are skipped, so those come only from the local store.
		List<Danger> dangers = new ArrayList<>(localDangers);

		if (baseDangers != null) {
			for (Danger danger : baseDangers) {
				if (!danger.isMyDanger()) {
					dangers.add(danger);
				}
			}
		}

		setUserSpeedlimit(dangers);

		return dangers;
	}
	
	public List<Danger> filteredDangersNearCoordinate(Coord coord, double distance) {
		List<Danger> dangers = getDangers(coord, distance);
		List<Danger> filteredArray = new ArrayList<>();

		// An exception from any check stops the loop and is logged; dangers kept up to that point
		// are still returned.
		try {
			for (Danger danger : dangers) {
				if (dangerInfo.shouldDisplayDanger(danger)) {
					// A danger 300 away with distance 500 passes this check; one 501 away doesn't.
					if (danger.getCoord().distanceTo(coord) <= distance) {
						if (checkFilterCondition(danger)) {
							filteredArray.add(danger);
						}
					}
				}
			}
		} catch (Exception e) {
			LogWriter.logException(e);
		}

		return filteredArray;
	}

	/**
	 * With display-only-backshot on, only a StaticCamera whose shot type is Front gets false.
	 * Every other danger, or any danger with the setting off, gets true.
	 */
	private boolean checkFilterCondition(Danger danger) {
		if (!settings.isDisplayOnlyBackshot()) {
			return true;
		}
		if (danger.getType() != DangerType.StaticCamera) {
			return true;
		}
		return danger.getShotType() != DangerShotType.Front;
	}

	public void loadDangersForCoordinate(Coord coord) {
		onlineDatabaseLoader.loadDangersForCoordinate(coord);
	}

	public void loadByCoord(Supplier<Coord> coordLoader) {
		// When getRegion finds no region nothing is loaded, and a region already loaded isn't
		// loaded again.
		Region region = RegionManager.getRegion(coordLoader.get()).orElse(null);

		if (region != null) {
			if (!serverBinaryDatabase.isRegionLoaded(region)) {
				serverBinaryDatabase.load(region);
			}
		}

	}

	public Result<UpdateInfo, UpdateError> loadLocalDB(Coord coord) {
		userDangersDatabase.reloadBase();

		// The user store is always reloaded first. The result stays a NO_REGION failure unless a
		// region is found; then it is whatever the binary store's load returns, given
		// isUpdateNeeded().
		Result<UpdateInfo, UpdateError> result = Result.failure(UpdateError.NO_REGION);

		Optional<Region> region = RegionManager.getRegion(coord);

		if (region.isPresent()) {
			boolean updateNeeded = serverBinaryDatabase.isUpdateNeeded();
			result = serverBinaryDatabase.load(region.get(), updateNeeded);
		} else {
			String msg = "Can't identify user region. user coord: " + coord;
			LogWriter.logException(new IllegalArgumentException(msg));
		}
		
		return result;
	}

	public OnlineDatabaseLoader getOnlineDatabaseLoader() {
		return onlineDatabaseLoader;
	}

	public ServerBinaryDatabase getServerBinaryDatabase() {
		return serverBinaryDatabase;
	}

	public UserDangersDatabase getUserDangersDatabase() {
		return userDangersDatabase;
	}

	private void startObserving() {
		NotificationCenter.getInstance().addObserver("DangerDidSaveOnServer", this);
		NotificationCenter.getInstance().addObserver("DangerDidRemoveFromServer", this);
	}
	
	private void setUserSpeedlimit(List<Danger> dangers) {
		for (Danger danger : dangers) {
			// Dangers without a valid identifier are skipped, and a null from the manager leaves
			// the speed limit as it was.
			if (!danger.isValidObjectIdentifier()) {
				continue;
			}
			Integer userSpeedLimit = accountDangerSpeedLimitManager.valueForDangerWithIdentifier(danger.getObjectIdentifier());
			if (userSpeedLimit != null) {
				danger.setSpeedLimit(userSpeedLimit);
			}
		}
	}
	
	private void handleDangerDidSave(Object object) {
		// arg is expected to be a HashMap with keys OldDanger and NewDanger. A null OldDanger
		// means add, otherwise the old danger is replaced; dangers not flagged as the user's own
		// are ignored.
		HashMap<String, Object> dataSource = (HashMap<String, Object>) object;

		Danger oldDanger = (Danger) dataSource.get("OldDanger");
		Danger newDanger = (Danger) dataSource.get("NewDanger");

		if (newDanger != null) {
			LogWriter.log("DBManager handleDangerDidSave: " + newDanger.isMyDanger());

			if (newDanger.isMyDanger()) {
				if (oldDanger == null) {
					userDangersDatabase.addDanger(newDanger);
				} else {
					userDangersDatabase.editDanger(oldDanger, newDanger);
				}
			}
		}
	}
	
	private void handleDangerDidRemove(Object object) {
		Danger danger = (Danger) object;

		if (danger.isMyDanger()) {
			userDangersDatabase.removeDanger(danger);
		}
	}
}
