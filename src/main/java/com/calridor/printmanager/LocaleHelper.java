package com.calridor.printmanager;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * 언어 설정 저장/적용 유틸리티
 *
 * SharedPreferences에 선택된 언어 코드를 저장하고
 * 해당 Locale이 적용된 컨텍스트를 생성합니다.
 */
public class LocaleHelper {

    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_LANG = "selected_language";

    public static final String LANG_KO = "ko";
    public static final String LANG_EN = "en";
    public static final String LANG_ES = "es";
    public static final String LANG_RU = "ru";
    public static final String LANG_FR = "fr";

    /**
     * 언어 코드 저장
     */
    public static void saveLanguage(Context context, String langCode) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so
        // getSavedLanguage sees the new code right away.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LANG, langCode)
                .apply();
    }

    /**
     * 저장된 언어 코드 반환 (없으면 기본 한국어)
     */
    public static String getSavedLanguage(Context context) {
        // Returns LANG_KO when no language has been saved.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LANG, LANG_KO);
    }

    /**
     * 현재 저장된 언어로 컨텍스트 생성
     */
    public static Context applyLocale(Context context) {
        String lang = getSavedLanguage(context);
        return setLocale(context, lang);
    }

    /**
     * 지정한 언어로 Locale 설정된 컨텍스트 반환
     */
    public static Context setLocale(Context context, String langCode) {
        Locale locale = new Locale(langCode);
        // setDefault changes the process-wide default Locale, so formatting elsewhere in the app
        // follows this choice as well.
        Locale.setDefault(locale);

        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);

        // Only the returned context carries the new locale. The resources of the context passed in
        // are left unchanged.
        return context.createConfigurationContext(config);
    }
}
