/*
 * A region quadtree over longitude and latitude. rebuildTree reads each item's coordinate through
 * the handler, so the handler must be set first. It takes the bounding rectangle of all
 * coordinates and splits it recursively into four quadrants, and items end up in the leaves.
 * itemsNearCoord descends only into nodes whose bounds overlap a box around the query point, then
 * returns whole leaves. The results are therefore candidates near the point, not a
 * distance-filtered set.
 */
package com.draberel.antiradar.logic.database.tree;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.location.core.Coord;

import java.util.ArrayList;
import java.util.List;

public class Tree<T> {
    private static final boolean USE_CIRCLEINTERSECTION_CHECK = false;
    /**
     * A node given fewer items than this becomes a leaf instead of splitting.
     */
    private static final int MIN_ITEMS_IN_NODE = 10;
    /**
     * A node whose larger side is below this, in coordinate units, becomes a leaf whatever its
     * item count. This stops the recursion when many items share nearly one point.
     */
    private static final double MIN_BUILD_RADIUS = 0.001;

    public interface ExtractCoordFromItemHandler<T> {
        Coord extractCoordFromItem(T item);
    }

    private TreeNode<T> root;
    private ExtractCoordFromItemHandler<T> extractCoordFromItemHandler;

    /**
     * Replaces the whole tree. Any exception during the build, such as a null handler, is logged
     * and leaves the root null, so queries then return empty lists.
     */
    public void rebuildTree(List<T> allItems) {
        try {
            Rect rect = calcBoundRect(allItems);
            root = new TreeNode<>(rect);
            divideNode(root, allItems);
        } catch (Exception exception) {
            LogWriter.logException(exception);
            root = null;
        }
    }

    /**
     * Returns every item of each overlapping leaf, so some results may lie outside radius. A null
     * coord returns an empty list.
     */
    public List<T> itemsNearCoord(Coord coord, double radius) {
        if (root == null) {
            return new ArrayList<>();
        }

        ArrayList<T> result = new ArrayList<>();
        findItemsFromNode(root, coord, radius, result);
        return result;
    }

    public List<T> getAllItems() {
        ArrayList<T> result = new ArrayList<>();
        if (root == null) {
            return result;
        }
        collectItemsForNodeToList(root, result);
        return result;
    }

    public void setRoot(TreeNode<T> root) {
        this.root = root;
    }

    public TreeNode<T> getRoot() {
        return root;
    }

    public void setExtractCoordFromItemHandler(ExtractCoordFromItemHandler<T> extractCoordFromItemHandler) {
        this.extractCoordFromItemHandler = extractCoordFromItemHandler;
    }

    private Coord itemCoord(T item) {
        return extractCoordFromItemHandler.extractCoordFromItem(item);
    }

    private void findItemsFromNode(TreeNode<T> node, Coord coord, double radius, ArrayList<T> result) {
        // Prunes a whole subtree once its bounds miss the query box, which is what keeps queries
        // from visiting every node.
        if (!rectIntersectsWithBboxAt(node.getBounds(), coord, radius)) {
            return;
        }

        if (node.getChildren().size() == 0) {
            result.addAll(node.getItems());
            return;
        }

        for (TreeNode<T> child : node.getChildren()) {
            findItemsFromNode(child, coord, radius, result);
        }
    }

    /**
     * Visits children first, then the node's own items. Nodes whose item list was never set, such
     * as empty quadrants, are skipped.
     */
    private void collectItemsForNodeToList(TreeNode<T> node, List<T> result) {
        if (node.getChildren().size() != 0) {
            for (TreeNode<T> child : node.getChildren()) {
                collectItemsForNodeToList(child, result);
            }
        }

        if (node.getItems() != null) {
            result.addAll(node.getItems());
        }
    }

    private Rect calcBoundRect(List<T> allItems) {
        // Starts beyond any valid longitude or latitude, so the first non-null coordinate sets all
        // four bounds. With no usable coordinates the extremes remain and the rectangle comes out
        // inverted.
        double leftX = 360;
        double rightX = - 360;
        double topY = - 360;
        double bottomY = 360;

        for (T item : allItems) {
            Coord coord = itemCoord(item);
            if (coord == null) continue;
            if (coord.getLongitude() < leftX) {
                leftX = coord.getLongitude();
            }
            if (coord.getLatitude() < bottomY) {
                bottomY = coord.getLatitude();
            }
            if (coord.getLongitude() > rightX) {
               rightX = coord.getLongitude();
            }
            if (coord.getLatitude() > topY) {
                topY = coord.getLatitude();
            }
        }

        // Rect takes the lower-left corner plus width and height. For example, points at (lon 10,
        // lat 50) and (lon 12, lat 53) give Rect(10, 50, 2, 3).
        return new Rect(leftX, bottomY, rightX - leftX, topY - bottomY);
    }

