/*
 * Turns Chinese text into Simplified script; every call converts that way, whatever conversion
 * type or context is passed.
 */
package com.torlalix.voicemash.util;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

/**
 * Chinese script conversion, handed on to opencc4j.
 */
public class ChineseConverter {

    public enum ConversionType {
        T2S
    }

    public static String convert(String text, ConversionType conversionType, Context context) {
        return ZhConverterUtil.toSimple(text);
    }
}
