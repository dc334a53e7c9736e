/*
 * Maps each supported region to a short code, a raw resource id, a string resource id and one or
 * more zones, and tells whether a latitude/longitude point lies in any of those zones. Each zone
 * is tested first against its rectangular frame, a cheap bounding check, and only then against its
 * polygon by counting ray crossings. Point arrays hold latitude at index 0 and longitude at index
 * 1 throughout. All data is fixed when the enum initializes, and the zone objects are created once
 * per constant.
 */
package com.draberel.antiradar.logic.database;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.database.region.ADZone;
import com.draberel.antiradar.logic.database.region.AMZone;
import com.draberel.antiradar.logic.database.region.ATZone;
import com.draberel.antiradar.logic.database.region.AZZone;
import com.draberel.antiradar.logic.database.region.BAZone;
import com.draberel.antiradar.logic.database.region.BEZone;
import com.draberel.antiradar.logic.database.region.BGZone;
import com.draberel.antiradar.logic.database.region.BYZone;
import com.draberel.antiradar.logic.database.region.CHZone;
import com.draberel.antiradar.logic.database.region.CYZone;
import com.draberel.antiradar.logic.database.region.CZZone;
import com.draberel.antiradar.logic.database.region.DEZone;
import com.draberel.antiradar.logic.database.region.DKZone;
import com.draberel.antiradar.logic.database.region.EEZone;
import com.draberel.antiradar.logic.database.region.ESZone;
import com.draberel.antiradar.logic.database.region.FIZone;
import com.draberel.antiradar.logic.database.region.FRZone;
import com.draberel.antiradar.logic.database.region.GEZone;
import com.draberel.antiradar.logic.database.region.GRZone;
import com.draberel.antiradar.logic.database.region.HRZone;
import com.draberel.antiradar.logic.database.region.HUZone;
import com.draberel.antiradar.logic.database.region.IEZone;
import com.draberel.antiradar.logic.database.region.ITZone;
import com.draberel.antiradar.logic.database.region.KGZone;
import com.draberel.antiradar.logic.database.region.KZZone;
import com.draberel.antiradar.logic.database.region.LTZone;
import com.draberel.antiradar.logic.database.region.LUZone;
import com.draberel.antiradar.logic.database.region.LVZone;
import com.draberel.antiradar.logic.database.region.MDZone;
import com.draberel.antiradar.logic.database.region.MTZone;
import com.draberel.antiradar.logic.database.region.NLZone;
import com.draberel.antiradar.logic.database.region.NOZone;
import com.draberel.antiradar.logic.database.region.PLZone;
import com.draberel.antiradar.logic.database.region.PTZone;
import com.draberel.antiradar.logic.database.region.ROZone;
import com.draberel.antiradar.logic.database.region.RUZone;
import com.draberel.antiradar.logic.database.region.SEZone;
import com.draberel.antiradar.logic.database.region.SIZone;
import com.draberel.antiradar.logic.database.region.TMZone;
import com.draberel.antiradar.logic.database.region.TRZone;
import com.draberel.antiradar.logic.database.region.UAZone;
import com.draberel.antiradar.logic.database.region.UZZone;
import com.draberel.antiradar.logic.database.region.Zone;

import java.util.concurrent.atomic.AtomicBoolean;

public enum Region {

