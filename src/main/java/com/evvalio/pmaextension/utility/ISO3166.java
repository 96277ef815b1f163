/*
 * Converts country codes between the three-letter alpha form and the three-digit numeric ISO 3166
 * form, using two lookup tables that are built once. The private constructor fills both static
 * HashMaps from a fixed table of code pairs. getInstance creates that single object on its first
 * call, so the maps stay null until getInstance has been called at least once. Each lookup method
 * first checks that the input is three characters long, then checks that the key is present, and
 * only then reads the map; either failure throws a plain Exception that quotes the code it was
 * given. Numeric-to-alpha is offered both as bytes and as a String, while alpha-to-numeric is
 * offered only as bytes.
 */
package com.evvalio.pmaextension.utility;

import java.util.HashMap;

/**
 * This is helper class that converts between numeric and alpha ISO3166
 * country codes.
 */
public class ISO3166 {
    /**
     * Index of the alpha code inside each two-element pair row; the constructor reads every row
     * through this constant and NUMBER_CODE.
     */
    private final static int ALPHA_CODE = 0;
    private final static int NUMBER_CODE = 1;
    /**
     * Number of rows the constructor loop reads from countries. It must not exceed the array's
     * length, or the loop throws ArrayIndexOutOfBoundsException; if it is smaller, the trailing
     * rows are never loaded.
     */
    private final static int NUM_COUNTRIES = 237;
    /**
     * Raw map from alpha code to numeric code, both held as Strings, which is why the getters cast
     * on read. It is static but assigned in the constructor, so it stays null until the first
     * getInstance call.
     */
    private static HashMap fromAlphaToNum = null;
    /**
     * Reverse of fromAlphaToNum, keyed by the zero-padded numeric string.
     */
    private static HashMap fromNumToAlpha = null;
    /**
     * The one shared instance, created lazily by getInstance.
     */
    private static ISO3166 instance = null;

