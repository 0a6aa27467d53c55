/*
 * Finds the moments of solar longitudes and new moons and converts Gregorian dates to and from day
 * numbers. sunLongitudeMoment repeatedly evaluates sunApparentLongitude, starting from a guess.
 * newMoon corrects the mean phase. Both shift dynamical time to China civil time, and dayOf and
 * newMoonOnOrBefore then place those moments on civil days.
 */
package com.renvero.jd;

/**
 * Replaces the astronomy of the calendar library com.renvero:tyme, which can't be had here.
 *
 * <p>Sun: truncated VSOP87 series for the Earth (Meeus, Astronomical Algorithms, appendix III),
 * FK5 correction, nutation in longitude and aberration, giving the apparent longitude to about a
 * second of arc. New moons: Meeus chapter 49. Dynamical time is turned into UT with the
 * Espenak-Meeus polynomials for Delta T. Every moment leaves here as a Julian day counted in China
 * civil time (UTC+8), so a day number is floor(jd + 0.5) and the fraction is the wall clock.</p>
 */
public final class Astronomy {

    public static final double J2000 = 2451545.0;

    /** China civil time is UTC+8. */
    public static final double ZONE_OFFSET = 8.0 / 24.0;

    private static final double SYNODIC_MONTH = 29.530588861;

    private Astronomy() {
    }

