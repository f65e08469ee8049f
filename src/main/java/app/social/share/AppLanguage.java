/*
 * Lists the languages the app offers, each pairing a language code and optional region with a
 * display name and a selected flag. Every field is public and non-final, and the setters change
 * the shared enum constants, so any edit is seen by every caller for the life of the process.
 * Lookup by display name falls back to SY, whose code and region are both empty.
 */
package app.social.share;

import android.text.TextUtils;

public enum AppLanguage {
    AR("ar", "", "عربى", false),
    BN("bn", "", "বাংলা", false),
    DE("de", "", "Deutsche", false),
    ES("es", "", "Español", false),
    FA("fa", "", "فارسی", false),
    FIL("fil", "", "Pilipino", false),
    FR("fr", "", "français", false),
    HI("hi", "", "हिंदी", false),
    IN("in", "", "Indonesia", false),
    IT("it", "", "Italia", false),
    JA("ja", "", "日本語", false),
    KK("kk", "", "Қазақ", false),
    KM("km", "", "ជនជាតិខ្មែរ", false),
    KO("ko", "", "한국어", false),
    MS("ms", "", "Bahasa Melayu", false),
    MY("my", "", "ဗမာ", false),
    NL("nl", "", "Nederlands", false),
    PL("pl", "", "Polskie", false),
    PT("pt", "", "português", false),
    RU("ru", "", "русский", false),
    TH("th", "", "ไทย", false),
    VN("vi", "", "Tiếng Việt", false),
    /**
     * CN and HK share the language code "zh" and differ only by region, so the code alone cannot
     * tell them apart.
     */
    CN("zh", "cn", "简体中文", false),
    HK("zh", "hk", "繁體中文", false),
    EN("en", "", "English", false),
    /**
     * SY carries empty code and region and is the fallback result of findByDisplayName.
     */
    SY("", "", "System", false),
    AM("am", "", "አማርኛ", false),
    AZ("az", "", "Azərbaycanca", false),
    BG("bg", "", "български", false),
    CS("cs", "", "čeština", false),
    DA("da", "", "dansk", false),
    EL("el", "", "Ελληνικά", false),
    FI("fi", "", "Suomalainen", false),
    GU("gu", "", "ગુજરાતી", false),
    HA("ha", "", "Hausa", false),
    HU("hu", "", "Magyar", false),
    JV("jv", "", "Wong jawa", false),
    LB("lb", "", "Lëtzebuergesch", false),
    ML("ml", "", "മലയാളം", false),
    MN("mn", "", "Монгол", false),
    MR("mr", "", "मराठी", false),
    MT("mt", "", "Malti", false),
    NB("nb", "", "norsk", false),
    OR("or", "", "ଓଡିଆ", false),
    PA("pa", "", "ਪੰਜਾਬੀ", false),
    PS("ps", "", "پښتو", false),
    RO("ro", "", "Română", false),
    RW("rw", "", "Kinyarwanda", false),
    SA("sa", "", "سنڌي", false),
    SI("si", "", "සිංහල", false),
    SK("sk", "", "Slovenský", false),
    SL("sl", "", "Slovenščina", false),
    SO("so", "", "Soomaali", false),
    SQ("sq", "", "Shqiptare", false),
    SR("sr", "", "Српски", false),
    SU("su", "", "Sundanis", false),
    SV("sv", "", "svenska", false),
    SW("sw", "", "Kiswahili", false),
    TA("ta", "", "தமிழ்", false),
    TE("te", "", "తెలుగు", false),
    TG("tg", "", "Тоҷикӣ", false),
    TK("tk", "", "Türkmenler", false),
    TR("tr", "", "Türk", false),
    UG("ug", "", "ئۇيغۇر", false),
    UK("uk", "", "Українська", false),
    UR("ur", "", "اردو", false),
    UZ("uz", "", "O'zbek", false),
    YO("yo", "", "Yoruba", false),
    ZU("zu", "", "Zulu", false);
    public String langCode;
    public String region;
    public String displayName;
    /**
     * Holds per-constant UI state; since enum constants are singletons, toggling it for one screen
     * toggles it for every user of that constant.
     */
    public boolean selected;

    AppLanguage(String langCode, String region, String displayName, boolean selected) {
        this.langCode = langCode;
        this.region = region;
        this.displayName = displayName;
        this.selected = selected;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose current display
     * name equals the input exactly and case-sensitively. Null or empty input, and any input with
     * no match, yield SY. For example, "English" gives EN but "english" gives SY.
     */
    public static AppLanguage findByDisplayName(String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return SY;
        }
        for (AppLanguage appLanguage : values()) {
            if (appLanguage.getDisplayName().equals(displayName)) {
                return appLanguage;
            }
        }
        return SY;
    }

    public String getRegion() {
        return region;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Renaming a constant changes what findByDisplayName will match from then on.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