    /**
     * Create ISO3166 object.
     */
    private ISO3166() {
        // Each local is a pair in {alpha, numeric} order, matching ALPHA_CODE and NUMBER_CODE. The
        // numeric part is kept as a zero-padded three-character string such as "004", so it passes
        // the length checks and matches map keys exactly. The variable names serve only to build
        // the countries array and never reach the maps.
        String[] Afghanistan = {"AFG", "004"};
        String[] Albania = {"ALB", "008"};
        String[] Antarctica = {"ATA", "010"};
        String[] Algeria = {"DZA", "012"};
        String[] AmericanSamoa = {"ASM","016"};
        String[] Andora = {"AND", "020"};
        String[] Angola = {"AGO", "024"};
        String[] Antigua = {"ATG", "028"};
        String[] Azerbaijan = {"AZE", "031"};
        String[] Argentina = {"ARG", "032"};
        String[] Australia = {"AUS", "036"};
        String[] Austria = {"AUT", "040"};
        String[] Bahamas = {"BHS", "044"};
        String[] Bahrain = {"BHR", "048"};
        String[] Bangladesh = {"BGD", "050"};
        String[] Armenia = {"ARM", "051"};
        String[] Barbados = {"BRB", "052"};
        String[] Belgium = {"BEL", "056"};
        String[] Bermuda = {"BMU", "060"};
        String[] Bhutan = {"BTN", "064"};
        String[] Bolivia = {"BOL", "068"};
        String[] Bosnia = {"BIH", "070"};
        String[] Botswana = {"BWA", "072"};
        String[] Bouvet = {"BVT", "074"};
        String[] Brazil = {"BRA", "076"};
        String[] Belize = {"BLZ", "084"};
        String[] BIOT = {"IOT", "086"}; //British Indian Ocean territory
        String[] Solomon = {"SLB", "090"};
        String[] VirginGB = {"VGB", "092"};
        String[] Brunei = {"BRN", "096"};
        String[] Bulgaria = {"BGR", "100"};
        String[] Myanmar = {"MMR", "104"};
        String[] Burundi = {"BDI", "108"};
        String[] Belarus = {"BLR", "112"};
        String[] Cambodia = {"KHM", "116"};
        String[] Cameroon = {"CMR", "120"};
        String[] Canada = {"CAN", "124"};
        String[] CapeVerde = {"CPV", "132"};
        String[] Cayman = {"CYM", "136"};
        String[] CAR = {"CAF", "140"};
        String[] SriLanka = {"LKA", "144"};
        String[] Chad = {"TCD", "148"};
        String[] Chile = {"CHL", "152"};
        String[] China = {"CHN", "156"};
        String[] Taiwan = {"TWN", "158"};
        String[] XmasI = {"CXR", "162"}; //Christmas Island
        String[] Cocos = {"CCK", "166"}; //Cocos (Keeling) Islands
        String[] Columbia = {"COL", "170"};
        String[] Comoros = {"COM", "174"};
        String[] Mayotte = {"MYT", "175"};
        String[] Congo = {"COG", "178"};
        String[] CongoDR = {"COD", "180"};
        String[] CookI = {"COK", "184"};
        String[] CostaRica = {"CRI", "188"};
        String[] Croatia = {"HRV", "191"};
        String[] Cuba = {"CUB", "192"};
        String[] Cyprus = {"CYP", "196"};
        String[] Czech = {"CZE", "203"};
        String[] Benin = {"BEN", "204"};
        String[] Denmark = {"DNK", "208"};
        String[] Dominca = {"DMA", "212"};
        String[] DomincanR = {"DOM", "214"};
        String[] Equador = {"ECU", "218"};
        String[] ElSalvador = {"SLV", "222"};
        String[] EquGuinea = {"GNQ", "226"};
        String[] Ethiopia = {"ETH", "231"};
        String[] Eritrea = {"ERI", "232"};
        String[] Estonia = {"EST", "233"};
        String[] FaroeI = {"FRO", "234"}; //Faroe Islands
        String[] Falkland = {"FLK", "238"}; //Falkland Islands (Malvinas)
        String[] SouthGeorgia = {"SGS", "239"}; //South Georgia and the South Sandwich Islands
        String[] Figi = {"FJI", "242"};
        String[] Finland = {"FIN", "246"};
        String[] France = {"FRA", "250"};
        String[] FrenchGuiana = {"GUF", "254"}; //French Guiana
        String[] FrenchPoly = {"PYF", "258"}; //French Polynesia
        String[] FrenchST = {"ATF", "260"}; //French Southern Territories
        String[] Djibouti = {"DJI", "262"};
        String[] Gabon = {"GAB", "266"};
        String[] Georgia = {"GEO", "268"};
        String[] Gambia = {"GMB", "270"};
        String[] Germany = {"DEU", "276"};
        String[] Ghana = {"GHA", "288"};
        String[] Gibraltar = {"GIB", "292"};
        String[] Kiribati = {"KIR", "296"};
        String[] Greece = {"GRC", "300"};
        String[] Greenland = {"GRL", "304"};
        String[] Grenada = {"GRD", "308"};
        String[] Guadeloupe = {"GLP", "312"};
        String[] Guam = {"GUM", "316"};
        String[] Guatemala = {"GTM", "320"};
        String[] Guinea = {"GIN", "324"};
        String[] Guyana = {"GUY", "328"};
        String[] Haiti = {"HTI", "332"};
        String[] HeardI = {"HMD", "334"}; //Heard Island and McDonald Islands
        String[] HolySee = {"VAT", "336"}; //Holy See
        String[] Honduras = {"HND", "340"};
        String[] HongKong = {"HKG", "344"};
        String[] Hungary = {"HUN", "348"};
        String[] Iceland = {"ISL", "352"};
        String[] India = {"IND", "356"};
        String[] Indonesia = {"IDN", "360"};
        String[] Iran = {"IRN", "364"};
        String[] Iraq = {"IRQ", "368"};
        String[] Ireland = {"IRL", "372"};
        String[] Israel = {"ISR", "376"};
        String[] Italy = {"ITA", "380"};
        String[] CoteDIvoire = {"CIV", "384"};
        String[] Jamaica = {"JAM", "388"};
        String[] Japan = {"JPN", "392"};
        String[] Kazakstan = {"KAZ", "398"};
        String[] Jordan = {"JOR", "400"};
        String[] Kenya = {"KEN", "404"};
        String[] KoreaN = {"PRK", "408"};
        String[] KoreaS = {"KOR", "410"};
        String[] Kuwait = {"KWT", "414"};
        String[] Kyrgyzstan = {"KGZ", "417"};
        String[] Lao = {"LAO", "418"}; //Lao People's Democratic Republic
        String[] Lebanon = {"LBN", "422"};
        String[] Lesotho = {"LSO", "426"};
        String[] Latvia = {"LVA", "428"};
        String[] Liberia = {"LBR", "430"};
        String[] Libya = {"LBY", "434"};
        String[] Liechtenstein = {"LIE", "438"};
        String[] Lithuania = {"LTU", "440"};
        String[] Luxembourg = {"LUX", "442"};
        String[] Macau = {"MAC", "446"};
        String[] Madagascar = {"MDG", "450"};
        String[] Malawi = {"MWI", "454"};
        String[] Malaysia = {"MYS", "458"};
        String[] Maldives = {"MDV", "462"};
        String[] Mali = {"MLI", "466"};
        String[] Malta = {"MLT", "470"};
        String[] Martinique = {"MTQ", "474"}; //Martinique
        String[] Mauritania = {"MRT", "478"};
        String[] Mauritius = {"MUS", "480"};
        String[] Mexico = {"MEX", "484"};
        String[] Monaco = {"MCO", "492"};
        String[] Mongolia = {"MNG", "496"};
        String[] Moldova = {"MDA", "498"};
        String[] Montserrat = {"MSR", "500"};
        String[] Morocco = {"MAR","504"};
        String[] Mozambique = {"MOZ", "508"};
        String[] Oman = {"OMN", "512"};
        String[] Namibia = {"NAM", "516"};
        String[] Nauru = {"NRU", "520"};
        String[] Nepal = {"NPL", "524"};
        String[] Netherlands = {"NLD", "528"};
        String[] NetherlandsAntilles = {"ANT", "530"}; //Netherlands Antilles
        String[] NewCaledonia = {"NCL","540"}; //New Caledonia
        String[] Vanuatu ={"VUT","548"};
        String[] NewZealand = {"NZL","554"};
        String[] Nicaragua = {"NIC", "558"};
        String[] Niger = {"NER", "562"};
        String[] Nigeria = {"NGA", "566"};
        String[] Niue = {"NIU", "570"}; //Niue
        String[] NorfolkI = {"NFK","574"}; //Norfolk Island
        String[] Norway = {"NOR", "578"};
        String[] NMarianaI = {"MNP", "580"}; //Northern Mariana Islands
        String[] USAIslands = {"UMI", "581"}; //United States Minor Outlying Islands
        String[] Micronesia = {"FSM", "583"}; // Micronesia
        String[] MarshallI = {"MHL", "584"}; // Marshall Islands
        String[] Palau = {"PLW", "585"};
        String[] Pakistan = {"PAK", "586"};
        String[] Panama = {"PAN", "591"};
        String[] PapuaNewGuinea = {"PNG", "598"};
        String[] Paraguay = {"PRY", "600"};
        String[] Peru = {"PER", "604"};
        String[] Philippines = {"PHL", "608"};
        String[] Pitcairn = {"PCN", "612"};
        String[] Poland = {"POL", "616"};
        String[] Portugal = {"PRT", "620"};
        String[] GuineaBissau = {"GNB", "624"};
        String[] EastTimor = {"TLS", "626"};
        String[] PuertoRico = {"PRI", "630"};
        String[] Qatar = {"QAT", "634"};
        String[] Réunion = {"REU", "638"}; //Réunion
        String[] Romania = {"ROU", "642"};
        String[] Russia = {"RUS", "643"};
        String[] Rwanda = {"RWA", "646"};
        String[] SaintHelena = {"SHN","654"}; //Saint Helena
        String[] SaintKitts = {"KNA", "659"};
        String[] Anguilla = {"AIA", "660"}; 
        String[] SaintLucia = {"LCA", "662"};
        String[] SaintP = {"SPM", "666"}; //Saint Pierre and Miquelon
        String[] SaintV = {"VCT", "670"}; // Saint Vincent and the Grenadines
        String[] SanMarino = {"SMR", "674"};
        String[] SaoTome = {"STP", "678"};
        String[] SaudiArabia = {"SAU", "682"};
        String[] Senegal = {"SEN", "686"};
        String[] Seychelles = {"SYC","690"};
        String[] SierraLeone = {"SLE","694"};
        String[] Singapore = {"SGP","702"};
        String[] Slovakia = {"SVK", "703"};
        String[] VietNam = {"VNM", "704"};
        String[] Slovenia = {"SVN", "705"};
        String[] Somalia = {"SOM", "706"};
        String[] SouthAfrica = {"ZAF", "710"};
        String[] Zimbabwe = {"ZWE", "716"};
        String[] Spain = {"ESP", "724"};
        String[] WesternSahara ={"ESH", "732"};
        String[] Sudan = {"SDN", "736"};
        String[] Suriname = {"SUR", "740"};
        String[] Svalbard = {"SJM", "744"}; //Svalbard and Jan Mayen
        String[] Swaziland = {"SWZ", "748"};
        String[] Sweden = {"SWE", "752"};
        String[] Switzerland = {"CHE", "756"};
        String[] Syria = {"SYR", "760"};
        String[] Tajikistan = {"TJK", "762"};
        String[] Thailand = {"THA", "764"};
        String[] Togo = {"TGO", "768"};
        String[] Tokelau = {"TKL", "772"};
        String[] Tonga = {"TON", "776"};
        String[] Trinidad = {"TTO", "780"};
        String[] UAE = {"ARE", "784"};
        String[] Tunisia = {"TUN", "788"};
        String[] Turkey = {"TUR", "792"};
        String[] Turkmenistan = {"TKM", "795"};
        String[] TurksI = {"TCA", "796"}; //Turks and Caicos Islands
        String[] Tuvalu = {"TUV", "798"};
        String[] Uganda = {"UGA", "800"};
        String[] Ukraine = {"UKR", "804"};
        String[] Macedonia = {"MKD", "807"};
        String[] Egypt = {"EGY", "818"};
        // Rows need not be in numeric order; 834 before 826 makes no difference, because only the
        // map contents are used.
        String[] Tanzania = {"TZA", "834"};
        String[] UK = {"GBR", "826"};
        String[] USA = {"USA", "840"};
        String[] USVirgin = {"VIR", "850"}; //United States Virgin Islands
        String[] BurkinaFaso = {"BFA", "854"};
        String[] Uraguay = {"URY", "858"};
        String[] Uzbekistan = {"UZB", "860"};
        String[] Venezuela = {"VEN", "862"};
        String[] Wallis = {"WLF","876"}; //Wallis and Futuna
        String[] Samoa = {"WSM", "882"};
        String[] Yemen = {"YEM", "887"};
        String[] Yugoslavia = {"YUG", "891"};
        String[] Zambia = {"ZMB", "894"};

        // Position in this array sets each pair's row index. Order matters for lookups only when
        // two rows share a code, because the later put then overwrites the earlier one.
        String[][] countries =
                {Afghanistan, Albania, Antarctica, Algeria, AmericanSamoa, Andora, Angola,
                Antigua, Azerbaijan, Argentina, Australia, Austria, Bahamas, Bahrain, Bangladesh,
                Armenia, Barbados, Belgium, Bermuda, Bhutan, Bolivia, Bosnia,
                Botswana, Bouvet, Brazil, Belize, BIOT, Solomon, VirginGB,
                Brunei, Bulgaria, Myanmar, Burundi, Belarus, Cambodia, Cameroon,
                Canada, CapeVerde, Cayman, CAR, SriLanka, Chad, Chile, China,
                Taiwan, XmasI, Cocos, Columbia, Comoros, Mayotte,
                Congo, CongoDR, CookI, CostaRica, Croatia, Cuba, Cyprus, Czech,
                Benin, Denmark, Dominca, DomincanR, Equador,
                ElSalvador, EquGuinea, Ethiopia, Eritrea, Estonia,
                FaroeI, Falkland, SouthGeorgia, Figi,
                Finland, France, FrenchGuiana, FrenchPoly, FrenchST, Djibouti,
                Gabon, Georgia, Gambia, Germany, Ghana, Gibraltar,
                Kiribati, Greece, Greenland, Grenada, Guadeloupe,
                Guam, Guatemala, Guinea, Guyana, Haiti, HeardI, HolySee, Honduras,
                HongKong, Hungary, Iceland, India, Indonesia, Iran, Iraq,
                Ireland, Israel, Italy, CoteDIvoire, Jamaica, Japan, Kazakstan,
                Jordan, Kenya, KoreaN, KoreaS, Kuwait, Kyrgyzstan, Lao, Lebanon,
                Lesotho, Latvia, Liberia, Libya, Liechtenstein,
                Lithuania, Luxembourg, Macau, Madagascar, Malawi, Malaysia, Maldives,
                Mali, Malta, Martinique, Mauritania, Mauritius,
                Mexico, Monaco, Mongolia, Moldova, Montserrat, Morocco,
                Mozambique, Oman, Namibia, Nauru, Nepal, Netherlands,
                NetherlandsAntilles, NewCaledonia, Vanuatu,
                NewZealand, Nicaragua, Niger, Nigeria, Niue,
                NorfolkI, Norway, NMarianaI,
                USAIslands, Micronesia, MarshallI, Palau, Pakistan, Panama, PapuaNewGuinea,
                Paraguay, Peru, Philippines, Pitcairn, Poland,
                Portugal, GuineaBissau, EastTimor, PuertoRico,
                Qatar, Réunion, Romania, Russia, Rwanda,
                SaintHelena, SaintKitts, Anguilla, SaintLucia, SaintP, SaintV,
                SanMarino, SaoTome, SaudiArabia, Senegal, Seychelles, SierraLeone,
                Singapore, Slovakia, VietNam, Slovenia, Somalia, SouthAfrica, Zimbabwe,
                Spain, WesternSahara, Sudan, Suriname, Svalbard, Swaziland, Sweden,
                Switzerland, Syria, Tajikistan, Thailand, Togo, Tokelau, Tonga,
                Trinidad, UAE, Tunisia, Turkey, Turkmenistan,
                TurksI, Tuvalu, Uganda, Ukraine, Macedonia, Egypt,
                Tanzania, UK, USA, USVirgin, BurkinaFaso,
                Uraguay, Uzbekistan, Venezuela, Wallis, Samoa, Yemen,
                Yugoslavia, Zambia
                };
            // Fresh maps are assigned on each construction; since only getInstance calls the
            // constructor, and only once, they are built once.
            fromAlphaToNum = new HashMap();
            fromNumToAlpha = new HashMap();
            
        // The bound is NUM_COUNTRIES rather than countries.length, so the constant must be kept in
        // step with the number of rows listed above.
        for (int i = 0 ; i < NUM_COUNTRIES; i++) {
            
            // Each row is entered in both directions. For example, the row {"AFG", "004"} gives
            // "AFG" -> "004" here and "004" -> "AFG" below. If a key repeats, the later row's
            // value wins, and the two maps stop being exact inverses of each other.
            fromAlphaToNum.put(countries[i][ALPHA_CODE],
                    countries[i][NUMBER_CODE]);
            fromNumToAlpha.put(countries[i][NUMBER_CODE],
                    countries[i][ALPHA_CODE]);
            
        }
    }

