/*
 * Converts lists of Danger objects, and the spatial tree that holds them, to and from a compact
 * binary layout. Every stream starts with a two-byte header (format version, then a tree marker),
 * followed by an int danger count and that many fixed 79-byte records. When the marker is nonzero,
 * a preorder dump of the tree follows, in which each node is a 32-byte rectangle plus a short that
 * is either -1 for four children or a leaf's item count. Leaves store no dangers themselves: the
 * reader hands the flat danger list out to leaves in visit order. Multi-byte numbers use the
 * platform's native byte order on both the read and write side, and the read paths catch and log
 * I/O failures instead of throwing them.
 */
package com.draberel.antiradar.logic.database;

import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.danger.DangerCameraModel;
import com.draberel.antiradar.logic.danger.DangerDirectionType;
import com.draberel.antiradar.logic.danger.DangerPeriod;
import com.draberel.antiradar.logic.danger.DangerShotType;
import com.draberel.antiradar.logic.danger.DangerType;
import com.draberel.antiradar.logic.database.interfaces.DatabaseParser;
import com.draberel.antiradar.logic.database.tree.DangersTree;
import com.draberel.antiradar.logic.database.tree.IntegerCounter;
import com.draberel.antiradar.logic.database.tree.Rect;
import com.draberel.antiradar.logic.database.tree.SizedTree;
import com.draberel.antiradar.logic.database.tree.TreeNode;
import com.draberel.antiradar.logic.location.core.Coord;

