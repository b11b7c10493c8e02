/*
 * Encodes a string as GB2312 bytes and decodes those bytes as ISO-8859-1. If the charset is
 * unsupported, the input is returned unchanged.
 */
package com.fenmetia.common;

import java.io.UnsupportedEncodingException;

public class StrHelp {

    public static String  getChinese(String str){
        try {
            return   new String(str.getBytes("gb2312"),"iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return   str;
        }
    }
}
