/*
 * Helpers for strings, spans, HTML snippets, the clipboard, URLs and resource lookups. The HTML
 * path runs from wrapHtmlWithStyle through normalizeHtmlColors. That step picks applyBodyStyle
 * when the markup has a color value starting with zeros, and setParagraphColor otherwise. The
 * final markup goes into the day or night template from getHtmlTemplate. The colors used depend on
 * SystemUtils.isNightMode at call time. The other helpers stand alone, and most of them return
 * null or empty input unchanged.
 */
package com.zenrenix.obsavan.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.view.activities.base.BaseActivity;
import logging.ErrorLogger;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextHelper {

    public static String setParagraphColor(String body) {
        if(body == null || body.isEmpty()) {
            return body;
        }
        boolean isNight = SystemUtils.isNightMode();
        // Affects only p tags whose style attribute follows right away. The color goes first in
        // the attribute, so a color the tag already sets still wins. For example, <p
        // style="margin:0"> becomes <p style="color:#333333; margin:0">.
        String paragraphColor = isNight ? "#bdbdbd" : "#333333";

        return body.replaceAll("<p\\s?style\\s?=\\s?\"", "<p style=\"color:" + paragraphColor + "; ");
    }

    public static String capitalize(String src) {
        if(src != null && !src.equals("")) {
            // Only the first character is upper-cased, using the default locale, and the rest
            // stays as it is.
            return src.substring(0, 1).toUpperCase() + src.substring(1);
        } else return src;
    }  

    public static String join(Iterable<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        // The delimiter is appended before every element after the first. An empty iterable gives
        // "", and ["a","b"] with "," gives "a,b".
        String loopDelim = "";

        for(String s : list) {
            sb.append(loopDelim);
            sb.append(s);
            loopDelim = separator;
        }

        return sb.toString();
    }

    public static String urlDecode(String withEncodedChars){
        if(withEncodedChars == null || withEncodedChars.isEmpty()) {
            return withEncodedChars;
        }

        try {
            // URLDecoder turns "+" into a space as well as decoding %XX sequences.
            return URLDecoder.decode(withEncodedChars, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ErrorLogger.getInstance().logException(ex);
        }

        return withEncodedChars;
    }

    public static String getHtmlTemplate(){
        boolean isNight = SystemUtils.isNightMode();
        String backgroundColor = isNight ? "#333333" : "#ffffff";
        String foregroundColor = isNight ? "#BDBDBD" : "#333333";
        // The single %s is filled by String.format in wrapHtmlWithStyle. A literal percent sign
        // added to this template would break that call.
        return "<!DOCTYPE html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head>" +
                "<body style=\"background-color:" + backgroundColor +
                "; color: " + foregroundColor + " \">%s</body></html>";
    }

    public static String normalizeHtmlColors(String src){
        // Matches any color declaration whose hex value starts with one or more zeros, such as
        // "color:#000000" or "color: #0".
        Pattern pattern = Pattern.compile("(?i)color\\s?:\\s?#\\s?(:?0)+");
        Matcher matcher = pattern.matcher(src);

        if(matcher.find()){
            return applyBodyStyle(src);
        } else
        return setParagraphColor(src);
    }

    public static SpannableString makeRelativeSizeString(String text, int start, int end, float proportion){
        SpannableString string = new SpannableString(text);
        string.setSpan(new RelativeSizeSpan(proportion), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    public static SpannableStringBuilder makeRelativeSizeBuilder(String text, int firstStart, int firstEnd, int secondStart, int secondEnd, float firstProportion, float secondProportion){
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new RelativeSizeSpan(firstProportion), firstStart, firstEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(secondProportion), secondStart, secondEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static String removeTrailingPunctuation(String src){
        if(src == null || src.isEmpty() || !(src.endsWith(".") || src.endsWith(",")))
            return src;
        return src.substring(0,src.length() - 1);
    }

    public static String removeTrailingLeadingCommas(String src){
        // Strips commas and blanks at both ends: ", a, b," becomes "a, b".
        return src == null ? null : src.replaceAll("^[,\\s]+|[,\\s]+$", "");
    }

    public static String getPriceFormat(double currentSysCurrencyUnit){
        // The argument is ignored, and the pattern is always two decimal places.
        return "%.2f";
    }

    public static String getGisTransportString(String category){
        if (TextUtils.isEmpty(category)) {
            return null;
        }

        Context context = ObsavanApplication.instance();

        // The resource is looked up by name, so category "bus" needs a string named
        // gis_transport_bus. A result of 0 means no such resource, and null is returned.
        int resId = context.getResources().getIdentifier("gis_transport_" + category, "string", context.getPackageName());
        if (resId != 0) {
            try {
                return context.getString(resId);
            } catch (Throwable e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        return null;
    }

    public static boolean containsHtmlTags(String text) {
        if (text == null || text.isEmpty()) return false;
        // Any "<", at least one non-">" character and then ">" counts, so text like "a <b> c" is
        // reported as HTML.
        return Pattern.compile("<[^>]+>").matcher(text).find();
    }

    public static String wrapHtmlWithStyle(String html) {
        if(!TextUtils.isEmpty(html)) {
            html = normalizeHtmlColors(html);
            // Markup that still has a bare body tag after normalizing gets only the image style.
            // Everything else is wrapped in the template, and inline rgb() colors are removed so
            // the template color applies.
            if (html.contains("<body>")){
                return "<style>img{display: inline;height: auto;max-width: 100%;}</style>" + html;
            }

            return "<style>img{display: inline;height: auto;max-width: 100%;}</style>" + String.format(TextHelper.getHtmlTemplate(), html).replaceAll("(?i)color\\s?:\\s?rgb\\([^)]+\\)", "");
        }

        return "";
    }

    public static String nullToEmpty(String string) {
        return string != null ? string : "";
    }

    public static SpannableStringBuilder makeBoldColoredSpan(String text, int start, int end, int color) {
        if (!TextUtils.isEmpty(text)) {
            // The range is clamped to the text. Bold uses an exclusive span and color an inclusive
            // one, so text inserted at either edge later takes the color but not the bold. Null or
            // empty text gives null.
            int start2 = Math.max(0, start);
            int end2 = Math.min(end, text.length());
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start2, end2,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(foregroundColorSpan, start2, end2,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            return stringBuilder;
        }
        return null;
    }

    public static void openUrl(Context context, String link, BaseActivity.FinishCallback finishCallback) {
        if (TextUtils.isEmpty(link) || context == null) {
            return;
        }

        try {
            Uri uri = Uri.parse(link);
            PackageManager packageManager = context.getPackageManager();
            Intent paymentIntent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets a non-activity context start the viewer.
            paymentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no app can handle the link, the callback runs instead of starting anything. Any
            // thrown error is logged and swallowed.
            if (paymentIntent.resolveActivity(packageManager) != null) {
                context.startActivity(paymentIntent);
            } else {
                if (finishCallback != null) {
                    finishCallback.onComplete();
                }
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
        }
    }

    public static String removeSpecialChars(String str) {
        if (str == null) {
            return str;
        }
        // Drops semicolons, colons, dots, commas, whitespace, brackets and parentheses, so "(12)
        // 3.4" becomes "1234".
        return str.replaceAll("[;:.,\\s\\[\\]()]", "");
    }

    public static String trimAsterisks(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        text = text.trim();

        // Each recursive call trims whitespace again before checking. So "* *a* *" becomes " *a*
        // ", then "*a*", then "a".
        if (text.startsWith("*") || text.endsWith("*")) {
            if (text.startsWith("*") && text.endsWith("*")) {
                text = text.substring(1, text.length() - 1);
                return trimAsterisks(text);
            } else if (text.startsWith("*")) {
                text = text.substring(1);
                return trimAsterisks(text);
            } else {
                text = text.substring(0, text.length() - 1);
                return trimAsterisks(text);
            }
        } else {
            return text;
        }
    }

    public static String trimSeparators(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        text = text.trim();

        // At most one comma is removed at each end, and one semicolon at the end. The comma check
        // comes first, so "a;," becomes "a;" and then "a".
        if (text.startsWith(",")) {
            text = text.substring(1);
        }

        if (text.endsWith(",")) {
            text = text.substring(0, text.length() - 1);
        }

        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }

        return text;
    }

    public static String repeat(String str, int times) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        // A count of zero or less returns the input once, not an empty string.
        if (times <= 0) {
            return str;
        }
        // Builds a string of NUL characters, one per repeat, then replaces each with str. "ab"
        // with 3 gives "ababab".
        return (new String(new char[times])).replace("\0", str);
    }

    public static String replaceRegex(String src, String regex, String replace){
        if(src == null || src.isEmpty()) {
            return src;
        }

        return src.replaceAll(regex, replace);
    }

    public static String applyBodyStyle(String html){
        if(html == null || html.isEmpty())
            return html;

        boolean isNight = SystemUtils.isNightMode();
        String backgroundColor = isNight ? "#333333" : "#ffffff";
        String foregroundColor = isNight ? "#BDBDBD" : "#333333";

        Pattern pattern = Pattern.compile("(?i)color\\s?:\\s?#\\s?:?0+");
        Matcher matcher = pattern.matcher(html);

        if(matcher.find()){
            html = replaceRegex(html, "(?i)color\\s?:\\s?#\\s?:?0+", "color:" + foregroundColor);
        } else
        return html.replaceAll("<body>", "<body style=\"background-color:" + backgroundColor +
                "; color: " + foregroundColor + " \">");
        return html;
    }

    public static String replaceLast(String text, String regex, String replacement) {
        // Replaces the last match of regex, with replaceFirst rules for replacement:
        // ("a-b-c", "-", "+") gives "a-b+c".
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // Scans every match and keeps only the start index of the last one.
        int lastStart = -1;
        while (matcher.find()) {
            lastStart = matcher.start();
        }
        if (lastStart < 0) {
            return text;
        }
        // find(int) resets the matcher and searches from that index, so the next match is the last
        // one. appendReplacement copies the text before it, and appendTail copies the rest.
        matcher.find(lastStart);
        StringBuffer virstr = new StringBuffer();
        matcher.appendReplacement(virstr, replacement);
        matcher.appendTail(virstr);
        return virstr.toString();
    }

    public static void copyToClipboard(Context context, String text){
        if(text == null || text.isEmpty())
            return;
        if(context == null)
            return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is empty, and only the text itself goes on the clipboard.
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
    }

    public static String padTwoDigits(int number) {
        String numberStr = String.valueOf(number);
        // Only one-character results are padded, so 7 gives "07". Both 123 and -5 come back
        // unchanged.
        if (numberStr.length() == 1) {
            numberStr = "0" + numberStr;
        }
        return numberStr;
    }

    public static Map getQueryParams(URL url) {
        Map<String, String> params = new LinkedHashMap<>();

        try {
            // url must have a query: getQuery() is null otherwise and splitting it throws. The
            // query is split first, and each key and value is decoded once.
            String query = url.getQuery();

            String[] pairs = query.split("&");

            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                // Pairs with no "=" are dropped. A repeated key keeps its last value but its first
                // insertion position in the ordered map.
                if (idx > -1) {
                    String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                    String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                    params.put(key, value);
                }
            }
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.getInstance().logException(e);
        }

        return params;
    }
}