    // Series terms {A, B, C}: A * cos(B + C * tau), tau in Julian millennia from J2000, units 1e-8.
    private static final double[][] L0 = {
        {175347046, 0, 0}, {3341656, 4.6692568, 6283.0758500}, {34894, 4.62610, 12566.15170},
        {3497, 2.7441, 5753.3849}, {3418, 2.8289, 3.5231}, {3136, 3.6277, 77713.7715},
        {2676, 4.4181, 7860.4194}, {2343, 6.1352, 3930.2097}, {1324, 0.7425, 11506.7698},
        {1273, 2.0371, 529.6910}, {1199, 1.1096, 1577.3435}, {990, 5.233, 5884.927},
        {902, 2.045, 26.298}, {857, 3.508, 398.149}, {780, 1.179, 5223.694}, {753, 2.533, 5507.553},
        {505, 4.583, 18849.228}, {492, 4.205, 775.523}, {357, 2.920, 0.067}, {317, 5.849, 11790.629},
        {284, 1.899, 796.298}, {271, 0.315, 10977.079}, {243, 0.345, 5486.778}, {206, 4.806, 2544.314},
        {205, 1.869, 5573.143}, {202, 2.458, 6069.777}, {156, 0.833, 213.299}, {132, 3.411, 2942.463},
        {126, 1.083, 20.775}, {115, 0.645, 0.980}, {103, 0.636, 4694.003}, {102, 0.976, 15720.839},
        {102, 4.267, 7.114}, {99, 6.21, 2146.17}, {98, 0.68, 155.42}, {86, 5.98, 161000.69},
        {85, 1.30, 6275.96}, {85, 3.67, 71430.70}, {80, 1.81, 17260.15}, {79, 3.04, 12036.46},
        {75, 1.76, 5088.63}, {74, 3.50, 3154.69}, {74, 4.68, 801.82}, {70, 0.83, 9437.76},
        {62, 3.98, 8827.39}, {61, 1.82, 7084.90}, {57, 2.78, 6286.60}, {56, 4.39, 14143.50},
        {56, 3.47, 6279.55}, {52, 0.19, 12139.55}, {52, 1.33, 1748.02}, {51, 0.28, 5856.48},
        {49, 0.49, 1194.45}, {41, 5.37, 8429.24}, {41, 2.40, 19651.05}, {39, 6.17, 10447.39},
        {37, 6.04, 10213.29}, {37, 2.57, 1059.38}, {36, 1.71, 2352.87}, {36, 1.78, 6812.77},
        {33, 0.59, 17789.85}, {30, 0.44, 83996.85}, {30, 2.74, 1349.87}, {25, 3.16, 4690.48}
    };
    private static final double[][] L1 = {
        {628331966747.0, 0, 0}, {206059, 2.678235, 6283.075850}, {4303, 2.6351, 12566.1517},
        {425, 1.590, 3.523}, {119, 5.796, 26.298}, {109, 2.966, 1577.344}, {93, 2.59, 18849.23},
        {72, 1.14, 529.69}, {68, 1.87, 398.15}, {67, 4.41, 5507.55}, {59, 2.89, 5223.69},
        {56, 2.17, 155.42}, {45, 0.40, 796.30}, {36, 0.47, 775.52}, {29, 2.65, 7.11}, {21, 5.34, 0.98},
        {19, 1.85, 5486.78}, {19, 4.97, 213.30}, {17, 2.99, 6275.96}, {16, 0.03, 2544.31},
        {16, 1.43, 2146.17}, {15, 1.21, 10977.08}, {12, 2.83, 1748.02}, {12, 3.26, 5088.63},
        {12, 5.27, 1194.45}, {12, 2.08, 4694.00}, {11, 0.77, 553.57}, {10, 1.30, 6286.60},
        {10, 4.24, 1349.87}, {9, 2.70, 242.73}, {9, 5.64, 951.72}, {8, 5.30, 2352.87},
        {6, 2.65, 9437.76}, {6, 4.67, 4690.48}
    };
    private static final double[][] L2 = {
        {52919, 0, 0}, {8720, 1.0721, 6283.0758}, {309, 0.867, 12566.152}, {27, 0.05, 3.52},
        {16, 5.19, 26.30}, {16, 3.68, 155.42}, {10, 0.76, 18849.23}, {9, 2.06, 77713.77},
        {7, 0.83, 775.52}, {5, 4.66, 1577.34}, {4, 1.03, 7.11}, {4, 3.44, 5573.14}, {3, 5.14, 796.30},
        {3, 6.05, 5507.55}, {3, 1.19, 242.73}, {3, 6.12, 529.69}, {3, 0.31, 398.15}, {3, 2.28, 553.57},
        {2, 4.38, 5223.69}, {2, 3.75, 0.98}
    };
    private static final double[][] L3 = {
        {289, 5.844, 6283.076}, {35, 0, 0}, {17, 5.49, 12566.15}, {3, 5.20, 155.42}, {1, 4.72, 3.52},
        {1, 5.30, 18849.23}, {1, 5.97, 242.73}
    };
    private static final double[][] L4 = {{114, 3.142, 0}, {8, 4.13, 6283.08}, {1, 3.84, 12566.15}};
    private static final double[][] L5 = {{1, 3.14, 0}};
    private static final double[][] R0 = {
        {100013989, 0, 0}, {1670700, 3.0984635, 6283.0758500}, {13956, 3.05525, 12566.15170},
        {3084, 5.1985, 77713.7715}, {1628, 1.1739, 5753.3849}, {1576, 2.8469, 7860.4194},
        {925, 5.453, 11506.770}, {542, 4.564, 3930.210}, {472, 3.661, 5884.927}, {346, 0.964, 5507.553},
        {329, 5.900, 5223.694}, {307, 0.299, 5573.143}, {243, 4.273, 11790.629}, {212, 5.847, 1577.344},
        {186, 5.022, 10977.079}, {175, 3.012, 18849.228}, {110, 5.055, 5486.778}, {98, 0.89, 6069.78},
        {86, 5.69, 15720.84}, {86, 1.27, 161000.69}, {65, 0.27, 17260.15}, {63, 0.92, 529.69},
        {57, 2.01, 83996.85}, {56, 5.24, 71430.70}, {49, 3.25, 2544.31}, {47, 2.58, 775.52},
        {45, 5.54, 9437.76}, {43, 6.01, 6275.96}, {39, 5.36, 4694.00}, {38, 2.39, 8827.39},
        {37, 0.83, 19651.05}, {37, 4.90, 12139.55}, {36, 1.67, 12036.46}, {35, 1.84, 2942.46},
        {33, 0.24, 7084.90}, {32, 0.18, 5088.63}, {32, 1.78, 398.15}, {28, 1.21, 6286.60},
        {28, 1.90, 6279.55}, {26, 4.59, 10447.39}
    };
    private static final double[][] R1 = {
        {103019, 1.107490, 6283.075850}, {1721, 1.0644, 12566.1517}, {702, 3.142, 0},
        {32, 1.02, 18849.23}, {31, 2.84, 5507.55}, {25, 1.32, 5223.69}, {18, 1.42, 1577.34},
        {10, 5.91, 10977.08}, {9, 1.42, 6275.96}, {9, 0.27, 5486.78}
    };
    private static final double[][] R2 = {
        {4359, 5.7846, 6283.0758}, {124, 5.579, 12566.152}, {12, 3.14, 0}, {9, 3.63, 77713.77},
        {6, 1.87, 5573.14}, {3, 5.47, 18849.23}
    };
    private static final double[][] R3 = {{145, 4.273, 6283.076}, {7, 3.92, 12566.15}};
    private static final double[][] R4 = {{4, 2.56, 6283.08}};

