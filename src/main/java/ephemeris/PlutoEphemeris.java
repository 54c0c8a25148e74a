/*
 * Computes Pluto's position from a fitted series: a cubic polynomial in a time variable z plus
 * three groups of cosine/sine terms, where the first group is used as is, the second is multiplied
 * by z and the third by z squared. getHeliocentricPosition is the core, and the barycentric and
 * geocentric methods reuse it by adding the Sun's barycentric vector or subtracting the Earth's
 * heliocentric one. All coefficient tables are static and are read in step by one shared running
 * index. getEclipticLongitude combines the geocentric and heliocentric distances obtained through
 * the inherited distance method.
 */
package ephemeris;

import geometry.Vector3;
import utils.AstroTypes;

/**
 * Efemèrides del planeta Plut&oacute;
 */
public class PlutoEphemeris extends PlanetEphemeris
{
    /**
     * Sizes of the three periodic groups, in the order they are consumed: 82 terms multiplied by
     * z^0, 19 by z^1 and 5 by z^2. Their sum, 106, must match the length of angleFactors and of
     * all six cos/sin tables, because one running index walks through all of them together.
     */
    private static final int[] termCounts =
    {
        // termes per a cada potència de z
        82, 19, 5
    };

    /**
     * Coefficients of z^0 to z^3 for the x polynomial, indexed by power; the loop in
     * getHeliocentricPosition reads exactly four entries from this table and from the y and z
     * tables.
     */
    private static final double[] xPolyCoeffs =
    {
        9.808330851E+10, -1.465718392E+9, 1.1528487809E+10, 5.5397965917E+10
    };

    private static final double[] yPolyCoeffs =
    {
        1.01846243715E+11, 57789.0, -5.487929294E+9, 8.52020529E+9
    };

    private static final double[] zPolyCoeffs =
    {
        2.183700004E+9, 4.33209785E+8, -4.911803413E+9, -1.4029741184E+10
    };

