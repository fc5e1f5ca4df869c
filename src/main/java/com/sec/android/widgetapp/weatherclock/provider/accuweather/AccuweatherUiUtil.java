/*
 * Maps AccuWeather-style icon numbers to drawable ids, to a group index and to a day, cloudy or
 * night class, and picks a language code for the device locale. getSmallImage and iconGroups_Main
 * list the same number sets in the same order, so a group index lines up with the branch order of
 * the switch. getLanguageString looks up the full locale string in a "key#value" table, then its
 * first two characters, and defaults to "en-us". The only state is these constant tables.
 */
package com.sec.android.widgetapp.weatherclock.provider.accuweather;

import android.content.Context;

import com.sec.android.widgetapp.weatherclock.R;

import java.util.Locale;

public class AccuweatherUiUtil {
    
    /**
     * Icon Resource
     */
    public int getSmallImage(int iconnum) {

        int id;
        
        // Numbers with no case, such as 9, 10, 27, 28 or 0, fall through to the default and get
        // the same drawable as 1 and 2.
        switch (iconnum){
            case 1:case 2:
                id = R.drawable.weather_01_02;
                break;
                
            case 3:case 4:case 5:
                id = R.drawable.weather_03_04_05;
                break;
    
            case 6:case 7:case 8:
                id = R.drawable.weather_06_07_08;
                break;
                
            case 11:
                id = R.drawable.weather_11;
                break;
                
            case 12:case 13:case 39:case 40:
                id = R.drawable.weather_12_13_39_40;
                break;
            case 14:
                id = R.drawable.weather_14;
                break;
            case 15:case 41:case 42:
                id = R.drawable.weather_15_41_42;
                break;
            case 16:case 17:
                id = R.drawable.weather_16_17;
                break;
            case 18:
                id = R.drawable.weather_18;
                break;
            case 19:case 43:
                id = R.drawable.weather_19_43;
                break;
            case 20:case 21:
                id = R.drawable.weather_20_21;
                break;
            case 22:case 23:case 44:
                id = R.drawable.weather_22_23_44;
                break;
            case 24:case 25:case 26:
                id = R.drawable.weather_24_25_26;
                break;
            case 29:
                id = R.drawable.weather_29;
                break;
            case 30:
                id = R.drawable.weather_30;
                break;
            case 31:
                id = R.drawable.weather_31;
                break;
            case 32:
                id = R.drawable.weather_32;
                break;
            case 33:
                id = R.drawable.weather_33;
                break;
            case 34:case 35:case 36:case 37:
                id = R.drawable.weather_34_35_36_37;
                break;
            case 38:
                id = R.drawable.weather_38;
                break;
            default:
                id = R.drawable.weather_01_02;
        }
        
        return id; 
    }
    
    /**
     * icon num group인 경우 해당되는 index 리턴, 해당 icon num group이 존재하지 않는 경우 -1 리턴
     * 메인 그룹으로 변환
     * 
     * ex) icon num group{{1,2},{3,4,5},{6, 7, 8},}가 존재할때 
     *     파라미터 값이 2인 경우 리턴 값은 0
     */
    private int[][] iconGroups_Main = {
            {1, 2},               // 그룹 index : 0
            {3, 4, 5},            // 그룹 index : 1
            {6, 7, 8},            // 그룹 index : 2
            {11},                 // 그룹 index : 3
            {12, 13, 39, 40},     // 그룹 index : 4
            {14},                 // 그룹 index : 5
            {15, 41, 42},         // 그룹 index : 6
            {16, 17},             // 그룹 index : 7
            {18},                 // 그룹 index : 8
            {19, 43},             // 그룹 index : 9
            {20, 21},             // 그룹 index : 10
            {22, 23, 44},         // 그룹 index : 11
            {24, 25, 26},         // 그룹 index : 12
            {29},                 // 그룹 index : 13
            {30},                 // 그룹 index : 14
            {31},                 // 그룹 index : 15
            {32},                 // 그룹 index : 16
            {33},                 // 그룹 index : 17
            {34, 35, 36, 37},     // 그룹 index : 18
            {38},                 // 그룹 index : 19
    };