    private static double series(double[][] terms, double tau) {
        double sum = 0;
        for (double[] t : terms) {
            sum += t[0] * Math.cos(t[1] + t[2] * tau);
        }
        return sum;
    }

    private static double polynomial(double tau, double[][]... parts) {
        double sum = 0;
        double power = 1;
        for (double[][] part : parts) {
            sum += series(part, tau) * power;
            power *= tau;
        }
        return sum / 1e8;
    }

    /**
     * The sun's apparent geocentric longitude in degrees (0-360) at a Julian day in dynamical time.
     */
    public static double sunApparentLongitude(double jde) {
        double tau = (jde - J2000) / 365250.0;
        double t = tau * 10;
        double l = Math.toDegrees(polynomial(tau, L0, L1, L2, L3, L4, L5));
        double r = polynomial(tau, R0, R1, R2, R3, R4);
        // Heliocentric Earth to geocentric Sun, then the FK5 frame correction.
        double longitude = l + 180 - 0.09033 / 3600;
        // Nutation in longitude (Meeus 22, to 0.5"), arcseconds.
        double omega = Math.toRadians(125.04452 - 1934.136261 * t);
        double sunMean = Math.toRadians(280.4665 + 36000.7698 * t);
        double moonMean = Math.toRadians(218.3165 + 481267.8813 * t);
        double nutation = -17.20 * Math.sin(omega) - 1.32 * Math.sin(2 * sunMean)
            - 0.23 * Math.sin(2 * moonMean) + 0.21 * Math.sin(2 * omega);
        double aberration = -20.4898 / r;
        longitude += (nutation + aberration) / 3600;
        return normalize(longitude);
    }

    private static double normalize(double degrees) {
        double d = degrees % 360;
        return d < 0 ? d + 360 : d;
    }

    /**
     * Delta T = TT - UT in seconds (Espenak-Meeus polynomials).
     */
    public static double deltaT(double year) {
        double t;
        if (year < 1860) {
            double u = (year - 1820) / 100;
            return -20 + 32 * u * u;
        }
        if (year < 1900) {
            t = year - 1860;
            return 7.62 + 0.5737 * t - 0.251754 * t * t + 0.01680668 * t * t * t
                - 0.0004473624 * Math.pow(t, 4) + Math.pow(t, 5) / 233174;
        }
        if (year < 1920) {
            t = year - 1900;
            return -2.79 + 1.494119 * t - 0.0598939 * t * t + 0.0061966 * t * t * t - 0.000197 * Math.pow(t, 4);
        }
        if (year < 1941) {
            t = year - 1920;
            return 21.20 + 0.84493 * t - 0.076100 * t * t + 0.0020936 * t * t * t;
        }
        if (year < 1961) {
            t = year - 1950;
            return 29.07 + 0.407 * t - t * t / 233 + t * t * t / 2547;
        }
        if (year < 1986) {
            t = year - 1975;
            return 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718;
        }
        if (year < 2005) {
            t = year - 2000;
            return 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t
                + 0.000651814 * Math.pow(t, 4) + 0.00002373599 * Math.pow(t, 5);
        }
        if (year < 2050) {
            t = year - 2000;
            return 62.92 + 0.32217 * t + 0.005589 * t * t;
        }
        double u = (year - 1820) / 100;
        if (year < 2150) {
            return -20 + 32 * u * u - 0.5628 * (2150 - year);
        }
        return -20 + 32 * u * u;
    }