    /**
     * Gets single ISO3166 object reference.
     */
    public static synchronized ISO3166 getInstance() {
        // synchronized makes concurrent first calls build the tables only once; every later call
        // returns the same object without rebuilding.
        if (instance == null) instance = new ISO3166();
        return instance;
    }

    /**
     * Get 3 character alpha ISO3166 country code for given numeric ISO3166 code.
     * @param numeric - numeric ISO3166 country code.
     * @return Three character ISO3166 alpha code.
     * @throws Exception
     */
    public byte[] get3CharacterAlpha(String numeric) throws Exception {
        // A null argument throws NullPointerException from length() before any check. "4" or
        // "0004" is rejected here, so callers must pad to exactly three digits. The check looks
        // only at length, so "ABC" passes it and is rejected by the containsKey test instead.
        if (numeric.length() != 3)
            throw new Exception("Wrong numeric ISO3166 code lenght. " +
                    "Provided contry code = [" + numeric + "]");
        // Lookup uses exact String equality, so whitespace or other padding around the digits
        // makes a valid code fail here.
        if (!fromNumToAlpha.containsKey(numeric))
            throw new Exception("Not existing numeric ISO3166 code. " +
                    "Provided contry code = [" + numeric + "]");
        // getBytes uses the platform default charset. The stored alpha values are plain uppercase
        // letters, so the result is three bytes; for example, "840" returns the bytes of "USA".
        return ((String)fromNumToAlpha.get(numeric)).getBytes();
    }