    private void divideNode(TreeNode<T> node, List<T> items) {
        if (items.size() == 0) {
            return;
        }

        Rect bounds = node.getBounds();
        // Example: 9 items always make a leaf. 10 or more items make a leaf only if both sides are
        // below MIN_BUILD_RADIUS.
        if (items.size() < MIN_ITEMS_IN_NODE || Math.max(bounds.width, bounds.height) < MIN_BUILD_RADIUS) {
            node.setItems(items);
            return;
        }

        // Split the node into four equal quadrants
        double dx = bounds.width * 0.5;
        double dy = bounds.height * 0.5;
        double leftX = bounds.x;
        double bottomY = bounds.y;
        Rect[] rects = new Rect[4];
        // Quadrants are numbered counterclockwise from the lower left: 0 lower-left, 1
        // lower-right, 2 upper-right, 3 upper-left. For bounds (0, 0, 4, 2) their corners are
        // (0,0), (2,0), (2,1) and (0,1), each 2 by 1.
        rects[0] = new Rect(leftX, bottomY, dx, dy);
        leftX = leftX + dx;
        rects[1] = new Rect(leftX, bottomY, dx, dy);
        bottomY = bottomY + dy;
        rects[2] = new Rect(leftX, bottomY, dx, dy);
        rects[3] = new Rect(bounds.x, bottomY, dx, dy);

        ArrayList<ArrayList<T>> dividedItems = new ArrayList<>();
        dividedItems.add(new ArrayList<>());
        dividedItems.add(new ArrayList<>());
        dividedItems.add(new ArrayList<>());
        dividedItems.add(new ArrayList<>());

        for (T item : items) {
            for (int i = 0; i < 4; i++) {
                // Containment includes edges, so a point on a shared border matches several
                // quadrants, and the break keeps it only in the lowest index. An item with a null
                // coordinate matches no quadrant and is dropped here.
                if (rectContainsCoord(rects[i], itemCoord(item))) {
                    dividedItems.get(i).add(item);
                    break;
                }
            }
        }

        List<TreeNode<T>> children = new ArrayList<>();
        // Each inner node gets exactly four children, including empty ones, and those empty ones
        // are left without an item list.
        for (int i = 0; i < 4; i++) {
            TreeNode<T> child = new TreeNode<>(rects[i]);
            divideNode(child, dividedItems.get(i));
            children.add(child);
        }
        node.setChildren(children);
    }

    private static boolean rectContainsCoord(Rect rect, Coord coord) {
        return rect != null && coord != null &&
                coord.getLongitude() >= rect.x && coord.getLongitude() <= rect.x + rect.width &&
                coord.getLatitude() >= rect.y && coord.getLatitude() <= rect.y + rect.height;
    }

    private static boolean rectIntersectsWithCircleAt(Rect rect, Coord coord, double radius) {
        if (coord.getLongitude() >= rect.x && coord.getLatitude() >= rect.y &&
                coord.getLongitude() <= rect.x + rect.width && coord.getLatitude() <= rect.y + rect.height) {
            return true;
        }

        double drawLongitude = Math.max(rect.x, Math.min(coord.getLongitude(), rect.x + rect.width));
        double drawLatitude = Math.max(rect.y, Math.min(coord.getLatitude(), rect.y + rect.height));
        return locationInCircleAt(new Coord(drawLatitude, drawLongitude), coord, radius);
    }

    private static boolean rectIntersectsWithBboxAt(Rect rect, Coord coord, double radius) {
        // Without a position there is nothing to overlap, so the query path yields no items.
        if (coord == null) {
            return false;
        }
        return rectIntersectsRect(rect, makeRectFromLocation(coord, radius));
    }

    /**
     * Relies on bboxWithRadius returning the points due north, east, south and west, in that
     * order.
     */
    private static Rect makeRectFromLocation(Coord coord, double radius) {
        List<Coord> bbox = coord.bboxWithRadius(radius);
        Coord north = bbox.get(0);
        Coord east = bbox.get(1);
        Coord south = bbox.get(2);
        Coord west = bbox.get(3);
        // The box runs from the west point's longitude to the east point's, and from the south
        // point's latitude to the north point's.
        return new Rect(west.getLongitude(), south.getLatitude(), east.getLongitude() - west.getLongitude(), north.getLatitude() - south.getLatitude());
    }

    private static boolean rectIntersectsRect(Rect first, Rect second) {
        // Rectangles overlap unless one lies wholly to one side, and touching edges count as
        // overlap. For example, (0,0,2,2) and (2,1,1,1) intersect because 2 is not greater than 0
        // + 2.
        return !(second.x > first.x + first.width
                || second.x + second.width < first.x
                || second.y + second.height < first.y
                || second.y > first.y + first.height);
    }

    private static boolean locationInCircleAt(Coord subject, Coord circleCenter, double radius) {
        return subject.distanceTo(circleCenter) <= radius;
    }
}