    /**
     * The break only leaves the inner loop, but no number appears in two groups, so the result is
     * unique. For example, 40 gives 4, and 9 gives -1 because no group holds it.
     */
    public int convertImageGroup_Main(int iconNum) {
        int groupIndex = -1;
               
        for(int i=0; i<iconGroups_Main.length; i++) {
            for(int j=0; j<iconGroups_Main[i].length; j++) {
                if(iconGroups_Main[i][j] == iconNum) {
                    groupIndex = i;
                    break;
                }
            }
        }
        
        return groupIndex;
    }
    
    
    public String getLanguageString(Context context) {
        String language;
        // toString yields forms such as "en_GB" or "pt_BR", which are the keys used in
        // localeArray.
        Locale locale = context.getResources().getConfiguration().locale;
        String localeStr = locale.toString();

        // For example, "en_GB" matches directly and gives "en-gb". "de_AT" misses, then "de" gives
        // "de". "zh_HK" falls back to "zh" and gives "zh-cn". "vi_VN" matches neither and ends as
        // "en-us".
        language = findLangString(context, localeStr);

        if (language == null) {
            language = findLangString(context, localeStr.substring(0, 2));
            if (language == null) {
                language = "en-us";
            }
        }
        
        return language;
    }
    
    /**
     * Each entry is locale key, '#', request code. Entries that do not split into exactly two
     * parts are skipped by findLangString.
     */
    private String[] localeArray = {
            "en#en-US", "en_US#en-us", "en_GB#en-gb", "es#es", "fr#fr", "da#da", "pt#pt", "nl#nl",
            "nb#no", "it#it", "de#de", "sv#sv", "fi#fi", "zh#zh-cn",
            "zh_CN#zh-cn", "zh_TW#zh-tw", "", "", "sk#sk",
            "ro#ro", "cs#cs", "hu#hu", "pl#pl", "", "pt_BR#pt-br",
            "hi#hi", "ru#ru", "ar#ar", "el#el", "ja#ja", "ko#ko", "tr#tr",
            "fr_CA#fr-ca", "iw#he" 
    };

    private String findLangString(Context context, String localeStr) {
        for (int i=0; i<localeArray.length; i++ ) {
            String[] localeKeyVal = localeArray[i].split("#");
            // The match ignores case and the first matching entry wins, so table order decides
            // between duplicate keys.
            if (localeKeyVal.length == 2 && localeStr.equalsIgnoreCase(localeKeyVal[0])) {
                return localeKeyVal[1];
            }
        }
        
        return null;
    }
    /**
     * @param weatherCode
     * @return 0 - day / 1 - cloudy / 2 - night 
     */
    public int getDayNight(int weatherCode) {
        // res starts at DAY, so any code not listed in weatherIcon, such as 45, returns 0. Each
        // code appears in only one row, so at most one assignment happens. For example, 35 is in
        // row 2 and gives NIGHT, and 9 is in row 1 and gives CLOUDY.
        int DAY = 0;
        int CLOUDY = 1;
        int NIGHT = 2;
        int res = DAY;
        
        int[][] weatherIcon = new int[][] {
            {1, 2, 3, 4, 5, 14, 16, 17, 20, 21, 30},    // day
            {6, 7, 8, 9, 10, 11, 12, 13, 15, 18, 19, 22, 23, 24, 25, 26, 27, 28, 29, 31, 32, 39, 40, 41, 42, 43, 44},   // cloudy
            {33, 34, 35, 36, 37, 38},  // night
        };    


        // Row i of weatherIcon maps to dayNight[i], so the row order must stay day, cloudy, night.
        int[] dayNight = new int[] {DAY, CLOUDY, NIGHT};
        
        for(int i=0; i<weatherIcon.length; i++) {
            for(int j=0; j<weatherIcon[i].length; j++) {
                if(weatherCode == weatherIcon[i][j]) {
                    res = i;
                }
            }
        }
        
        return dayNight[res];
    }
}