    /**
     * Get 3 digit numeric ISO3166 code for given alpha ISO3166 country code.
     * @param alpha - alpha ISO3166 country code.
     * @return 3 digit numeric ISO3166 code
     * @throws Exception
     */
    public byte[] get3DigitNumeric(String alpha) throws Exception {
        // A null argument throws NullPointerException here. A two-letter code such as "US" is
        // rejected, since only three-letter alpha codes are stored.
        if (alpha.length() != 3)
            throw new Exception("Wrong alpha ISO3166 code lenght. " +
                    "Provided contry code = [" + alpha + "]");
        // Matching is case-sensitive: "usa" passes the length check but fails here, because every
        // stored key is uppercase.
        if (!fromAlphaToNum.containsKey(alpha))
            throw new Exception("Not existing alpha ISO3166 code. " +
                    "Provided contry code = [" + alpha + "]");
        // Returns the digits as bytes with leading zeros kept; for example, "DEU" gives the bytes
        // of "276" and "AFG" gives the bytes of "004".
        return ((String)fromAlphaToNum.get(alpha)).getBytes();
    }

    /**
     * Get 3 character alpha ISO3166 country code for given numeric ISO3166 code in String format.
     * @param numeric - numeric ISO3166 country code.
     * @return Three character ISO3166 alpha code.
     * @throws Exception
     */
    public String get3CharacterAlphaStr(String numeric) throws Exception {
        // Applies the same two checks as get3CharacterAlpha, in the same order and with the same
        // messages, so both methods reject exactly the same inputs.
        if (numeric.length() != 3)
            throw new Exception("Wrong numeric ISO3166 code lenght. " +
                    "Provided contry code = [" + numeric + "]");
        if (!fromNumToAlpha.containsKey(numeric))
            throw new Exception("Not existing numeric ISO3166 code. " +
                    "Provided contry code = [" + numeric + "]");
        // Returns the stored String itself instead of a byte array, so no charset conversion takes
        // place; for example, "004" yields "AFG".
        return (String)fromNumToAlpha.get(numeric);
    }
}