    /**
     * Angular frequency of each periodic term, multiplied by days from the midpoint of the valid
     * range and passed to Math.cos/Math.sin, so the units are radians per day. The second and
     * third groups reuse frequencies already present in the first group, such as
     * 0.0001083248054773, which appears in all three.
     */
    private static final double[] angleFactors =
    {
        // 82, 19 i 5 terms
        6.45003954767e-05, 0.0001083248054773, 0.0001302772403167, 0.000164786865996, 0.0001935009111902,
        0.0002223740247147, 0.0003032575201026, 0.0003259246239385, 0.0003564763034914,
        0.0004265811293132, 0.0004503959517513, 0.0004638675148284, 0.0005009272733421,
        0.0005163593863414, 0.000557882682821, 0.0005882795362847, 0.0006450023602974,
        0.0007097635821639, 0.0007630643253588, 0.0007740033551209, 0.0008385031396726,
        0.000895059160972, 0.0009545118163938, 0.00102554175696, 0.0010826728325744,
        0.0011680358909203, 0.0012405125052369, 0.0012931805883876, 0.0013460706181008,
        0.0014190059530383, 0.0014394705053002, 0.0014502634075377, 0.0014992014575181,
        0.0015434430430867, 0.0016000710611098, 0.0016562809940875, 0.0017275924266291,
        0.0017454042542465, 0.0018215079641428, 0.0018694826929211, 0.0019274630193251,
        0.0020276790928706, 0.0021822818660433, 0.002288528985497, 0.002316764637942,
        0.0023445464874575, 0.0024069306189938, 0.0024473146628449, 0.0024778027974419,
        0.0025244208011161, 0.0025682157855485, 0.0026028617439482, 0.0026544444009919,
        0.0026987455959123, 0.0027308225916697, 0.0027735113723168, 0.002872838546403,
        0.0029001725379479, 0.0029379670182566, 0.0029750359447782, 0.0031326820696785,
        0.0031822107498712, 0.0031931048857857, 0.0032268922327691, 0.0034657232066225,
        0.003783858164567, 0.0038055149432355, 0.0038631344783149, 0.0039129259467328,
        0.004031144546251, 0.004060754200893, 0.0041490103414206, 0.0043500678052272,
        0.0046321937641054, 0.005800037672524, 0.0091460971544658, 0.0091560629947357,
        0.0172021239411871, 0.0182919855069063, 0.0279624510118796, 0.034404099617764,
        0.0714245719830324,
        // 2n term
        0.0001083248054773, 0.000164786865996,
        0.0003032575201026, 0.0003259246239385, 0.0003564763034914, 0.0005009272733421, 0.0005882795362847,
        0.0007097635821639, 0.0007630643253588, 0.000895059160972, 0.0011680358909203, 0.0014502634075377,
        0.0017454042542465, 0.0029001725379479, 0.0031822107498712, 0.004060754200893, 0.0043500678052272,
        0.0091460971544658, 0.0279624510118796,
        // 2nn term
        0.0001083248054773, 0.0003032575201026, 0.0011680358909203, 0.0043500678052272, 0.0279624510118796
    };

//////////////////////////// X DATA ///////////////////////////////////
    private static final double[] xCosCoeffs =
    {
        // first 82 terms
        -1.6338582222E+10, -5.995086437E+9, 2.3663880362E+10, 1.0304632056E+10,
        -3.996936944E+9, -4.136465568E+9, 1.188702881E+9,
        -621434363.0, 566898160.0, -75880391.0, 576146406.0, -659684298.0,
        451962774.0, -153724334.0, -603163280.0, 364764379.0, 193062130.0, 161493959.0,
        1167349082.0, -1417467887.0, 15325240.0, -3624391.0, -587306.0, 132022.0, -106501.0,
        228373.0, -95106.0, 56299.0, -48339.0, 803937.0, -6172744.0, -18962749.0, 133022.0, -25964.0,
        7111.0, -4998.0, 32034.0, -29666.0, -1983.0, 114.0, 191.0, -1063.0,
        419.0, 346.0, 5059.0, -81.0, 1408.0, 2964.0, -5364.0, 1509.0, -4924.0,
        2954.0, 2034.0, -5199.0, 604.0, -1247.0, 4576.0,
        -350741.0, -4023.0, 1147.0, -38.0, -99.0, -11686.0, 1129.0, 582.0, -83.0, -97.0, 431.0,
        -134.0, -323.0, -292.0, 195.0, 39068.0, 523.0, -1747.0, 3135.0, -619.0, -12095.0, 6.0, 18476.0,
        -130.0, -438.0,

        // 19 terms
        102345278799.0, -9329130892.0, 1484339404.0, 472660593.0, -581239444.0, 1016663241.0,
        -1054199614.0, 99039105.0, -52190030.0, -3394173.0, -16529.0, 3102430.0, 2286.0, -10955.0, -5293.0,
        -654.0, 124.0, -85.0, 29.0,

        // 5 terms
        418209651.0, -1191875710.0, -823081.0, -558.0, -1091.0
    };


