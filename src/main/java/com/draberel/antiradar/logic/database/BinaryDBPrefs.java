/*
 * Holds the binary format version and the plain, package-private records that the parser fills
 * while reading a header, a danger record and a period record. The stream layout is set by the
 * parser's read and write order, not by the field order here.
 */
package com.draberel.antiradar.logic.database;

public interface BinaryDBPrefs {

    /**
     * Writers stamp this value, and readers accept headers with this version or higher.
     */
    int BINARY_VERSION = 12;

    class DangerBinData {
        short type;
        byte directionType;
        short direction;
        short speedLimit;
        short averageSpeedLimit;
        String objectId;
        long latitudeLong;
        long longitudeLong;
        long lastConfirmationDate;
        long lastDenialDate;
        short rating;
        byte rarityClass;
        byte shotType;
        byte cameraModel;
        int flags;
        String averageSpeedRelationObjectIdentifier;
        byte regular;

        int firstPeriodIndex;
        int periodsCount;
    }

    class DangerBinDataHeader {
        byte version;
        byte treeMarker;
    }

    class DangerBinPeriodData {
        byte days;
        int start_time;
        int end_time;
        short speedLimit;
    }
}
