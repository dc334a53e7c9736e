/*
 * Keeps an in-memory list of dangers read from a file in the app's files directory, plus a spatial
 * tree rebuilt from that list after every change. recreateDatabase clears everything and reads the
 * file through the DatabaseReader. It then records the count, runs the optional preprocessor and
 * builds the tree. A null tree means not loaded: queries then return an empty list and isLoaded is
 * false.
 */
package com.draberel.antiradar.logic.database;

import android.content.Context;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.interfaces.DatabaseInterface;
import com.draberel.antiradar.logic.database.interfaces.DatabaseModifiableInterface;
import com.draberel.antiradar.logic.database.interfaces.DatabaseReader;
import com.draberel.antiradar.logic.database.tree.DangersTree;
import com.draberel.antiradar.logic.database.tree.Tree;
import com.draberel.antiradar.logic.location.core.Coord;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalDatabase implements DatabaseModifiableInterface, DatabaseInterface {

	private final String fileName;
	private List<Danger> dangers;
	private UpdateInfo databaseInfo;

	private final DatabaseReader reader;
	private DatabasePreprocessor preprocessor;
	private Tree<Danger> tree;

	protected Context context;

	LocalDatabase(Context context, String fileName, DatabaseReader reader) {
		this.context = context;
		this.fileName = fileName;
		dangers = new ArrayList<>();
		this.reader = reader;
		this.databaseInfo = UpdateInfo.empty();
	}

	@Override
	public List<Danger> getDangersNearCoordinate(Coord coord, double distance) {
		if (tree == null) {
			return new ArrayList<>();
		}
		return tree.itemsNearCoord(coord, distance);
	}

	@Override
	public void addDanger(Danger danger) {
		// A danger with a non-empty identifier replaces any stored one with the same identifier,
		// ignoring case; one with an empty identifier is always appended. Adding builds the tree,
		// so it also marks an unloaded database as loaded.
		if (danger.getObjectIdentifier().length() > 0) {
			removeStoredDanger(danger);
		}
		this.dangers.add(danger);
		buildTree(dangers);
	}

	@Override
	public void removeDanger(Danger danger) {
		removeStoredDanger(danger);
		buildTree(dangers);
	}

	@Override
	public void editDanger(Danger from, Danger to) {
		// Matches identifiers case-sensitively and replaces every match; with no match the list is
		// unchanged, though the tree is still rebuilt.
		for (int i = 0; i < dangers.size(); i++) {
			if (dangers.get(i).getObjectIdentifier().equals(from.getObjectIdentifier())) {
				dangers.set(i, to);
			}
		}
		buildTree(dangers);
	}

	@Override
	public List<Danger> getAllDangers() {
		// Returns the internal list itself, not a copy.
		return dangers;
	}

    @Override
    public boolean isLoaded() {
        return tree != null;
    }

	void setPreprocessor(DatabasePreprocessor preprocessor) {
		this.preprocessor = preprocessor;
	}

	@Override
	public UpdateInfo getDatabaseInfo() {
		return databaseInfo;
	}

	public boolean reloadBase() {
		return recreateDatabase();
	}

	private void removeStoredDanger(Danger storedDanger) {
		int index = -1;

        for (Danger localDanger : dangers) {
            // Only the first case-insensitive identifier match is removed.
            if (localDanger.getObjectIdentifier().equalsIgnoreCase(storedDanger.getObjectIdentifier())) {
                index = dangers.indexOf(localDanger);
                break;
            }
        }

		if (index != -1) {
			dangers.remove(index);
		}
	}

	private boolean recreateDatabase() {
		// Purging first means any failure below leaves the database empty and unloaded, while
		// databaseInfo keeps its earlier value.
		purgeBase();
		boolean completedWithSuccess;

		List<Danger> dangers;

		File file = new File(context.getFilesDir(), fileName);

		if (file.exists()) {
            try {
                LogWriter.log("LocalDatabase: DB file size = " + file.length());
                FileInputStream fileInputStream = context.openFileInput(fileName);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);

                dangers = reader.dangersFromStream(bufferedInputStream);
                completedWithSuccess = dangers != null;

                if (dangers != null) {
                    // The count is taken before preprocessing, so it is the number of dangers read
                    // from the file.
                    databaseInfo = new UpdateInfo(new Date(), dangers.size());

                    if (preprocessor != null) {
                        dangers = preprocessor.processDangers(dangers);
                    }

                    buildTree(dangers);
                }
            } catch (Exception e) {
                completedWithSuccess = false;
                LogWriter.logException(e);
            }
        } else {
        	completedWithSuccess = false;
		}
		
		return completedWithSuccess;
	}

	/**
	 * The new tree is complete before the fields change. The given list becomes the stored list,
	 * so after a reload dangers holds the preprocessed result.
	 */
	private void buildTree(List<Danger> dangers) {
		if (dangers == null) {
			dangers = new ArrayList<>();
		}
		Tree<Danger> newTree = DangersTree.dangersTree();
		newTree.rebuildTree(dangers);
		this.dangers = dangers;
		this.tree = newTree;
	}

	@Override
	public void purgeBase() {
		this.tree = null;
		this.dangers = new ArrayList<>();
	}

	private Date getLastUpdateDate() {
		return new Date();
	}

	/**
	 * Optional hook that may replace the list read from the file before the tree is built.
	 */
	interface DatabasePreprocessor {
		List<Danger> processDangers(List<Danger> dangers);
	}
}