    /**
     * Sine amplitudes for x, aligned index by index with xCosCoeffs and angleFactors; like the
     * other tables, they are in units 1e10 times larger than the returned vector.
     */
    private static final double[] xSinCoeffs =
    {
        // first 82 terms
        -308294137468.0, -68820910480.0, 28346466257.0, -1755658975.0, 7818660837.0, -1098895702.0,
        -1192462299.0, -772129982.0, 1061702581.0, -639572722.0, 1128327488.0, -423570428.0,
        -175317704.0, 251601606.0, -869448807.0, 551228298.0, 87807522.0, -11540541.0,
        -103236703.0, 92638954.0, -3624991.0, 1004975.0, 304396.0, -56532.0, 55554.0, -799096.0,
        56947.0, -48016.0, 50599.0, -680660.0, 5858452.0, 38125648.0,
        -109460.0, 18684.0, -5269.0, 2771.0, -6814.0, 47130.0, 1192.0, -1387.0, 379.0, -612.0, -52.0, 813.0,
        -4354.0, -2275.0, 685.0, -1352.0, 4681.0, -1908.0, -6530.0, 8667.0, 1675.0, 874.0,
        898.0, 965.0, -7124.0, -1145389.0, 2931.0, -618.0, -34.0, -6562.0, 8038.0, -697.0,
        -8.0, 12.0, -267.0, -131.0, 304.0, -756.0, -103.0, -250.0, 19816.0, -596.0, 576.0, 4122.0, 65.0, -27900.0,
        217.0, -137.0, -269.0, 531.0,

        // 19 terms
        -24338350765.0, 11210995713.0, 2793567155.0, -776019789.0, 1528323591.0, -249354416.0,
        1127608109.0, -667692329.0, -1570766679.0, -9724425.0, 26552.0, 3332520.0, -27607.0,
        -11696.0, -7297.0, -104.0, -184.0, -455.0, -16.0,

        // 5 terms
        39813894679.0, 3633087275.0, 522728.0, -320.0, -1401.0
    };

//////////////////////////// Y DATA ////////////////////////////////////////
    private static final double[] yCosCoeffs =
    {
        // first 82 terms
        299584895562.0, 75951634908.0, -36135662843.0, 18125610071.0, -20398008415.0, 6125780503.0,
        -162559485.0, 4352425804.0, -3819676998.0, 1168107376.0, -5041323701.0, 4093828501.0,
        -1727274544.0, 134214260.0, 5033950069.0, -3071449401.0, -1190419055.0, -775881742.0,
        -5524713888.0, 6803228005.0, -65675611.0, 15155413.0, 2009509.0, -389682.0, 275571.0,
        474366.0, 132163.0, -81550.0, 69996.0, -706470.0, 4777898.0, -44002785.0, -58735.0,
        7624.0, -1922.0, -729.0, -1733.0, -35642.0, -586.0, -258.0, -368.0, 1286.0, -136.0, 883.0, 2673.0,
        331.0, 50.0, 178.0, 2901.0, -654.0, -8972.0, 3034.0, 1113.0, 570.0, -72.0, 1950.0, 8550.0, 1047593.0,
        -2348.0, 313.0, 432.0, 6765.0, -8240.0, 335.0, 140.0, -833.0, 252.0, -210.0,
        366.0, -920.0, 1215.0, -217.0, -17780.0, 581.0,-560.0, -4131.0, 390.0, 25613.0, -206.0, 1850.0, 171.0, -471.0,

        // 19 terms
        26437625772.0, -12674907683.0, -1067899665.0, -2082744.0, -43195632.0, 211912497.0, -108307161.0,
        -63033809.0, -203850703.0, -1672332.0, 7136.0, 803655.0, -10985.0, 9126.0, 3317.0, -151.0, 160.0, 138.0, -27.0,

        // 5 terms
        -36463065062.0, -5816560445.0, 1576292.0, -21.0, -295.0
    };

    /**
     * Sine amplitudes for y, with the same 82/19/5 layout as every other coefficient table.
     */
    private static final double[] ySinCoeffs =
    {
        // first 82 terms
        -53545027809.0, -8838029861.0, 23553788174.0, 13775798112.0, -6068121593.0, -2853107588.0,
        750355551.0, -82067770.0, 230091832.0, -259838942.0, 197944074.0, 27141006.0,
        -105334544.0, 95175918.0, -139461973.0, 80593104.0, -5126842.0,
        -21953793.0, -163767784.0, 192436228.0, -2479113.0, 561687.0, 121909.0,
        -30275.0, 16333.0, 68105.0, 24081.0, -11228.0, 667.0, -73047.0, 1007089.0,
        -22814549.0, 434.0, 1013.0, 710.0, 1100.0,
        -4598.0, 1990.0, 564.0, 828.0, -1119.0, -1249.0, -597.0, 227.0, 5467.0, 801.0, -2029.0, -1892.0, 4713.0,
        -459.0, 1757.0, -9303.0, -2357.0, 7679.0, -2953.0, 629.0, 5011.0, -333905.0,
        -2388.0, 415.0, 139.0, -5726.0, -4583.0, 310.0, 681.0, -107.0, 301.0, -525.0, 198.0,
        -379.0, -230.0, -64.0, 36069.0, 459.0, -1596.0, 2509.0, -146.0, -11081.0, 4.0, 15764.0,
        -147.0, -362.0,

        // 19 terms
        117449924600.0, -7691661502.0, -4771148239.0, 3733883366.0, -7081845126.0, 3502526523.0,
        -8115570206.0, 3607883959.0, 7690328772.0, 37384011.0, -164319.0, -2859257.0, 1593.0, -11997.0, -6476.0,
        1419.0, 34.0, 232.0, 32.0,

        // 5 terms
        2752753498.0, -672124207.0, 154239.0, -400.0, 372.0
    };

//////////////////////////// Z DATA ////////////////////////////////////////
    private static final double[] zCosCoeffs =
    {
        // first 82 terms
        98425296138.0, 25475793908.0, -18424386574.0, 2645968636.0, -5282207967.0, 3278235471.0,
        -425422632.0, 1526641086.0, -1323182752., 235873266., -1617466723., 1557465867.,
        -848586296., 218182986., 1636044515., -1001334243.,
        -455739370., -348173978., -2511254281., 3062521470., -32079379., 7597939.,
        1138566., -238849., 192377., 83169., 148694., -92489., 87116., -1281070., 9950106.,
        -25105642., -171749., 31035., -8648., 5360., -30345., 11482., 1322., -467.,
        96., 894., -381., -583., 2525., -569.,226., -2039.,
        3728., -1540., 42., -3144., 658., 220., 1848., 678., -7289., 463291., 3945.,
        -1141., -26., -10607., 11458., -1005., 120., -301.,
        135., -186., 118., 30., 197., -182., -8585., 240., -226., -2049., 283., 11109., -100., -842., 71., -181.,

        // 19 terms
        -22591501373.0, -1138977908.0, -782718600.0, -141483824.0, 159033355.0, -246222739.0, 287284767.0, -48002332.0,
        -41114335.0, 578004.0, -8420.0, -766779.0, 957.0, 5780.0, 4141.0,
        417.0, -8.0, 65.0, -22.0,

        // 5 terms
        -11656050047.0, -1186276469.0, 1388681.0, 201.0, 561.0
    };