    /** Dynamical time to China civil time. */
    private static double toChinaTime(double jde) {
        double year = 2000 + (jde - J2000) / 365.25;
        return jde - deltaT(year) / 86400 + ZONE_OFFSET;
    }

    /**
     * The moment (China civil time) at which the sun's apparent longitude reaches the given value,
     * searched from a guess within a few days of it.
     */
    public static double sunLongitudeMoment(double longitude, double guess) {
        double jde = guess;
        for (int i = 0; i < 50; i++) {
            double diff = longitude - sunApparentLongitude(jde);
            // The gap is wrapped into -180..180, so a target of 0 degrees seen from 359.9 gives a
            // step of +0.1 rather than -359.9.
            diff = normalize(diff + 180) - 180;
            // The sun moves about 360 / 365.2422 degrees a day.
            jde += diff * 365.2422 / 360;
            if (Math.abs(diff) < 1e-8) {
                break;
            }
        }
        return toChinaTime(jde);
    }

    /** Julian ephemeris day of mean-phase new moon number k (k = 0 near 2000-01-06). */
    private static double newMoonJde(int k) {
        double t = k / 1236.85;
        double jde = 2451550.09766 + SYNODIC_MONTH * k + 0.00015437 * t * t
            - 0.000000150 * t * t * t + 0.00000000073 * t * t * t * t;
        double e = 1 - 0.002516 * t - 0.0000074 * t * t;
        double m = Math.toRadians(2.5534 + 29.10535670 * k - 0.0000014 * t * t - 0.00000011 * t * t * t);
        double mp = Math.toRadians(201.5643 + 385.81693528 * k + 0.0107582 * t * t
            + 0.00001238 * t * t * t - 0.000000058 * t * t * t * t);
        double f = Math.toRadians(160.7108 + 390.67050284 * k - 0.0016118 * t * t
            - 0.00000227 * t * t * t + 0.000000011 * t * t * t * t);
        double om = Math.toRadians(124.7746 - 1.56375588 * k + 0.0020672 * t * t + 0.00000215 * t * t * t);
        double c = -0.40720 * Math.sin(mp)
            + 0.17241 * e * Math.sin(m)
            + 0.01608 * Math.sin(2 * mp)
            + 0.01039 * Math.sin(2 * f)
            + 0.00739 * e * Math.sin(mp - m)
            - 0.00514 * e * Math.sin(mp + m)
            + 0.00208 * e * e * Math.sin(2 * m)
            - 0.00111 * Math.sin(mp - 2 * f)
            - 0.00057 * Math.sin(mp + 2 * f)
            + 0.00056 * e * Math.sin(2 * mp + m)
            - 0.00042 * Math.sin(3 * mp)
            + 0.00042 * e * Math.sin(m + 2 * f)
            + 0.00038 * e * Math.sin(m - 2 * f)
            - 0.00024 * e * Math.sin(2 * mp - m)
            - 0.00017 * Math.sin(om)
            - 0.00007 * Math.sin(mp + 2 * m)
            + 0.00004 * Math.sin(2 * mp - 2 * f)
            + 0.00004 * Math.sin(3 * m)
            + 0.00003 * Math.sin(mp + m - 2 * f)
            + 0.00003 * Math.sin(2 * mp + 2 * f)
            - 0.00003 * Math.sin(mp + m + 2 * f)
            + 0.00003 * Math.sin(mp - m + 2 * f)
            - 0.00002 * Math.sin(mp - m - 2 * f)
            - 0.00002 * Math.sin(3 * mp + m)
            + 0.00002 * Math.sin(4 * mp);
        // Planetary arguments.
        double[][] planets = {
            {299.77, 0.107408, 0.000325}, {251.88, 0.016321, 0.000165}, {251.83, 26.651886, 0.000164},
            {349.42, 36.412478, 0.000126}, {84.66, 18.206239, 0.000110}, {141.74, 53.303771, 0.000062},
            {207.14, 2.453732, 0.000060}, {154.84, 7.306860, 0.000056}, {34.52, 27.261239, 0.000047},
            {207.19, 0.121824, 0.000042}, {291.34, 1.844379, 0.000040}, {161.72, 24.198154, 0.000037},
            {239.56, 25.513099, 0.000035}, {331.55, 3.592518, 0.000023}
        };
        for (int i = 0; i < planets.length; i++) {
            double a = planets[i][0] + planets[i][1] * k;
            if (i == 0) {
                a -= 0.009173 * t * t;
            }
            c += planets[i][2] * Math.sin(Math.toRadians(a));
        }
        return jde + c;
    }

