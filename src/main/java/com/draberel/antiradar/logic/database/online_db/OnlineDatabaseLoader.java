/*
 * Keeps a spatial tree of dangers fetched from the server around the last loaded point, and
 * fetches again when a position gets close to the edge of that loaded circle. GPS change
 * notifications call loadDangersForCoordinate, which measures how far the position is from the
 * loaded bounds. It then calls reloadForCoordinate, which gives up if a query is running, the
 * request interval has not passed or the database mode is not online, and otherwise runs an
 * OnlineDatabaseQuery. The query callback installs a new tree, records the new centre and radius,
 * and tells the delegate. lastCoordinate, lastRadius, lastRequestTime and isUpdating are shared
 * between these calls and that asynchronous callback.
 */
package com.draberel.antiradar.logic.database.online_db;

import com.draberel.antiradar.Config;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.DangersDataSourceDelegate;
import com.draberel.antiradar.logic.database.tree.DangersTree;
import com.draberel.antiradar.logic.database.tree.Tree;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.location.core.Location;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class OnlineDatabaseLoader implements Observer
{
    /**
     * Margin in the units of distanceTo and the load radius: a reload is considered once the
     * position is less than this far inside the loaded circle's edge.
     */
    private static final double UPDATE_THRESHOLD = 2500;

    private long mRequestSendInterval = Config.SERVER_NORMAL_REQUEST_INTERVAL;

    private boolean excludeUserDangers;
    private boolean isUpdating;
    private Coord lastCoordinate = null;
    private double lastRadius = 0;
    private long lastRequestTime = 0;
    private Tree<Danger> tree;

    private DangersDataSourceDelegate delegate;

    public OnlineDatabaseLoader(DangersDataSourceDelegate delegate)
    {
        tree = DangersTree.dangersTree();

        this.delegate = delegate;
        NotificationCenter.getInstance().addObserver("gps_data_did_change", this);
    }

    public void setRequestSendInterval(long requestSendInterval)
    {
        mRequestSendInterval = requestSendInterval;
    }

    public void setExcludeUserDangers(boolean excludeUserDangers)
    {
        this.excludeUserDangers = excludeUserDangers;
    }

    /**
     * Data is current only when the coordinate lies at least radius inside the loaded circle. For
     * example, with a loaded radius of 5000 and a point 3000 from the centre, the margin is 2000,
     * so a radius of 2500 is not current. Before any load the margin is 0, so only a radius of 0
     * or less passes.
     */
    public boolean isDataActual(Coord coordinate, double radius)
    {
        double distance = distanceFromLoadedAreaBoundsToCoordinate(coordinate);
        return distance >= radius;
    }

    public List<Danger> getDangers(Coord coordinate, double radius)
    {
        return tree.itemsNearCoord(coordinate, radius);
    }

    public void loadDangersForCoordinate(Coord coordinate)
    {
        loadDangersForCoordinate(coordinate, true);
    }

    /**
     * A reload is needed on the first load or when the margin drops below UPDATE_THRESHOLD. For
     * example, a loaded radius of 5000 and a move of 3000 leave a margin of 2000, which is below
     * 2500, so it reloads. force only clears lastRequestTime so the interval check passes; it does
     * not cause a reload while the position is still well inside the area.
     */
    public void loadDangersForCoordinate(Coord coordinate, boolean force)
    {
        boolean needToReload = false;
        if (lastCoordinate != null)
        {
            double distance = distanceFromLoadedAreaBoundsToCoordinate(coordinate);
            if (distance < UPDATE_THRESHOLD)
            {
                needToReload = true;
            }
        }
        else
        {
            needToReload = true;
        }

        if (force)
        {
            lastRequestTime = 0;
        }

        if (needToReload)
        {
            reloadForCoordinate(coordinate);
        }
    }

    public DangersDataSourceDelegate getDelegate()
    {
        return delegate;
    }

    public void setDelegate(DangersDataSourceDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Runs on "gps_data_did_change" and acts only when a location exists and tracking has started.
     * It never forces a load, so the request interval still throttles these loads.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        Location location = AntiRadarSystem.getInstance().getLocationManager().getLocation();
        boolean isTrackingStarted = AntiRadarSystem.getInstance().isTrackingStarted();

        if (location != null && isTrackingStarted)
        {
            loadDangersForCoordinate(location.getCoordinate(), false);
        }
    }

    /**
     * Gives how far the coordinate is inside the loaded circle, which is negative outside it. It
     * gives 0 when nothing is loaded yet or the coordinate is null; 0 is below UPDATE_THRESHOLD,
     * so loadDangersForCoordinate treats it as needing a reload.
     */
    private double distanceFromLoadedAreaBoundsToCoordinate(Coord coordinate)
    {
        if (lastCoordinate != null && coordinate != null)
        {
            double distance = coordinate.distanceTo(lastCoordinate);
            return lastRadius - distance;
        }

        return 0;
    }

    private void reloadForCoordinate(final Coord coordinate)
    {
        if (isUpdating)
        {
            return;
        }

        if (!canSendNextRequest())
        {
            return;
        }

        if (!AntiRadarSystem.getInstance().getSettings().isDbModeOnline())
        {
            return;
        }

        // Set before the asynchronous query so that overlapping calls return early. The callback
        // clears it on success and on failure.
        isUpdating = true;
        // Captured here so lastRadius records the radius that was actually requested.
        final double loadAreaRadius = AntiRadarSystem.getInstance().getRemoteSettings().getOnlineDatabaseLoadAreaRadius();

        OnlineDatabaseQuery query = new OnlineDatabaseQuery(coordinate, loadAreaRadius);

        if (excludeUserDangers)
        {
            query.setExceptUUID(Account.getInstance().getUUID());
        }

        query.perform(new OnlineDatabaseQuery.OnOnlineDatabaseQueryHandler()
        {
            @Override
            public void onOnlineDatabaseQueryResult(List<Danger> dangers)
            {
                // Stamped on failure too, so a failed request also waits out the interval before
                // the next try.
                lastRequestTime = System.currentTimeMillis();

                // On failure (null list) the previous tree, centre and radius stay in place.
                if (dangers != null)
                {
                    // update tree
                    tree = DangersTree.dangersTree();
                    tree.rebuildTree(dangers);

                    lastCoordinate = coordinate;
                    lastRadius = loadAreaRadius;

                    LogWriter.log("Parse.com - Loaded dangers: " + dangers.size());

                    if (delegate != null)
                    {
                        delegate.onDangersLoaded();
                    }
                }

                isUpdating = false;
            }
        });
    }

    /**
     * A lastRequestTime of 0 means no request yet or a forced load. Otherwise more than
     * mRequestSendInterval milliseconds must have passed since the last answer.
     */
    private boolean canSendNextRequest()
    {
        if (lastRequestTime == 0)
        {
            return true;
        }

        long delta = System.currentTimeMillis() - lastRequestTime;
        if (delta > mRequestSendInterval)
        {
            return true;
        }

        return false;
    }
}