	/**
	 * A region may hold several zones, as RU does with three; a point inside any one of them
	 * counts as inside the region. Declaration order matters: RegionManager returns the first
	 * constant that matches, so where zones overlap, the earlier constant wins.
	 */
	RU("ru", R.raw.ru, R.string.ru_zone, new Zone[] {RUZone.Main.create(), RUZone.Konigsberg.create(), RUZone.Siberian.create()}),
	UA("ua", R.raw.ua, R.string.ua_zone, new Zone[] {UAZone.create()}),
	BY("by", R.raw.by, R.string.by_zone, new Zone[] {BYZone.create()}),
	AD("ad", R.raw.ad, R.string.ad_zone, new Zone[] {ADZone.create()}),
	AM("am", R.raw.am, R.string.am_zone, new Zone[] {AMZone.create()}),
	AT("at", R.raw.at, R.string.at_zone, new Zone[] {ATZone.create()}),
	AZ("az", R.raw.az, R.string.az_zone, new Zone[] {AZZone.Main.create(), AZZone.Nakhchivan.create()}),
	BA("ba", R.raw.ba, R.string.ba_zone, new Zone[] {BAZone.create()}),
	BE("be", R.raw.be, R.string.be_zone, new Zone[] {BEZone.create()}),
	BG("bg", R.raw.bg, R.string.bg_zone, new Zone[] {BGZone.create()}),
	CH("ch", R.raw.ch, R.string.ch_zone, new Zone[] {CHZone.create()}),
	CY("cy", R.raw.cy, R.string.cy_zone, new Zone[] {CYZone.create()}),
	CZ("cz", R.raw.cz, R.string.cz_zone, new Zone[] {CZZone.create()}),
	DK("dk", R.raw.dk, R.string.dk_zone, new Zone[] {DKZone.create()}),
	EE("ee", R.raw.ee, R.string.ee_zone, new Zone[] {EEZone.create()}),
	ES("es", R.raw.es, R.string.es_zone, new Zone[] {ESZone.create()}),
	FI("fi", R.raw.fi, R.string.fi_zone, new Zone[] {FIZone.create()}),
	FR("fr", R.raw.fr, R.string.fr_zone, new Zone[] {FRZone.create()}),
	GE("ge", R.raw.ge, R.string.ge_zone, new Zone[] {GEZone.create()}),
	GR("gr", R.raw.gr, R.string.gr_zone, new Zone[] {GRZone.create()}),
	HR("hr", R.raw.hr, R.string.hr_zone, new Zone[] {HRZone.create()}),
	HU("hu", R.raw.hu, R.string.hu_zone, new Zone[] {HUZone.create()}),
	IE("ie", R.raw.ie, R.string.ie_zone, new Zone[] {IEZone.create()}),
	IT("it", R.raw.it, R.string.it_zone, new Zone[] {ITZone.create()}),
	KG("kg", R.raw.kg, R.string.kg_zone, new Zone[] {KGZone.create()}),
	KZ("kz", R.raw.kz, R.string.kz_zone, new Zone[] {KZZone.create()}),
	LT("lt", R.raw.lt, R.string.lt_zone, new Zone[] {LTZone.create()}),
	LU("lu", R.raw.lu, R.string.lu_zone, new Zone[] {LUZone.create()}),
	LV("lv", R.raw.lv, R.string.lv_zone, new Zone[] {LVZone.create()}),
	MD("md", R.raw.md, R.string.md_zone, new Zone[] {MDZone.create()}),
	MT("mt", R.raw.mt, R.string.mt_zone, new Zone[] {MTZone.create()}),
	NL("nl", R.raw.nl, R.string.nl_zone, new Zone[] {NLZone.create()}),
	NO("no", R.raw.no, R.string.no_zone, new Zone[] {NOZone.create()}),
	PL("pl", R.raw.pl, R.string.pl_zone, new Zone[] {PLZone.create()}),
	PT("pt", R.raw.pt, R.string.pt_zone, new Zone[] {PTZone.create()}),
	RO("ro", R.raw.ro, R.string.ro_zone, new Zone[] {ROZone.create()}),
	SE("se", R.raw.se, R.string.se_zone, new Zone[] {SEZone.create()}),
	SI("si", R.raw.si, R.string.si_zone, new Zone[] {SIZone.create()}),
	TM("tm", R.raw.tm, R.string.tm_zone, new Zone[] {TMZone.create()}),
	TR("tr", R.raw.tr, R.string.tr_zone, new Zone[] {TRZone.create()}),
	UZ("uz", R.raw.uz, R.string.uz_zone, new Zone[] {UZZone.create()}),

	DE("de", R.raw.de, R.string.de_zone, new Zone[] {DEZone.create()});

	private final String zoneCode;
	private final int defaultBinary;
	private final int zoneName;
	/**
	 * Checked in array order; an empty array would make isInZone always return false.
	 */
	private final Zone[] zoneBounds;