    /** New moon number k as a Julian day in China civil time. */
    public static double newMoon(int k) {
        return toChinaTime(newMoonJde(k));
    }

    /**
     * The civil day number (Julian day number) holding a China-time Julian day, after rounding to
     * the second as the displayed time is.
     */
    public static long dayOf(double jd) {
        // Rounding to the whole second before flooring puts a moment that displays as 00:00:00 on
        // the new day. For example, a moment 0.0004 s before midnight counts toward the next day.
        return Math.floorDiv(Math.round((jd + 0.5) * 86400), 86400L);
    }

    /** Number of the last new moon whose civil day is on or before the given day number. */
    public static int newMoonOnOrBefore(long day) {
        // The first guess steps back from a new moon near jd 2451550.1 by mean months. The two
        // loops then move k until newMoon(k) falls on or before the day and newMoon(k + 1) falls
        // after it.
        int k = (int) Math.floor((day - 2451550.1) / SYNODIC_MONTH);
        while (dayOf(newMoon(k)) > day) {
            k--;
        }
        while (dayOf(newMoon(k + 1)) <= day) {
            k++;
        }
        return k;
    }

    /** Julian day number of a Gregorian date. */
    public static long dayNumber(int year, int month, int day) {
        // a is 1 only for January and February, so years are counted from March and leap days fall
        // at the end. Tracing 2000-01-01 gives a=1, y=6799, m=10 and the result 2451545.
        long a = (14 - month) / 12;
        long y = year + 4800L - a;
        long m = month + 12L * a - 3;
        return day + (153 * m + 2) / 5 + 365 * y + Math.floorDiv(y, 4) - Math.floorDiv(y, 100)
            + Math.floorDiv(y, 400) - 32045;
    }

    /** Gregorian {year, month, day} of a Julian day number. */
    public static int[] fromDayNumber(long jdn) {
        long a = jdn + 32044;
        long b = Math.floorDiv(4 * a + 3, 146097);
        long c = a - Math.floorDiv(146097 * b, 4);
        long d = Math.floorDiv(4 * c + 3, 1461);
        long e = c - Math.floorDiv(1461 * d, 4);
        long m = (5 * e + 2) / 153;
        int day = (int) (e - (153 * m + 2) / 5 + 1);
        int month = (int) (m + 3 - 12 * (m / 10));
        int year = (int) (100 * b + d - 4800 + m / 10);
        return new int[]{year, month, day};
    }
}
