package com.galberex.hp.bean;

import java.util.HashMap;

/**
 * Maps a dialing code, written without a plus sign, to a regex for the number that follows it.
 */
public class PhonePatterns {
    /**
     * Builds a new map on every call, so a caller can change its copy without affecting other
     * callers. A code that is not in the map gets null from get.
     */
    public static HashMap<String,String> getCountryPatterns(){
        // Keys are matched exactly. For example, "1784" gets its own pattern and never the rule
        // for "1". Putting the same key twice would keep only the later pattern.
        HashMap<String,String> codes=new HashMap<String,String>();
        // "^\\d+" accepts any non-empty run of digits. Only the start is anchored, so with
        // matches() the whole input must be digits. With find(), a leading digit run is enough, so
        // "123ab" passes.
        codes.put("689", "^\\d+");//FrenchPolynesia
        codes.put("682", "^\\d+");//CookIslands
        codes.put("685", "^\\d+");//Samoa
        codes.put("684", "^\\d+");//AmericanSamoa
        codes.put("36", "^\\d+");//Hungary
        codes.put("33", "^\\d+");//France
        codes.put("331", "^\\d+");//France(Airphone)
        codes.put("34", "^\\d+");//Spain
        codes.put("39", "^\\d+");//Italy,HolySee,VaticanCity
        codes.put("43", "^\\d+");//Austria
        codes.put("41", "^\\d+");//Switzerland
        codes.put("40", "^\\d+");//Romania
        codes.put("886", "^\\d+");//Taiwan
        codes.put("880", "^\\d+");//Bangladesh
        codes.put("677", "^\\d+");//SolomonIslands
        codes.put("676", "^\\d+");//Tonga
        codes.put("675", "^\\d+");//PapuaNewGuinea
        codes.put("674", "^\\d+");//Nauru
        codes.put("673", "^\\d+");//Brunei
        codes.put("27", "^\\d+");//SouthAfrica
        codes.put("679", "^\\d+");//Fiji
        // Exactly ten digits, for example "2125550123". There is no anchor, so with find() any
        // ten-digit run inside longer input would also pass. With matches(), the input must be
        // exactly ten digits.
        codes.put("1","[0-9]{10}");
        codes.put("30", "^\\d+");//Greece
        codes.put("7", "^\\d+");//KazakhstanRussianFederation
        codes.put("32", "^\\d+");//Belgium
        codes.put("31", "^\\d+");//Netherlands
        codes.put("212", "^\\d+");//MoroccoWesternSahara
        codes.put("216", "^\\d+");//Tunisia
        codes.put("213", "^\\d+");//Algeria
        codes.put("1784", "^\\d+");//SaintVincent
        codes.put("218", "^\\d+");//Libya
        codes.put("1787", "^\\d+");//PuertoRico
        codes.put("20", "^\\d+");//Egypt
        codes.put("1268", "^\\d+");//AntiguaandBarbuda
        codes.put("98", "^\\d+");//Iran
        codes.put("220", "^\\d+");//Gambia
        codes.put("595", "^\\d+");//Paraguay
        codes.put("594", "^\\d+");//FrenchGuiana
        codes.put("221", "^\\d+");//Senegal
        codes.put("597", "^\\d+");//Suriname
        codes.put("1264", "^\\d+");//Anguilla
        codes.put("95", "^\\d+");//Myanmar(Burma)
        codes.put("223", "^\\d+");//Mali
        codes.put("596", "^\\d+");//FrenchMartinique
        codes.put("327", "^\\d+");
        codes.put("224", "^\\d+");//Guinea
        codes.put("599", "^\\d+");//NetherlandsAntilles
        codes.put("94", "^\\d+");//SriLanka
        codes.put("225", "^\\d+");//CotedIvoire
        codes.put("598", "^\\d+");//Uruguay
        codes.put("1441", "^\\d+");//Bermuda
        codes.put("93", "^\\d+");//Afghanistan
        codes.put("226", "^\\d+");//BurkinaFaso
        codes.put("92", "^\\d+");//Pakistan
        codes.put("91", "^\\d+");//India
        codes.put("227", "^\\d+");//Niger
        codes.put("228", "^\\d+");//Togo
        codes.put("90", "^\\d+");//Turkey
        codes.put("229", "^\\d+");//Benin
        codes.put("994", "^\\d+");//Azerbaijan
        codes.put("995", "^\\d+");//Georgia
        codes.put("992", "^\\d+");//Tajikistan
        codes.put("993", "^\\d+");//Turkmenistan
        codes.put("421", "^\\d+");//Slovakia
        codes.put("420", "^\\d+");//CzechRepublic
        codes.put("423", "^\\d+");//Liechtenstein
        codes.put("591", "^\\d+");//Bolivia
        codes.put("592", "^\\d+");//Guyana
        codes.put("593", "^\\d+");//Ecuador
        codes.put("241", "^\\d+");//Gabon
        codes.put("381", "^\\d+");//Yugoslavia
        codes.put("380", "^\\d+");//Ukraine
        codes.put("1671", "^\\d+");//Guam
        codes.put("1670", "^\\d+");//SaipanNorthernMarianaIslands
        codes.put("1246", "^\\d+");//Barbados
        codes.put("1664", "^\\d+");//Montserrat
        codes.put("386", "^\\d+");//Slovenia
        codes.put("82", "^\\d+");//SouthKorea
        codes.put("244", "^\\d+");//Angola
        codes.put("243", "^\\d+");//DemocraticRepublicoftheCongo
        codes.put("81", "^\\d+");//Japan
        codes.put("242", "^\\d+");//RepublicoftheCongo
        codes.put("249", "^\\d+");//Sudan
        // Eleven digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more digits. "13812345678"
        // passes; "12812345678" and the ten-digit "1381234567" fail.
        codes.put("86", "^1(3|5|7|8|4)\\d{9}");//China
        codes.put("1345", "^\\d+");//CaymanIslands
        codes.put("248", "^\\d+");//Seychelles
        codes.put("84", "^\\d+");//Vietnam
        codes.put("247", "^\\d+");//AscensionIsland
        codes.put("977", "^\\d+");//Nepal
        codes.put("505", "^\\d+");//Nicaragua
        codes.put("506", "^\\d+");//CostaRica
        codes.put("976", "^\\d+");//Mongolia
        codes.put("66", "^\\d+");//Thailand
        codes.put("503", "^\\d+");//ElSalvador
        codes.put("504", "^\\d+");//Honduras
        codes.put("509", "^\\d+");//Haiti
        codes.put("507", "^\\d+");//Panama
        codes.put("230", "^\\d+");//Mauritius
        codes.put("370", "^\\d+");//Lithuania
        codes.put("371", "^\\d+");//Latvia
        codes.put("372", "^\\d+");//Estonia
        codes.put("971", "^\\d+");//UnitedArabEmirates
        codes.put("373", "^\\d+");//Moldova
        codes.put("501", "^\\d+");//Belize
        codes.put("973", "^\\d+");//Bahrain
        codes.put("972", "^\\d+");//Israel
        codes.put("502", "^\\d+");//Guatemala
        codes.put("1242", "^\\d+");//Bahamas
        codes.put("1758", "^\\d+");//SaintLucia
        codes.put("974", "^\\d+");//Qatar
        codes.put("378", "^\\d+");//SanMarino
        codes.put("239", "^\\d+");//SaoTomeandPrincipe
        codes.put("375", "^\\d+");//Belarus
        codes.put("374", "^\\d+");//Armenia
        codes.put("377", "^\\d+");//Monaco
        codes.put("376", "^\\d+");//Andorra
        codes.put("232", "^\\d+");//SierraLeone
        codes.put("231", "^\\d+");//Liberia
        codes.put("234", "^\\d+");//Nigeria
        codes.put("233", "^\\d+");//Ghana
        codes.put("236", "^\\d+");//CentralAfricanRepublic
        codes.put("235", "^\\d+");//Chad
        codes.put("237", "^\\d+");//Cameroon
        codes.put("262", "^\\d+");//ReunionMayotte
        codes.put("263", "^\\d+");//Zimbabwe
        codes.put("260", "^\\d+");//Zambia
        codes.put("261", "^\\d+");//Madagascar
        codes.put("968", "^\\d+");//Oman
        codes.put("58", "^\\d+");//Venezuela
        codes.put("57", "^\\d+");//Colombia
        codes.put("967", "^\\d+");//Yemen
        codes.put("56", "^\\d+");//Chile
        codes.put("966", "^\\d+");//SaudiArabia
        codes.put("965", "^\\d+");//Kuwait
        codes.put("55", "^\\d+");//Brazil
        codes.put("964", "^\\d+");//Iraq
        codes.put("963", "^\\d+");//SyrianArabRepublic
        codes.put("962", "^\\d+");//Jordan
        codes.put("961", "^\\d+");//Lebanon
        codes.put("960", "^\\d+");//Maldives
        codes.put("1809", "^\\d+");//DominicanRepublic
        codes.put("1890", "^\\d+");
        codes.put("64", "^\\d+");//NewZealand
        codes.put("65", "^\\d+");//Singapore
        codes.put("62", "^\\d+");//Indonesia
        codes.put("63", "^\\d+");//Philippines
        codes.put("268", "^\\d+");//Swaziland
        codes.put("267", "^\\d+");//Botswana
        codes.put("60", "^\\d+");//Malaysia
        codes.put("266", "^\\d+");//Lesotho
        codes.put("61", "^\\d+");//Australia
        codes.put("265", "^\\d+");//Malawi
        codes.put("264", "^\\d+");//Namibia
        codes.put("49", "^\\d+");//Germany
        codes.put("48", "^\\d+");//Poland
        codes.put("251", "^\\d+");//Ethiopia
        codes.put("850", "^\\d+");//NorthKorea
        codes.put("252", "^\\d+");//Somalia
        codes.put("852", "^\\d+");//HongKong
        codes.put("45", "^\\d+");//Denmark
        codes.put("44", "^\\d+");//UnitedKingdom
        codes.put("47", "^\\d+");//Norway
        codes.put("853", "^\\d+");//Macao
        codes.put("46", "^\\d+");//Sweden
        codes.put("856", "^\\d+");//Laos
        codes.put("855", "^\\d+");//Cambodia
        codes.put("1876", "^\\d+");//Jamaica
        codes.put("350", "^\\d+");//Gibraltar
        codes.put("351", "^\\d+");//Portugal
        codes.put("353", "^\\d+");//Ireland
        codes.put("352", "^\\d+");//Luxembourg
        codes.put("355", "^\\d+");//Albania
        codes.put("354", "^\\d+");//Iceland
        codes.put("357", "^\\d+");//Cyprus
        codes.put("356", "^\\d+");//Malta
        codes.put("359", "^\\d+");//Bulgaria
        codes.put("358", "^\\d+");//FinlandAlandIslands
        codes.put("258", "^\\d+");//Mozambique
        codes.put("51", "^\\d+");//Peru
        codes.put("257", "^\\d+");//Burundi
        codes.put("52", "^\\d+");//Mexico
        codes.put("53", "^\\d+");//Cuba
        codes.put("54", "^\\d+");//Argentina
        codes.put("254", "^\\d+");//Kenya
        codes.put("253", "^\\d+");//Djibouti
        codes.put("256", "^\\d+");//Uganda
        codes.put("255", "^\\d+");//Tanzania
        // The map holds one pattern per code, and most codes share the generic digits-only rule.
        return codes;
    }
}