	Region(String zoneCode, int defaultBinary, int zoneName, Zone[] zoneBounds) {
		this.zoneCode = zoneCode;
		this.defaultBinary = defaultBinary;
		this.zoneName = zoneName;
		this.zoneBounds = zoneBounds;
	}

	/**
	 * The && short-circuits, so the polygon test runs only for points already inside that zone's
	 * frame; the loop stops at the first zone that passes both.
	 */
	public boolean isInZone(double latitude, double longitude) {
		for (Zone zone : zoneBounds) {
			if (testFrame(zone.getFrame(), latitude, longitude) &&
					testPolygon(zone.getPolygon(), latitude, longitude)) {
				return true;
			}
		}
		return false;
	}

	// Even-odd rule: the point is inside when an odd number of segments is crossed.
	private boolean testPolygon(double[][] polygon, double latitude, double longitude) {
		// A mutable holder is needed because the lambda cannot assign a captured local; each
		// crossing flips it, so an odd count leaves it true.
		var match = new AtomicBoolean(false);
		enumerateSegments(polygon, (first, second) -> {
			if (crossesSegment(latitude, longitude, first, second)) {
				match.set(!match.get());
			}
		});
		return match.get();
	}

	private boolean isEqualApproximately(double a, double b) {
		// Absolute tolerance of 1e-8 in degrees, used both to spot flat segments and to compare
		// the point's latitude with a segment end.
		return Math.abs(a - b) < 1.0e-8;
	}

	// Whether a ray from the point toward increasing longitude crosses the segment.
	private boolean crossesSegment(double latitude, double longitude,
								   double[] first, double[] second) {
		// A segment with both ends at the same latitude is parallel to the ray and never counted;
		// skipping it also avoids dividing by a near-zero dY below.
		if (isEqualApproximately(first[0], second[0])) {
			return false;
		}
		double minY;
		double maxY;
		if (second[0] < first[0]) {
			minY = second[0];
			maxY = first[0];
		} else {
			minY = first[0];
			maxY = second[0];
		}
		// The upper end is excluded so a vertex shared by two segments is counted once, through
		// the segment for which it is the lower end, rather than twice when the ray passes exactly
		// through it.
		if (isEqualApproximately(latitude, maxY)) {
			return false;
		}
		if (latitude < minY || latitude > maxY) {
			return false;
		}
		double dY = second[0] - first[0];
		double dx = second[1] - first[1];
		// k is the fraction of the way along the segment at which it reaches the point's latitude,
		// and l is the longitude there. Example: first (0,0), second (10,10), latitude 5 gives k
		// 0.5 and l 5; a point at longitude 3 is crossed, one at longitude 7 is not.
		double k = (latitude - first[0]) / dY;
		double l = first[1] + (k * dx);
		// A crossing exactly at the point's own longitude still counts.
		return !(l < longitude);
	}

	private void enumerateSegments(double[][] polygon, DoubleArrayBiConsumer biConsumer) {
		// Only consecutive points are paired, with no closing segment from last back to first, so
		// a polygon is closed only if its last point repeats the first; fewer than two points
		// yields no segments and a false result.
		for (int i = 0; i < polygon.length - 1; i++) {
			biConsumer.accept(polygon[i], polygon[i + 1]);
		}
	}

	/**
	 * frame[0] holds the top-left corner (highest latitude, lowest longitude) and frame[1] the
	 * bottom-right corner (lowest latitude, highest longitude); all four bounds are inclusive, so
	 * a point on an edge passes.
	 */
	private boolean testFrame(double[][] frame, double latitude, double longitude) {
		double[] leftTop = frame[0];
		double[] rightBottom = frame[1];
		if (latitude < rightBottom[0]) {
			return false;
		}
		if (latitude > leftTop[0]) {
			return false;
		}
		if (longitude < leftTop[1]) {
			return false;
		}
		return !(longitude > rightBottom[1]);
	}

	@Override
	public String toString() {
		return zoneCode;
	}

	public int getDefaultBinary() {
		return defaultBinary;
	}

	public int getZoneName() {
		return zoneName;
	}
}
