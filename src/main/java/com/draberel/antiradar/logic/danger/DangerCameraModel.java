/*
 * Maps the integer camera model codes to enum constants and to display names. A constant is found
 * from a code by scanning the constants in order, and its name comes from a parallel array indexed
 * by that code. A name is looked up by its index in the array, which is then turned back into a
 * constant through the code lookup. Input that matches nothing yields Unknown.
 */
package com.draberel.antiradar.logic.danger;

public enum  DangerCameraModel {
    Unknown(0),
    Kris(1),
    Strelka(2),
    VokordCyclop(3),
    Vokord(4),
    Avtodoria(5),
    Sphinks(6),
    Kordon(7),
    Arena(8),
    Potok(9),
    MultiradarSD580(10),
    Multiradar(11),
    Krechet(12),
    Odissey(13),
    AutoUragan(14),
    Integra(15),
    PKS4(16),
    Uragan(17),
    Iskra(18),
    Mesta2200(19),
    _2000(20),
    Mesta(21),
    RoadScan(22),
    RedSpeed(23),
    KeonA(24),
    Poliskan(25),
    Traffipax(26),
    AutoPatrol(27),
    TrafficScanner(28),
    KrisP(29),
    StrelkaM(30),
    PlatonSystem(31),
    Ptolemei(32),
    Bumerang(33),
    Oskon(34),
    StreetFalcon(35),
    Count(36);

    private final int value;
    /**
     * Indexed by each constant's value, so the order of entries must follow the codes above. Index
     * 0 holds the empty name used for Unknown.
     */
    private static final String[] stringList = { "",
            "Крис", "Стрелка", "Вокорд Циклоп",
            "Вокорд", "Автодория", "Сфинкс",
            "Кордон", "Арена", "Поток", "MultaRadar SD 580",
            "MultaRadar", "Кречет", "Одиссей",
            "Автоураган", "Интегра", "ПКС-4",
            "Ураган", "Искра", "Mesta 2200", "Mesta 2000", "Mesta", "Road Scan",
            "Red Speed", "Keon-A", "Poliscan", "TRAFFIPAX", "АвтоПатруль",
            "Трафик Сканер", "Кри\u0063-П", "Стрелка-М", "Система Платон", "Птолемей",
            "Бумеранг", "Оскон" ,"Стрит фалькон"};

    DangerCameraModel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getString() {
        // Reads the name at this constant's code, so Strelka(2) gives the third entry, "Стрелка".
        return stringList[value];
    }

    public boolean compare(int intValue) {
        return (this.value == intValue);
    }

    public static DangerCameraModel fromInt(int intValue) {
        final DangerCameraModel[] allCases = DangerCameraModel.values();
        // Scans all constants on every call; the first whose code equals the argument wins.
        for (int i = 0; i < allCases.length; i++) {
            DangerCameraModel item = allCases[i];
            if (item.compare(intValue)) {
                return item;
            }
        }
        return Unknown;
    }

    public static DangerCameraModel fromString(String stringValue) {
        for (int i = 0; i < stringList.length; i++) {
            // The match is exact and case-sensitive, and the index found is used as the code. For
            // example "Mesta" sits at index 21, so fromInt(21) returns Mesta. stringValue must be
            // non-null, since equals is called on it.
            if (stringValue.equals(stringList[i])) {
                return fromInt(i);
            }
        }
        return Unknown;
    }
}