    /**
     * Sine amplitudes for z; the 0.0 entry still occupies a slot, so removing it would shift every
     * later term out of line with angleFactors.
     */
    private static final double[] zSinCoeffs =
    {
        // first 82 terms
        76159403805.0, 17987340882.0, -1193982379.0, 4828308190.0,
        -4248985438.0, -559147671.0, 593594960.0, 208799497.0,
        -249913200., 115051024., -282588988., 135883560., 23091693.,
        -49187976., 223956575., -137344299., -28188872., -2636274.,
        -14202661., 25488216., 419837., -150966., -64906., 3719.,
        -2226., 86321., -15970., 16609., -15782., 200300., -1500491., -9161491., 37481., -4616.,
        224., -1027.,
        5220., -6976., -267., 556., -23., -711., -122., -97., 2440., 786., -806., -167., -156.,
        572., 2532., -4582., -1178., 875., -558., 781., 3230., -116132., -1440., 438., 176., 1072., -5850., 418., 267.,
        60., 134., -85., -59., 112., -168., -89., 14986., 190., -685.,
        1018., -48., -4807., 0.0, 7066., -54., -229.,

        // 19 terms
        44126663549.0, -5626220823.0, -2536450838.0, 1536292657.0, -2916144530.0,
        949074586.0, -2842935040.0, 1500396857.0, 3415136438.0, 19702076.0, -46995.0, -5801645.0, 33470.0,
        17674.0, 7355.0, 199.0, 11.0, 205.0, 33.0,

        // 5 terms
        -11127973411.0, -1310869292.0, -164753.0, -107.0, 284.0
    };



    /**
     * Constructor d'un nou objecte <code>PlutoEphemeris</code>
     */
    public PlutoEphemeris()
    {
        // The name is set first, and initRadius is called right after it.
        name = "PLUTO";
        initRadius();

        // Magnitude is fixed at 0.0, and the frame is declared J2000, the frame in which the
        // series coordinates are treated as given.
        setMagnitude(0.0);
        referenceFrame = AstroTypes.EpochType.J2000;
    }


    @Override
    protected Vector3 getBarycentricPosition(double jd) throws Exception
    {
        // Barycentric position is the heliocentric vector plus the Sun's own barycentric vector at
        // the same Julian date.
        var coords = getHeliocentricPosition(jd);
        var orionion = Sun.getInstance().getBarycentricPosition(jd);
        coords.add(orionion);
        return coords;
    }

    @Override
    protected Vector3 getGeocentricPosition(double jd) throws Exception
    {
        // Geocentric position is Pluto's heliocentric vector minus the Earth's heliocentric
        // vector, both evaluated at the same jd.
        var coords = getHeliocentricPosition(jd);
        var delta = Terra.getInstance().getHeliocentricPosition(jd);
        coords.subtract(delta);
        return coords;
    }