import de.perschon.resultflow.Result;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BinaryDBParser implements DatabaseParser {

    private final boolean USE_PERIODS;

    public BinaryDBParser() {
        super();

        USE_PERIODS = false;
    }

    /**
     * Reads only the header and the danger section, so any tree data after them is left unread.
     * Returns null when the header cannot be read, its version is below BINARY_VERSION, or a
     * record fails to read; the stream is closed on each of these paths.
     */
    @Override
    public List<Danger> dangersFromStream(InputStream stream) {
        List<Danger> list;
        DataInputStream dataInputStream = new DataInputStream(stream);
        BinaryDBPrefs.DangerBinDataHeader header = readHeader(dataInputStream);
        if ((header != null) && (header.version >= BinaryDBPrefs.BINARY_VERSION)) {
            list = readDangerSectionFromStream(dataInputStream);
        }
        else {
            list = null;
        }
        closeInputStream(dataInputStream);

        return list;
    }

    /**
     * Writes a header with tree marker 0 and then the danger section only, through a buffer. The
     * given stream is flushed and closed before returning, also when a write fails.
     */
    @Override
    public void writeDangersToStream(List<Danger> arrayOfDangers, OutputStream os)
            throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(os);

        BinaryDBPrefs.DangerBinDataHeader header = new BinaryDBPrefs.DangerBinDataHeader();
        header.version = (byte)BinaryDBPrefs.BINARY_VERSION;
        header.treeMarker = 0;

        // A failed write, including the final flush, is passed on so the caller can drop the file.
        try {
            writeHeaderToStream(header, bos);
            writeSectionWithDangersToStream(arrayOfDangers, bos);
            bos.flush();
        } catch (Exception e) {
            LogWriter.logException(e);
            throw e;
        } finally {
            closeOutputStream(bos);
        }
    }

    private void writeSectionWithDangersToStream(List<Danger> list,
                                                 OutputStream os) throws IOException {
        // Each record's first-period index is the number of periods collected before it. For
        // example, dangers with 2 and 3 periods get indices 0 and 2.
        List<DangerPeriod> arrayOfPeriods = new ArrayList<>();
        writeDangerslistToStream(list, arrayOfPeriods, os);
    }

    /**
     * Reads the header and danger section, then builds the tree. With a nonzero tree marker the
     * stored nodes are read and used as they are; without one, or when the stored dump yields a
     * null root, the tree is rebuilt from the flat list. Returns null for an unreadable header, an
     * older version or an unreadable danger section.
     */
    @Override
    public SizedTree<Danger> treeFromStream(InputStream stream) {
        SizedTree<Danger> tree;
        DataInputStream dataInputStream = new DataInputStream(stream);
        BinaryDBPrefs.DangerBinDataHeader header = readHeader(dataInputStream);
        if ((header != null) && (header.version >= BinaryDBPrefs.BINARY_VERSION)) {
            TreeNode<Danger> root = null;
            List<Danger> list = readDangerSectionFromStream(dataInputStream);
            if (list == null) {
                // Closed here because this early return skips the close at the end of the method.
                closeInputStream(dataInputStream);
                return null;
            }
            if (header.treeMarker != 0) {
                // One counter is shared by the whole recursive read, so each leaf continues in the
                // danger list where the previous leaf stopped.
                IntegerCounter counter = new IntegerCounter();
                root = readSubtreeFromStream(dataInputStream, list, counter);
            }
            tree = DangersTree.dangerSizedTree();
            if (root != null) {
                tree.setRoot(root);
                // The stored dump carries no total, so the size of the danger list is used as the
                // count.
                tree.setCount(list.size());
            } else {
                tree.rebuildTree(list);
            }
        }
        else {
            tree = null;
        }
        closeInputStream(dataInputStream);

        return tree;
    }

    /**
     * Writes a header with tree marker 1, the tree's items as the danger section, and then the
     * node dump, directly to the given stream without buffering or closing it. Header and section
     * failures propagate as IOException, but failures while writing nodes are logged inside the
     * node writer and do not reach the caller.
     */
    @Override
    public Result<UpdateInfo, UpdateError> writeTreeToStream(SizedTree<Danger> tree,
                                                             OutputStream stream) throws IOException {

        BinaryDBPrefs.DangerBinDataHeader header = new BinaryDBPrefs.DangerBinDataHeader();
        header.version = (byte)BinaryDBPrefs.BINARY_VERSION;
        header.treeMarker = 1;

        writeHeaderToStream(header, stream);
        // The reader assigns this list to leaves in order, so getAllItems has to list items in the
        // same order in which the leaves are visited below.
        writeSectionWithDangersToStream(tree.getAllItems(), stream);
        writeSubtreeWithNodeToStream(tree.getRoot(), stream);

        LogWriter.log("BinaryDBParser: writeTreeToStream complete. count: " + tree.getCount());
        // The UpdateInfo pairs the current time with the tree's item count.
        return Result.success(new UpdateInfo(new Date(), tree.getCount()));
    }

    /**
     * Writes the node in preorder: its bounds, then a short. A node with exactly four children
     * writes -1 and recurses into them in list order. Any other node is written as a leaf with its
     * own item count, and its children, if any, are not written. Exceptions are logged and end
     * this branch without reaching the caller.
     */
    private void writeSubtreeWithNodeToStream(TreeNode node, OutputStream stream) {
        try {

            writeRectToStream(node.getBounds(), stream);

            if (node.getChildren().size() == 4) {

                // -1 marks a node split into four children
                writeShort(stream, (short) -1);

                List list = node.getChildren();
                for (int j = 0; j < list.size(); ++j) {
                    writeSubtreeWithNodeToStream((TreeNode) list.get(j), stream);
                }
            } else {

                writeShort(stream, (short) node.getItems().size());
            }
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Mirrors the node writer. It reads the bounds and the short, then either recurses four times
     * on -1 or takes the next count dangers from list, starting at the counter. Returns null for a
     * marker below -1, for any null child, or for a leaf that would run past the list. That null
     * propagates up to the root, so treeFromStream rebuilds the tree instead. On an I/O error the
     * exception is logged and the node built so far is returned.
     */
    private TreeNode<Danger> readSubtreeFromStream(DataInputStream stream,
                                                   List<Danger> list,
                                                   IntegerCounter counter) {
        TreeNode<Danger> node = null;
        try {
            Rect bounds = readRectFromStream(stream);
            node = new TreeNode<>(bounds);

            short count = readShort(stream);
            if (count < -1) {
                return null;
            }

            if (count == -1) {
                List<TreeNode<Danger>> children = new ArrayList<>();
                for (int j = 0; j < 4; ++j) {
                    TreeNode<Danger> child = readSubtreeFromStream(stream, list, counter);
                    if (child == null) {
                        return null;
                    }
                    children.add(child);
                }
                node.setChildren(children);
            } else {

                // Example: with the counter at 3, a count of 2 and 5 dangers, newCount is 5 and
                // items 3 and 4 are taken. A count of 3 would give 6, which exceeds the list and
                // aborts the read.
                int newCount = counter.getCount() + count;
                if (newCount > list.size()) {
                    return null;
                }

                List<Danger> items = new ArrayList<>();
                while (counter.getCount() < newCount) {
                    items.add(list.get(counter.getCount()));
                    counter.increment();
                }
                node.setItems(items);
            }
        }
        catch (Exception e) {
            LogWriter.logException(e);
        }
        return node;
    }

    /**
     * Flushes before closing so buffered bytes reach the underlying stream. Errors are only
     * logged, so a failed close does not replace an exception already thrown from the caller's try
     * block.
     */
    private void closeOutputStream(BufferedOutputStream os) {
        try {
            os.flush();
            os.close();
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Close errors are logged and ignored so the read result is still returned.
     */
    private void closeInputStream(DataInputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Reads the int count and then that many records. A count of zero or below gives an empty
     * list, while a failed count read or any failed record gives null.
     */
    private List<Danger> readDangerSectionFromStream(DataInputStream stream) {
        List<Danger> list = null;
        try {
            int dangerCount = readInt(stream);

            if (dangerCount > 0) {
                List<BinaryDBPrefs.DangerBinData> arrayOfData = new ArrayList<>();

                List<Danger> arrayOfDangers = readDangersData(stream, dangerCount, arrayOfData);
                if (arrayOfDangers == null) {
                    return null;
                }

                list = arrayOfDangers;
            } else {
                list = new ArrayList<>();
            }
        }
        catch (Exception e) {
            LogWriter.logException(e);
        }
        return list;
    }

    /**
     * Coordinates come back from their stored double bit patterns, the enum-like fields go through
     * their fromInt converters, and the camera model byte is turned back into its string. A date
     * stored as 0, which is how the writer records a null date, comes back as the epoch rather
     * than null, and any nonzero regular byte means true.
     */
    private Danger dangerWithBinaryData(BinaryDBPrefs.DangerBinData binData) {
        double lat = Double.longBitsToDouble(binData.latitudeLong);
        double lng = Double.longBitsToDouble(binData.longitudeLong);
        Coord coord = new Coord(lat, lng);

        Danger danger = new Danger(DangerType.fromInt(binData.type),
                coord,
                DangerDirectionType.fromInt(binData.directionType),
                Integer.valueOf(binData.direction));

        danger.setObjectIdentifier(binData.objectId);
        danger.setAverageSpeedRelationObjectIdentifer(binData.averageSpeedRelationObjectIdentifier);
        danger.setSpeedLimit(binData.speedLimit);
        danger.setAverageSpeedLimit(binData.averageSpeedLimit);
        danger.setRating(binData.rating);
        danger.setLastConfirmationDate(new Date(binData.lastConfirmationDate));
        danger.setLastDenialDate(new Date(binData.lastDenialDate));
        danger.setShotType(DangerShotType.fromInt(binData.shotType));
        danger.setCameraModel(DangerCameraModel.fromInt(binData.cameraModel).getString());
        danger.setFlags(binData.flags);
        danger.setRegular(binData.regular != 0);
        danger.setRarityClass(binData.rarityClass);
        return danger;
    }

    /**
     * The day byte is expanded by DangerPeriod.daysSetFromInt and combined with the start time,
     * end time and speed limit.
     */
    private DangerPeriod periodFromBinData(BinaryDBPrefs.DangerBinPeriodData data) {
        return DangerPeriod.createPeriod(DangerPeriod.daysSetFromInt(data.days), data.start_time, data.end_time, data.speedLimit);
    }

    /**
     * readFully either fills every byte or throws, so a truncated stream surfaces as an exception
     * that the callers catch. The bytes are decoded in native order, matching the write helpers.
     */
    private static short readShort(DataInputStream stream) throws IOException {
        byte[] bytes = new byte[2];
        stream.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getShort();
    }

    private static int readInt(DataInputStream stream) throws IOException {
        byte[] bytes = new byte[4];
        stream.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt();
    }

    private static long readLong(DataInputStream stream) throws IOException {
        byte[] bytes = new byte[8];
        stream.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getLong();
    }

    /**
     * Always consumes length bytes, which keeps the stream aligned even when the value is absent.
     * A leading zero byte gives null; otherwise all bytes, padding included, are decoded with the
     * platform charset.
     */
    private static String readString(DataInputStream stream, int length) throws IOException {
        byte[] bytes = new byte[length];
        stream.readFully(bytes);
        if (bytes[0] == 0) {
            return null;
        }
        return new String(bytes);
    }

    /**
     * Returns null when either header byte cannot be read, such as on an empty stream.
     */
    private BinaryDBPrefs.DangerBinDataHeader readHeader(DataInputStream stream) {
        BinaryDBPrefs.DangerBinDataHeader header = new BinaryDBPrefs.DangerBinDataHeader();
        try {
            header.version = stream.readByte();
            header.treeMarker = stream.readByte();
        }
        catch (Exception e) {
            LogWriter.logException(e);
            header = null;
        }
        return header;
    }

    /**
     * Reads dangerCount records in order and also appends each raw record to arrayOfData. A single
     * unreadable record makes the whole result null.
     */
    private List<Danger> readDangersData(DataInputStream stream,
                                         int dangerCount,
                                         List<BinaryDBPrefs.DangerBinData> arrayOfData) {
        List<Danger> list = new ArrayList<>();
        int i = 0;
        while (i < dangerCount) {
            BinaryDBPrefs.DangerBinData data = readBinData(stream);
            if (data == null) {
                return null;
            }
            arrayOfData.add(data);
            Danger danger = dangerWithBinaryData(data);
            list.add(danger);
            i++;
        }
        return list;
    }

    /**
     * Reads periodsCount period records in order; a single failure makes the result null.
     */
    private List<BinaryDBPrefs.DangerBinPeriodData> readDangerPeriodsData(DataInputStream stream,
                                                                          int periodsCount) {
        List<BinaryDBPrefs.DangerBinPeriodData> list = new ArrayList<>();
        int i = 0;
        while (i < periodsCount) {
            BinaryDBPrefs.DangerBinPeriodData data = readPeriodData(stream);
            if (data == null) {
                return null;
            }
            list.add(data);
            i++;
        }
        return list;
    }

    /**
     * The read order here defines the 79-byte record layout and matches
     * writeDangerBinaryDataToStream field for field. Any read error yields null.
     */
    private BinaryDBPrefs.DangerBinData readBinData(DataInputStream stream) {
        BinaryDBPrefs.DangerBinData data = new BinaryDBPrefs.DangerBinData();
        try {
            data.type = readShort(stream);
            data.directionType = stream.readByte();
            data.direction = readShort(stream);
            data.speedLimit = readShort(stream);
            data.averageSpeedLimit = readShort(stream);
            // Coordinates are stored as the raw bit patterns of their doubles, and dates as
            // milliseconds from Date.getTime.
            data.latitudeLong = readLong(stream);
            data.longitudeLong = readLong(stream);
            data.lastConfirmationDate = readLong(stream);
            data.lastDenialDate = readLong(stream);
            data.objectId = readString(stream, 10);
            data.rating = readShort(stream);
            data.rarityClass = stream.readByte();
            data.shotType = stream.readByte();
            data.cameraModel = stream.readByte();
            data.flags = readInt(stream);
            data.averageSpeedRelationObjectIdentifier = readString(stream, 10);
            data.regular = stream.readByte();
            data.firstPeriodIndex = readInt(stream);
            data.periodsCount = readInt(stream);
        }
        catch (Exception e) {
            LogWriter.logException(e);
            data = null;
        }
        return data;
    }

    /**
     * Reads an 11-byte period record (a day byte, start and end ints, then a speed-limit short) in
     * the order writePeriodToStream uses.
     */
    private BinaryDBPrefs.DangerBinPeriodData readPeriodData(DataInputStream stream) {
        BinaryDBPrefs.DangerBinPeriodData data = new BinaryDBPrefs.DangerBinPeriodData();
        try {
            data.days = stream.readByte();
            data.start_time = readInt(stream);
            data.end_time = readInt(stream);
            data.speedLimit = readShort(stream);
        }
        catch (Exception e) {
            LogWriter.logException(e);
            data = null;
        }
        return data;
    }

    /**
     * Reads x, y, width and height as double bit patterns, 32 bytes in all, in the order
     * writeRectToStream writes them.
     */
    private Rect readRectFromStream(DataInputStream stream) throws IOException {
        long xl = readLong(stream);
        long yl = readLong(stream);
        long wl = readLong(stream);
        long hl = readLong(stream);

        return new Rect(Double.longBitsToDouble(xl),
                Double.longBitsToDouble(yl),
                Double.longBitsToDouble(wl),
                Double.longBitsToDouble(hl));
    }

    /**
     * Encodes in the platform's native byte order, which is the order the read helpers decode
     * with.
     */
    private static void writeShort(OutputStream stream, short v) throws IOException {
        stream.write(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(v).array());
    }

    private static void writeInt(OutputStream stream, int v) throws IOException {
        stream.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(v).array());
    }

    private static void writeLong(OutputStream stream, long v) throws IOException {
        stream.write(ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(v).array());
    }

    /**
     * OutputStream.write(int) keeps only the low eight bits, so each header field takes exactly
     * one byte.
     */
    private void writeHeaderToStream(BinaryDBPrefs.DangerBinDataHeader header, OutputStream stream) throws IOException {
        stream.write((int)header.version);
        stream.write((int)header.treeMarker);
    }

    /**
     * Writes the int count and then one record per danger. Each record gets the number of periods
     * collected so far as its first-period index before its own periods are added.
     */
    private void writeDangerslistToStream(List<Danger> list,
                                          List<DangerPeriod> arrayOfPeriods,
                                          OutputStream stream) throws IOException {
        writeInt(stream, list.size());
        for (Danger danger : list) {
            writeDangerBinaryDataToStream(danger, arrayOfPeriods.size(), stream);
            arrayOfPeriods.addAll(danger.getPeriods());
        }
    }

    /**
     * Numeric fields are narrowed by plain casts to the widths the reader expects, and null dates
     * are written as 0.
     */
    private void writeDangerBinaryDataToStream(Danger danger, int firstPeriodIndex, OutputStream stream) throws IOException {
        writeShort(stream, (short)danger.getType().getValue());
        writeByte(stream, (byte)danger.getDirectionType().getValue());

        writeShort(stream, (short)danger.getDirection());
        writeShort(stream, (short)danger.getSpeedLimit());
        writeShort(stream, (short)danger.getAverageSpeedLimit());

        long latitude = Double.doubleToLongBits(danger.getCoord().getLatitude());
        long longitude = Double.doubleToLongBits(danger.getCoord().getLongitude());

        writeLong(stream, latitude);
        writeLong(stream, longitude);

        Date confirmDate = danger.getLastConfirmationDate();
        long confirmDateTime = confirmDate == null ? 0 : confirmDate.getTime();
        Date denialDate = danger.getLastDenialDate();
        long denialDateTime = denialDate == null ? 0 : denialDate.getTime();
        writeLong(stream, confirmDateTime);
        writeLong(stream, denialDateTime);

        writeString(stream, danger.getObjectIdentifier());
        writeShort(stream, (short)danger.getRating());
        writeByte(stream, (byte)danger.getRarityClass());
        writeByte(stream, (byte)danger.getShotType().getValue());
        // The camera model string is stored as its enum byte and is turned back into a string by
        // DangerCameraModel on read.
        writeByte(stream, (byte)DangerCameraModel.fromString(danger.getCameraModel()).getValue());
        writeInt(stream, danger.getFlags());
        writeString(stream, danger.getAverageSpeedRelationObjectIdentifer());

        writeByte(stream, (byte)(danger.isRegular() ? 1 : 0));
        writeInt(stream, firstPeriodIndex);
        writeInt(stream, danger.getPeriods().size());
    }

    private static void writeByte(OutputStream stream, byte byteValue) throws IOException {
        stream.write(byteValue);
    }

    private static void writeString(OutputStream stream, String string) throws IOException {
        // Exactly 10 bytes are written to match the reader: shorter or null strings are padded
        // with zero bytes and longer ones are cut.
        int length = string == null ? 0 : string.length();
        // Each char keeps only its low byte.
        for (int i = 0; i < 10; ++i) {
            writeByte(stream, i < length ? (byte)string.charAt(i) : 0);
        }
    }

    /**
     * Writes an int period count followed by one 11-byte record per period, in list order.
     */
    private void writePeriodsToStream(List<DangerPeriod> periodsList, OutputStream stream) throws IOException {
        writeInt(stream, periodsList.size());
        for (int i = 0; i < periodsList.size(); ++i) {
            DangerPeriod period = periodsList.get(i);
            writePeriodToStream(period, stream);
        }
    }

    private void writePeriodToStream(DangerPeriod period, OutputStream stream) throws IOException {
        // The day set is packed into a single byte through DangerPeriod.daysIntegerFromSet.
        byte daysInt = DangerPeriod.daysIntegerFromSet(period.getDays()).byteValue();
        writeByte(stream, daysInt);
        writeInt(stream, period.getPeriodStart());
        writeInt(stream, period.getPeriodEnd());
        writeShort(stream, (short)period.getSpeedLimit());
    }

    /**
     * Writes the four doubles as bit patterns in x, y, width, height order for readRectFromStream.
     */
    private void writeRectToStream(Rect rect, OutputStream stream) throws IOException {
        long xl = Double.doubleToLongBits(rect.x);
        long yl = Double.doubleToLongBits(rect.y);
        long wl = Double.doubleToLongBits(rect.width);
        long hl = Double.doubleToLongBits(rect.height);
        writeLong(stream, xl);
        writeLong(stream, yl);
        writeLong(stream, wl);
        writeLong(stream, hl);
    }
}