    /**
     * Obté les coordenades heliocèntriques del planeta Plut&oacute;
     * <br>Les coordenades s'obtenen a partir de les taules de coeficients d'aquesta classe
     * @param jd La data juliana de la qual es vol obtenir les coordenades heliocèntriques
     * @return Un vector que conté les coordenades heliocèntriques del planeta
     * @see PlanetEphemeris#getHeliocentricPosition(double)
     */
    @Override
    protected Vector3 getHeliocentricPosition(double jd)
    {
        // Accumulators for x, y and z; Java initialises them to zero, which the += sums below
        // depend on.
        double[] data = new double[3]; // coordenades x, y i z

        // The fit covers only JD 2341972.5 to 2488092.5. Outside that range a message is printed
        // and evaluation still continues, so the result is extrapolated and no exception is
        // thrown.
        if (jd<2341972.5 || jd>2488092.5) {
            System.out.println("MyData fora del rang");
        }

        int i;

        // Maps jd linearly onto [-1, 1]: JD 2341972.5 gives -1, the midpoint 2415032.5 gives 0,
        // and 2488092.5 gives (146120·2/146120) − 1 = 1.
        double z= (jd - 2341972.5)*2/146120.0  - 1; // Plegat al domini (-1 a 1)

        // Scales z back to days relative to the midpoint: 73060·z equals jd − 2415032.5. At the
        // midpoint zR is 0, so every cosine is 1, every sine is 0, and x reduces to xPolyCoeffs[0]
        // plus the sum of the 82 first-group x cosine amplitudes.
        double zR= 146120.0*z/2;

        // el primer element correspon a z^0, es a dir, a 1.
        double currentPower = 1.0;
        // Evaluates the cubic by building successive powers of z, adding c0·1 + c1·z + c2·z² +
        // c3·z³ for each axis in one pass.
        for (i = 0; i<4; i++ ) {
            data[0] += xPolyCoeffs[i]*currentPower;
            data[1] += yPolyCoeffs[i]*currentPower;
            data[2] += zPolyCoeffs[i]*currentPower;
            currentPower *= z;
        }

        double [] ephemerisTerm = new double[3];

        // els termes periòdics comencen de nou per z^0
        currentPower = 1.0;
        // Single cursor shared by all three groups; it is not reset between groups, so the second
        // group starts at index 82 and the third at 101.
        int ephemeriesTermIndex = 0;
        for (int f=0; f<3; f++) {
            for (int j=0; j<3; j++) {
                ephemerisTerm[j] = 0.0;
            }
            // Exclusive end of this group, for example 82 + 19 = 101 for the second group.
            int groupEnd = ephemeriesTermIndex + termCounts[f];

            for (; ephemeriesTermIndex<groupEnd; ephemeriesTermIndex++) {
                // Phase of the term: its frequency times days from the midpoint. The same angle
                // feeds the x, y and z sums, so each term's cosine and sine are computed only
                // once.
                double at = angleFactors[ephemeriesTermIndex] * zR;
                double cosat = Math.cos(at);
                double sinat = Math.sin(at);
                ephemerisTerm[0] += xCosCoeffs[ephemeriesTermIndex] * cosat + xSinCoeffs[ephemeriesTermIndex] * sinat;
                ephemerisTerm[1] += yCosCoeffs[ephemeriesTermIndex] * cosat + ySinCoeffs[ephemeriesTermIndex] * sinat;
                ephemerisTerm[2] += zCosCoeffs[ephemeriesTermIndex] * cosat + zSinCoeffs[ephemeriesTermIndex] * sinat;
            }

            // Each group's sum is weighted by currentPower (1, z, then z²), and the power is
            // advanced only after the group is added.
            for (int j=0; j<3; j++) {
                data[j] += ephemerisTerm[j]*currentPower;
            }
            currentPower*=z;
        }

        // els valors venen multiplicats per 1e10
        for (i=0; i<3; i++)
            data[i] = data[i] / 10e9;

        // Dividing by 10e9, which equals 1e10, removes the scaling built into the tables.
        return new Vector3(data);
    }


    @Override
    public double getEclipticLongitude(double jd) throws Exception {

        // Both distances are requested in astronomical units, so the log term is computed from the
        // product of AU distances.
        double rg = distance(jd, AstroTypes.OriginCenter.GEOCENTER, AstroTypes.DistanceUnit.UA);

        double rb = distance(jd, AstroTypes.OriginCenter.HELIOCENTER, AstroTypes.DistanceUnit.UA);

        // Returns 5·log10(rg·rb) − 1. For example, rg = 39 and rb = 40 give a product of 1560,
        // log10 of which is about 3.193, so the result is 5·3.193 − 1 ≈ 14.97. Zero or negative
        // distances would give -Infinity or NaN.
        return 5.0 * Math.log10(rg * rb) + -1.0;
    }
}
