/*
 * A servlet base class with helpers that subclass servlets call while they handle a request.
 * Request values come from parameters, or from request attributes when no parameter exists, and go
 * through escapeValue: non-ASCII characters are stripped, then markup is escaped or filtered down
 * to a few tags, then backslashes and single quotes are escaped. Date-time strings are converted
 * between UTC and a user's fixed offset such as "+01:00". The class also formats numbers, reads
 * and writes disk files, and fetches URLs by GET, form POST or multipart POST. Uploads are saved
 * under tmp/ and their paths are added to the UserProfile, so that deleteTempFiles can remove them
 * later. One servlet instance serves every request, so all requests share these fields;
 * finishExecution and writeAndFinish end processing by throwing AuthException.
 */
package basetools;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import lombok.SneakyThrows;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.imgscalr.Scalr;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Whitelist;

import session.UserProfile;
import unnamed.AuthException;
import unnamed.UploadFailedException;

/*
 * Common utilities shared by servlets
 *
 */
public class PHPBase extends HttpServlet {

    protected String appVersion = "3.0";
    protected String buildNumber = "0";

    protected String appName = "Application";
    protected String domainName = "appvendor.example";
    protected String baseUrl = "http://appvendor.example/app";

    /**
     * Field initializers run once, in declaration order, when the instance is built, so this value
     * is fixed from appName and appVersion at that moment; changing either field later leaves it
     * as it was.
     */
    protected String displayTitle = appName + " " + appVersion;
    protected String copyrightYear = "2018";

    /**
     * With the defaults this is "?__v=3.0_0", built once from appVersion and buildNumber like
     * displayTitle above.
     */
    protected String versionQuery = "?__v=" + appVersion + "_" + buildNumber;
    protected String versionTag = appVersion + "_" + buildNumber;

    /**
     * Uses the default locale's number format; formatDecimal clones it on every call instead of
     * changing this shared instance.
     */
    protected NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * Used by convertTimeAmPmDate, convertDateAmPm and formatDateInZone, so changing it changes
     * the output of all three.
     */
    protected String datePattern = "yyyy-MM-dd";

    /**
     * Matches any character outside the range 0x00 to 0x7F; stripNonAscii deletes these characters
     * outright, so an accented letter disappears rather than becoming its plain form.
     */
    private final static Pattern nonAsciiPattern = Pattern.compile("[^\\x00-\\x7f]");
    /**
     * Lets redirectStdOut run its redirection only once per servlet instance.
     */
    private boolean redirected = false;

    public boolean enabled = false;
    /**
     * languageCodes and languageNames are parallel arrays in which index i of one pairs with index
     * i of the other, so any entry must be added or removed in both at the same position.
     */
    public String[] languageCodes = {"en", "fr", "ig", "ha", "yo"};
    public String[] languageNames = {"English", "French", "Igbo", "Hausa", "Yoruba"};

    /**
     * Returns null for a blank name, which includes the text "null", and also when neither a
     * parameter nor an attribute of that name exists.
     */
    public String getRequestParam(HttpServletRequest req, String name) {
        if (isBlank(name))
            return null;

        // The name is trimmed before lookup, so a name of " id " reads the parameter "id".
        name = name.trim();
        String res = null;

        // Any exception from the request lookups is swallowed here, and the method then returns
        // whatever res held at that point, usually null.
        try {
            res = req.getParameter(name);
            if (res == null) {
                //In multipart requests the value might be stored as an attribute
                Object val = req.getAttribute(name);
                res = (val != null) ? val.toString() : null;
            }
        } catch (Exception ex) {
        }

        return res;
    }

    public String getRequestValue(HttpServletRequest req, String name) {
        return getRequestParam(req, name);
    }

    public String getRequestText(HttpServletRequest req, String name) {
        return getRequestParam(req, name);
    }

    /**
     * A missing or blank value gives 0; text that is not a plain integer, such as "12a", makes
     * Integer.parseInt throw NumberFormatException to the caller, whereas getPositiveInt filters
     * the characters first.
     */
    public int getRequestInt(HttpServletRequest req, String name) {
        String val = getRequestParam(req, name);
        if (isBlank(val))
            return 0;
        return Integer.parseInt(val.trim());
    }

    /**
     * Reads the date from parameter name and its time of day from name + "_timefactor", turns that
     * local date in the user's offset into a UTC date with convertDateToUtc, and then HTML-escapes
     * the result.
     */
    public String getRequestAdjustedTime(HttpServletRequest req, UserProfile usr, String name) {
        return escapeHtml(convertDateToUtc(usr.timeZone, getRequestValue(req, name), getRequestValue(req, name + "_timefactor")));
    }

    /**
     * Null stays null and an empty value gives "", so callers can tell an absent field from a
     * cleared one.
     */
    public String getRequestDateTime(HttpServletRequest req, UserProfile usr, String name) {
        String dm = getRequestValue(req, name);
        if (dm == null)
            return null;
        if (dm.isEmpty())
            return "";

        // Turns the "T" separator of an ISO-style input such as "yyyy-MM-ddT14:05" into the space
        // that convertZoneToUtc's "yyyy-MM-dd HH:mm:ss" pattern expects.
        dm = dm.contains("T") ? dm.replace("T", " ") : dm;
        // A value of minute precision is 16 characters long, so ":00" completes the seconds: "…
        // 14:05" becomes "… 14:05:00", which in zone "+02:00" converts to "… 12:05:00" UTC.
        dm = dm.length() < 19 ? dm + ":00" : dm;

        return escapeHtml(convertZoneToUtc(usr.timeZone, dm));
    }

    /**
     * Applies only the SQL-style escaping of escapeValue mode 3; the value is not parsed or
     * checked as a date.
     */
    public String getRequestDate(HttpServletRequest req, String name) {
        return escapeSql(getRequestValue(req, name));
    }

    public String getRequestHtml(HttpServletRequest req, String name) {
        return escapeHtml(getRequestValue(req, name));
    }

    public String getRequestSql(HttpServletRequest req, String name) {
        return escapeSql(getRequestValue(req, name));
    }

    public String getRequestEscaped(HttpServletRequest req, String name) {
        return escapeHtml(getRequestText(req, name));
    }

    /**
     * cleanNumeric keeps only digits, '.', 'E', 'e' and '-', and Math.abs turns "-5" into 5; any
     * '.' or exponent letter left after filtering reaches Integer.parseInt, which throws
     * NumberFormatException.
     */
    public int getEscapedPositiveInt(HttpServletRequest req, String name) {
        String strVal = cleanNumeric(getRequestText(req, name));
        return isBlank(strVal) ? 0 : Math.abs(Integer.parseInt(strVal));
    }

    public int getPositiveInt(HttpServletRequest req, String name) {
        String strVal = cleanNumeric(getRequestValue(req, name));
        return isBlank(strVal) ? 0 : Math.abs(Integer.parseInt(strVal));
    }

    /**
     * Null input returns null before any step runs, and the steps run in a fixed order. For
     * example, escapeHtml("O'Brien & co") yields "O\'Brien &amp; co".
     */
    protected String escapeValue(String value, int escapeParam) {
        if (value == null)
            return null;
        //PreProcessing
        //1. Remove non ascii characters
        value = stripNonAscii(value);

        //Main processing: 1 escapes HTML entities, 2 sanitizes HTML, other values skip this step
        switch (escapeParam) {
            case 1 -> {
                //2. Escape HTML without double encoding existing entities
                value = escapeHtmlEntities(value);
            }
            case 2 -> {
                value = sanitizeHtml(value);
            }
        }
        //3. Other Postprocessing
        return escapeQuotes(value);
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order the backslash added
     * before each quote would itself be doubled, turning "it's" into "it\\'s" instead of "it\'s".
     * The result is also trimmed.
     */
    protected String escapeQuotes(String text) {
        return text.replace("\\", "\\\\").replace("'", "\\'").trim();
    }

    protected String escapeHtml(String text) {
        return escapeValue(text, 1);
    }

    protected String escapeSql(String value) {
        return escapeValue(value, 3);
    }

    /**
     * escapeHtml runs first, so null input stays null through keepNumericChars, and getPositiveInt
     * then reads it as 0 through isBlank.
     */
    protected String cleanNumeric(String text) {
        text = escapeHtml(text);
        text = keepNumericChars(text);
        return text;
    }

    protected String stripNonAscii(String text) {
        return nonAsciiPattern.matcher(text).replaceAll("");
    }

    /**
     * Keeps only ASCII letters, digits and spaces, so "a-b_c!" becomes "abc".
     */
    protected String keepAlphanumeric(String text) {
        return text.replaceAll("[^a-zA-Z0-9 ]+", "");
    }

    /**
     * Blank input, including the text "null", gives "".
     */
    protected String escapeHtmlEntities(String html) {
        if (isBlank(html))
            return "";
        // The pairs apply in sequence, "&" first, so the "&" inside the later "&quot;" replacement
        // is not escaped again; "<" and ">" become spaces.
        String escaped = replaceEach(new String[]{"&", "<", ">", "\""}, new String[]{"&amp;", " ", " ", "&quot;"}, html);
        // These three steps undo double encoding of entities already present in the input: "&amp;"
        // first becomes "&amp;amp;" and is set back to "&amp;", and "&quot;" goes through
        // "&amp;quot;" back to "&quot;".
        escaped = replaceText("&amp;#38;", "&amp;", escaped);
        escaped = replaceText("&amp;amp;", "&amp;", escaped);
        escaped = replaceText("&amp;quot;", "&quot;", escaped);
        return escaped;
    }

    /** Text shown as it is, not as markup: &amp;, &lt; and &gt; become entities (null stays null). */
    protected String encodeText(String text) {
        // Delegates to jsoup's Entities.escape.
        return text == null ? null : Entities.escape(text);
    }

    /**
     * Blank input gives ""; each pair is applied in turn over the whole string, so "a<b" becomes
     * "a%3Cb".
     */
    protected String encodeUnsafeChars(String html) {
        if (isBlank(html))
            return "";
        return replaceEach(new String[]{"<", ">", "&", "'", "\"", "\n", "=", String.valueOf((char) 172)},
            new String[]{"%3C", "%3E", "%26", "%27", "%22", "%0A", "%3D", " "}, html);
    }

    /**
     * These three helpers do nothing when either argument is null, instead of throwing or printing
     * "null".
     */
    public void appendIfNotNull(StringBuilder builder, String text) {
        if (builder != null && text != null)
            builder.append(text);
    }

    public void printIfNotNull(PrintWriter out, String text) {
        if (out != null && text != null)
            out.print(text);
    }

    public void printObjectIfNotNull(PrintWriter out, Object obj) {
        if (out != null && obj != null)
            out.print(obj);
    }

    /**
     * Relies on toString, so a boxed number is blank only if its text is blank or "null"; the
     * autoboxed double that formatDecimal passes is therefore never blank.
     */
    protected boolean isEmptyObject(Object obj) {
        if (obj == null)
            return true;
        return isBlank(obj.toString());
    }

    /**
     * Treats null, whitespace only and the text "null" in any case or padding (" NULL ") as blank.
     */
    protected boolean isBlank(String value) {
        return (value == null || value.trim().equals("") || value.trim().equalsIgnoreCase("null"));
    }

    /**
     * Does not trim, so " null" counts as not null here while isBlank treats it as blank.
     */
    protected boolean isNotNullString(String value) {
        return value != null && !value.equalsIgnoreCase("null");
    }

    protected boolean isNotNull(Object obj) {
        return obj != null;
    }

    protected boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    protected String formatNumber(double number) {
        return formatDecimal(number, 2);
    }

    /**
     * Zero gives "" rather than "0". For example, with a default number format that groups by
     * commas and uses '.' as the decimal point, 1234.5 with 2 digits gives "1,234.5" and 1234
     * gives "1,234" once the forced decimal point is trimmed.
     */
    protected String formatDecimal(double number, int decimalDigit) {
        if (isEmptyObject(number))
            return "";

        String locNum;
        // a copy per call: the servlet, and so its format, is shared by concurrent requests
        NumberFormat numberFormat = (NumberFormat) this.numberFormat.clone();
        if (number != 0 && number != 0.0 && number != 0.00) {
            if (numberFormat instanceof DecimalFormat format) {
                format.setDecimalSeparatorAlwaysShown(true);
            }
            numberFormat.setMaximumFractionDigits(decimalDigit);
            numberFormat.setMinimumFractionDigits(0);
            if (decimalDigit <= 0)
                numberFormat.setParseIntegerOnly(true);
            locNum = numberFormat.format(number);
            // Trimming happens only when a '.' appears after the first character; "10." stays the
            // same through the '0' trim, because its last character is '.', and the second trim
            // then gives "10".
            if (indexOfChar(locNum, '.') > 0) {
                //Trim a trailing zero, then a trailing decimal point
                locNum = trimTrailingChar(locNum, '0');
                locNum = trimTrailingChar(locNum, '.');
            }
            return locNum;
        }
        return "";
    }

    /**
     * Returns the current UTC clock time shifted into the zone as "HH:mm:ss".
     */
    protected String formatTimeHms(String zone) {
        return formatTimeOnDate(zone, "HH:mm:ss", nowTime());
    }

    /**
     * In "hh:mm a XXX", hh is the 12-hour clock, a is the AM/PM marker and XXX prints the offset
     * as "+01:00", or "Z" for zero.
     */
    protected String formatDateTimeOffset(String zone) {
        return formatDateTimeInZone(zone, "yyyy-MM-dd hh:mm a XXX", nowDateTime());
    }

    protected String formatDateMinutes(String zone) {
        return formatDateTimeInZone(zone, "yyyy-MM-dd HH:mm", nowDateTime());
    }

    /**
     * Expects a UTC value in "yyyy-MM-dd HH:mm:ss" form and returns it shifted into zone, to the
     * minute.
     */
    protected String convertDateTimeMinutes(String zone, String dateTime) {
        return convertDateTimeTz(zone, "yyyy-MM-dd HH:mm", dateTime);
    }

    /**
     * These "now" methods use the UTC clock, so their results do not depend on the server's
     * default time zone.
     */
    public LocalDateTime nowDateTime() {
        return LocalDateTime.now(Clock.systemUTC());
    }

    public LocalTime nowTime() {
        return LocalTime.now(Clock.systemUTC());
    }

    public LocalDate nowDate() {
        return LocalDate.now(Clock.systemUTC());
    }

    protected String todayString() {
        return nowDate().toString();
    }

    protected String nowDateTimeString() {
        return nowDateTime().toString();
    }

    protected long currentMillis() {
        return Instant.now().toEpochMilli();
    }

    /**
     * Integer division drops the milliseconds, so 1999 ms counts as 1 second.
     */
    protected long currentSeconds() {
        return (Instant.now().toEpochMilli() / 1000);
    }

    public String formatTimeAmPm(String time) {
        return formatTimeWithPattern(time, "hh:mm a");
    }

    /**
     * LocalTime.parse takes ISO times such as "14:05" or "14:05:30", so "14:05" with "hh:mm a"
     * gives "02:05 PM" (the marker text follows the default locale); blank input gives "" and
     * unparsable input is returned unchanged.
     */
    public String formatTimeWithPattern(String time, String pattern) {
        if (isBlank(time))
            return "";
        try {
            return LocalTime.parse(time).format(DateTimeFormatter.ofPattern(pattern));
        } catch (Exception e) {
        }
        return time;
    }

    public String formatTimeOnDate(String zone, String pattern, LocalTime time) {
        // ZonedDateTime needs a full date, so the time is placed on a fixed day; ZoneOffset
        // offsets are fixed, so the day chosen does not change the shifted clock time.
        return formatDateTimeInZone(zone, pattern, LocalDateTime.of(LocalDate.of(2010, 1, 29), time));
    }

    public String convertTimeAmPm(String zone, String time) {
        return convertDateTimeTz(zone, "hh:mm a", time);
    }

    public String convertTimeAmPmDate(String zone, String dateTime) {
        return convertDateTimeTz(zone, "hh:mm a " + datePattern, dateTime);
    }

    public String convertDateAmPm(String zone, String dateTime) {
        return convertDateTimeTz(zone, datePattern + " hh:mm a", dateTime);
    }

    /**
     * Takes a UTC value in "yyyy-MM-dd HH:mm:ss" form and formats it in zone. Blank input gives
     * "", the marker "-1" passes through unchanged, and a value or zone that cannot be parsed
     * returns the input unchanged. For example, "… 23:30:00" in "+01:00" formatted with
     * datePattern + " hh:mm a" shows the next day at 12:30 AM.
     */
    public String convertDateTimeTz(String zone, String pattern, String dateTimeStr) {
        if (isBlank(dateTimeStr))
            return "";
        if (equalsIgnoreCaseNotNull(dateTimeStr, "-1"))
            return "-1";

        try {
            return formatDateTimeInZone(zone, pattern, LocalDateTime.parse(dateTimeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        } catch (Exception e) {
        }
        return dateTimeStr;
    }
    
    /**
     * Treats datetime as UTC and shifts it to zone, which must be an offset ID that ZoneOffset.of
     * accepts, such as "+05:30" or "Z"; a region ID makes ZoneOffset.of throw DateTimeException,
     * which this method does not catch.
     */
    public String formatDateTimeInZone(String zone, String pattern, LocalDateTime datetime) {
        return ZonedDateTime.of(datetime, ZoneOffset.UTC).withZoneSameInstant(ZoneOffset.of(zone))
                .format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * The reverse of formatDateTimeInZone: a "yyyy-MM-dd HH:mm:ss" value local to zone becomes UTC
     * in the same form, so "… 10:00:00" in "+05:30" gives "… 04:30:00".
     */
    public String convertZoneToUtc(String zone, String datetime) {
        // "+00:00" or "-00:00" returns the input unchanged, and because this check comes before
        // the blank check, a blank or null datetime is also returned as it is; a null zone throws
        // NullPointerException.
        if (zone.substring(1).equals("00:00"))
            return datetime;
        if (isBlank(datetime))
            return "";

        return ZonedDateTime.of(LocalDateTime.parse(datetime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
            ZoneOffset.of(zone)).withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public String formatDateInZone(String zone, String date, String time) {
        return formatDateAndTimeInZone(zone, datePattern, date, time);
    }

    /**
     * The date is read as UTC in "yyyy-MM-dd" form. With no time, or with a zero offset, only the
     * date format changes; otherwise date and time are shifted together, so the date can move by
     * one day, as with time "23:00" in "+02:00".
     */
    public String formatDateAndTimeInZone(String zone, String pattern, String date, String time) {
        if (isBlank(date))
            return "";
        try {

            LocalDate localDate = LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            if (isBlank(time) || zone.substring(1).equals("00:00"))
                return localDate.format(DateTimeFormatter.ofPattern(pattern));
            else {
                return ZonedDateTime.of(LocalDateTime.of(localDate, LocalTime.parse(time)), ZoneOffset.UTC)
                        .withZoneSameInstant(ZoneOffset.of(zone)).format(DateTimeFormatter.ofPattern(pattern));
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return date;
    }

    /**
     * Special inputs: blank or "-1" give "", and the text "UTC_DATE()" gives today's UTC date.
     * Otherwise the local date and time in zone become a UTC date, so in "+01:00" a time of
     * "00:30" moves the result back to the previous day.
     */
    public String convertDateToUtc(String zone, String date, String time) {
        try {
            if (isBlank(date))
                return "";
            if (date.equalsIgnoreCase("-1"))
                return "";
            if (date.equalsIgnoreCase("UTC_DATE()"))
                return todayString();

            if (zone.substring(1).equals("00:00"))
                return date;

            LocalDate ld = LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            // With no time given, the zone's current clock time is used, so the UTC date returned
            // for the same input can differ depending on when the call is made near midnight.
            LocalTime lt = isBlank(time) ? LocalTime.parse(formatTimeHms(zone)) : LocalTime.parse(time);

            return ZonedDateTime.of(LocalDateTime.of(ld, lt), ZoneOffset.of(zone)).withZoneSameInstant(ZoneOffset.UTC)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return date;
    }

    /**
     * The system-default local time is read as a zoned time and shifted to the offset, giving the
     * current date there; a zero offset, or any failure, gives the UTC date.
     */
    protected String todayInZone(String zone) {
        try {
            if (zone.substring(1).equals("00:00"))
                return todayString();
            else
                return ZonedDateTime.of(LocalDateTime.now(), ZoneId.systemDefault())
                        .withZoneSameInstant(ZoneOffset.of(zone)).toLocalDate().toString();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return todayString();
    }

    /**
     * Expects "Name: value"; the text is split at every ':', only the first two pieces are used
     * and both are trimmed, so "Cache-Control: no-cache" sets Cache-Control to "no-cache". Text
     * without a colon throws ArrayIndexOutOfBoundsException.
     */
    protected void setResponseHeader(HttpServletResponse res, String headerVal) {
        String[] headerArr = headerVal.split(":");
        res.setHeader(headerArr[0].trim(), headerArr[1].trim());
    }

    /**
     * Removes at most one trailing occurrence, so "100" trimmed of '0' gives "10"; trimChar
     * removes repeated occurrences.
     */
    protected String trimTrailingChar(String text, char charToTrim) {
        if (text == null)
            return null;
        if (text.equalsIgnoreCase(""))
            return text;

        String res = text;
        if (text.charAt(text.length() - 1) == charToTrim)
            res = text.substring(0, text.length() - 1);

        return res;
    }

    protected String trimLeadingChar(String text, char charToTrim) {
        if (text == null)
            return null;
        if (text.isEmpty())
            return text;

        String res = text;
        if (text.charAt(0) == charToTrim)
            res = text.substring(1);

        return res;
    }

    protected String trimNullable(String text) {
        if (text == null)
            return null;
        if (text.isEmpty())
            return text;

        return text.trim();
    }

    /**
     * The loops strip every leading and then every trailing occurrence, so "--a--" with '-' gives
     * "a"; a string made only of that character becomes "", and the isEmpty checks stop the loops
     * there.
     */
    protected String trimChar(String text, char charToTrim) {
        if (text == null)
            return null;
        if (text.isEmpty())
            return text;
        while (!text.isEmpty() && text.charAt(0) == charToTrim) {
            text = trimLeadingChar(text, charToTrim);
        }
        while (!text.isEmpty() && text.charAt(text.length() - 1) == charToTrim) {
            text = trimTrailingChar(text, charToTrim);
        }
        return text;
    }

    @SneakyThrows
    protected void finishExecution() {
        throw new AuthException("ServletExecutionFinishedException");
    }

    @SneakyThrows
    protected void writeAndFinish(HttpServletResponse res, StringBuilder buffer) {
        try {
            printObjectIfNotNull(res.getWriter(), buffer);
        } catch (IOException ex) {

        }
        throw new AuthException("ServletExecutionFinishedException: ");
    }

    protected boolean equalsIgnoreCaseNotNull(String str, String toCompare) {
        if (str != null && toCompare != null)
            return str.equalsIgnoreCase(toCompare);
        return false;
    }

    protected boolean isNull(Object obj) {
        return obj == null;
    }

    /**
     * Lets replaceEach treat a null search array as having nothing to replace.
     */
    protected int lengthOrZero(Object[] arr) {
        if (arr == null)
            return 0;
        return arr.length;
    }

    protected String toLower(String text) {
        return text.toLowerCase();
    }

    /**
     * An out-of-range index returns the whole text instead of throwing; a null text makes
     * substring throw, which is caught, so null is returned.
     */
    protected String substringFrom(String text, int index) {
        try {
            return text.substring(index);
        } catch (Exception ex) {
        }
        return text;
    }

    /**
     * Like substringFrom: bounds outside the text return it unchanged, which randomTokenOfLength
     * relies on when the requested length exceeds the hash length.
     */
    protected String substringRange(String text, int offSet, int limit) {
        try {
            return text.substring(offSet, limit);
        } catch (Exception ex) {
        }
        return text;
    }

    /**
     * Throws NullPointerException on null.
     */
    protected int lengthOf(String text) {
        return text.length();
    }

    protected int indexOfChar(String text, char substr) {
        if (text == null)
            return -1;
        return text.indexOf(substr);
    }

    protected String replaceText(String search, String new_, String text) {
        return text.replace(search, new_);
    }

    /**
     * Each pair is applied to the result of the previous one, so later searches see earlier
     * replacements. If searches is longer than replacements, each missing index throws inside the
     * try and that pair is skipped; a null main makes each replacement fail, so null is returned.
     */
    protected String replaceEach(String[] searches, String[] replacements, String main) {
        int size = lengthOrZero(searches);
        for (int index = 0; index < size; index++) {
            try {
                main = replaceText(searches[index], replacements[index], main);
            } catch (Exception ex) {
                //May be caused by searches and replacements of different length
            }
        }
        return main;
    }

    /**
     * Decodes "%3C" to "<" and "+" to a space; a malformed escape such as "%zz" makes URLDecoder
     * throw IllegalArgumentException, which is not caught here.
     */
    protected static String urlDecode(String text) {
        String encoded = "";
        try {
            encoded = URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            encoded = text;
        }
        return encoded;
    }

    /**
     * Encodes spaces as "+" and other reserved characters as %XX in UTF-8.
     */
    protected static String urlEncode(String text) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            encoded = text;
        }
        return encoded;
    }

    @SneakyThrows
    protected void throwError(String message) {
        throw new Exception(message);
    }

    /**
     * Gives "" for a missing or unreadable file and also for an empty file, because readFile
     * returns null when there are no lines.
     */
    protected String readFileOrEmpty(String filename) {
        String data = readFileByPath(filename);
        return data == null ? "" : data;
    }

    protected String readFileByPath(String path) {
        File file = new File(path);
        return readFile(file);
    }

    /**
     * Lines are joined with "\n", so the text has no trailing newline even if the file ends with
     * one; any exception returns null.
     */
    protected String readFile(File file) {
        String text = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            while (line != null) {
                if (text == null) {
                    text = line;
                } else {
                    text += "\n" + line;
                }
                line = reader.readLine();
            }
            reader.close();
        } catch (Exception e) {
            return null;
        }
        return text;
    }

    protected void writeFileByPath(String path, String text, boolean append) {
        File file = new File(path);
        writeFileText(file, text, append);
    }

    /**
     * Always writes a "\n" after text; append false replaces the file's contents. A failure is
     * printed to System.out and not rethrown.
     */
    protected void writeFileText(File file, String text, boolean append) {
        try {
            try ( //if file doesnt exist, then create it
                    FileWriter fw = new FileWriter(file, append)) {
                //Set true for append mode
                fw.write(text);
                fw.write("\n");	//Add new line
                fw.close();
            }
        } catch (Exception e) {
            System.out.println("Problem saving disk file: " + e.getMessage());
        }
    }

    protected String getRequestUri(HttpServletRequest req) {
        return req.getRequestURI();
    }

    /**
     * With an empty suffix, lastIndexOf("") equals the length, so "a/b/c.txt" gives "c.txt".
     */
    protected String extractFileName(String path) {
        return extractSegment(path, "");
    }

    /**
     * Returns the text between the last '/' and the last occurrence of suffix: ("a/b/c.txt",
     * ".txt") gives "c"; if suffix is absent, lastIndexOf returns -1 and substring throws.
     */
    protected String extractSegment(String fullPath, String suffix) {
        int index = fullPath.lastIndexOf("/");
        return fullPath.substring(index + 1, fullPath.lastIndexOf(suffix));
    }

    protected String sanitizeHtml(String html) {
        return cleanHtml(html);
    }

    /**
     * Does nothing when no dispatcher is available for the URL. Forwarding needs a response that
     * has not yet been committed, under the servlet rules.
     */
    protected void forwardTo(HttpServletRequest req, HttpServletResponse res, String url) throws ServletException, IOException {
        RequestDispatcher rd = req.getRequestDispatcher(url);
        if (rd != null) {
            rd.forward(req, res);
        }
    }

    /**
     * max must be positive, or Random.nextInt throws IllegalArgumentException.
     */
    protected int randomBelow(int max) {
        return new Random().nextInt(max);
    }

    protected int randomInt() {
        return new Random().nextInt();
    }

    protected String randomToken() {
        return randomTokenOfLength(8);
    }

    /**
     * Returns the last tokenLen hex characters of an MD5 digest, with every '0' turned into '1'. A
     * tokenLen over 32 makes the offset clamp to 0 and substringRange return the whole hash.
     */
    protected String randomTokenOfLength(int tokenLen) {
        // The long millis and the int are added as numbers before + "" makes a string, so the
        // digest input is a single decimal sum.
        String token = md5Hex(currentMillis() + randomBelow(99999) + "");
        int offset = lengthOf(token) - tokenLen;
        offset = offset < 0 ? 0 : offset;
        token = substringRange(token, offset, offset + tokenLen);
        return replaceText("o", "2", replaceText("0", "1", toLower(token)));
    }

    /**
     * BigInteger(1, …) reads the digest as a positive number, and toString(16) drops leading
     * zeros, so the loop pads back to the 32 hex digits of an MD5 digest; if the digest cannot be
     * computed, the decimal hashCode of the input is returned instead.
     */
    protected String md5Hex(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input.getBytes(), 0, input.length());
            String checksum = new BigInteger(1, messageDigest.digest()).toString(16);
            while (checksum.length() < 32)
                checksum = "0" + checksum;

            return checksum;
        } catch (Exception ex) {
            return input.hashCode() + "";
        }
    }

    /**
     * Same approach as md5Hex; "SHA" is the Java name for SHA-1, whose 20-byte digest gives 40 hex
     * digits.
     */
    protected String sha1Hex(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA");
            messageDigest.update(input.getBytes(), 0, input.length());
            String checksum = new BigInteger(1, messageDigest.digest()).toString(16);
            while (checksum.length() < 40)
                checksum = "0" + checksum;

            return checksum;
        } catch (Exception ex) {
            return input.hashCode() + "";
        }
    }

    /**
     * "1" is true; "0", "" and null are false; anything else goes to Boolean.parseBoolean, where
     * only "true" in any case is true, so "yes" is false.
     */
    protected boolean toBoolean(String value) {
        if (value == null)
            return false;
        else if (value.equals("1"))
            return true;
        else if (value.equals("0"))
            return false;
        else if (value.isEmpty())
            return false;

        return Boolean.parseBoolean(value);
    }

    protected String booleanToString(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Keeps only numeric characters and drops any fraction: "12.7kg" becomes "12.7", then "12",
     * then 12. "abc" gives 0, and text that still fails to parse, such as "1e5" or a value beyond
     * int range, also gives 0.
     */
    protected int toInt(String value) {
        if (value == null || value.isEmpty())
            return 0;
        String number = keepNumericChars(value);
        if (number.isEmpty())
            return 0;
        if (number.contains("."))
            number = number.split("\\.")[0];
        try {
            return Integer.parseInt(number);
        } catch (Exception exp) {
        }
        return 0;
    }

    /**
     * Appends the text plus a newline to the file "System.out" under the web application root, the
     * same file that redirectStdOut points the standard streams at.
     */
    protected void logToFile(String text) {
        writeFileByPath(resolvePath(getServletContext(), "System.out"), text, true);
    }

    protected void debugPrint(UserProfile usr, Object message) {
        // Prints only when the user profile has debugMode set; printException below prints in
        // every case and does not read usr.
        if (usr != null && usr.debugMode)
            System.out.println(message.toString());
    }

    protected void logException(Exception exp, UserProfile usr) {
        if (usr != null && usr.debugMode) {
            System.out.println(exp.getMessage());
            exp.printStackTrace(System.out);
        }
    }

    protected void printException(Exception exp, UserProfile usr) {
        System.out.println(exp.getMessage());
        exp.printStackTrace(System.out);
    }

    /**
     * Keeps digits, '.', 'E', 'e' and '-': "-1,234.5" becomes "-1234.5" and "$5e3" becomes "5e3";
     * null and "" are returned as they are.
     */
    protected String keepNumericChars(String txt) {
        if (txt == null)
            return txt;
        if (txt.isEmpty())
            return txt;
        txt = txt.replaceAll("[^0-9.Ee-]+", "");
        return txt;
    }

    protected String getUserAgentHeader(HttpServletRequest req) {
        return req.getHeader("User-Agent");
    }

    /**
     * Builds "browser:version- -os" from the User-Agent header, capped at 40 characters; a request
     * without that header makes toLowerCase throw NullPointerException. Matching is
     * case-insensitive on the lowercase copy, while names and versions are cut from the original
     * text.
     */
    protected String getBrowserInfo(HttpServletRequest req) {
        String uagent = req.getHeader("User-Agent");
        String agent = uagent.toLowerCase();
        String browser = "";
        String version = "";
        String os = "";
        String fullInfo = "";

        // The first matching keyword decides the OS, so "android" is checked before "linux", which
        // the same header may also contain.
        if (agent.indexOf("windows") >= 0) {
            os = "Windows";
        } else if (agent.indexOf("mac") >= 0) {
            os = "Mac";
        } else if (agent.indexOf("android") >= 0) {
            os = "Android";
        } else if (agent.indexOf("linux") >= 0) {
            os = "Linux";
        } else if (agent.indexOf("x11") >= 0) {
            os = "Unix";
        } else if (agent.indexOf("iphone") >= 0) {
            os = "IPhone";
        } else if (agent.indexOf("blackberry") >= 0) {
            os = "BlackBerry";
        } else if (agent.indexOf("bb10") >= 0) {
            os = "BlackBerry";
        } else {
            os = "Unknown";
        }

        if (agent.contains("msie")) {
            String substring = uagent.substring(uagent.indexOf("MSIE")).split(";")[0];
            browser = substring.split(" ")[0].replace("MSIE", "IE");
            version = substring.split(" ")[1];
        } else if (agent.contains("opr") || agent.contains("opera")) {
            if (agent.contains("opera")) {
                browser = (uagent.substring(uagent.indexOf("Opera")).split(" ")[0]).split("/")[0];
                version = (uagent.substring(uagent.indexOf("Version")).split(" ")[0]).split("/")[1];
            } else if (agent.contains("opr")) {
                String substring = (uagent.substring(uagent.indexOf("OPR")).split(" ")[0]).replace("/", ":").replace("OPR", "Opera");
                version = (substring.split(":")[1]);
                browser = (substring.split(":")[0]);
            }
        } else if (agent.contains("chrome")) {
            // For a "Name/1.2.3" token, '/' becomes ':', so index 0 is the name and index 1 is the
            // version.
            String substring = (uagent.substring(uagent.indexOf("Chrome")).split(" ")[0]).replace("/", ":");
            version = (substring.split(":")[1]);
            browser = (substring.split(":")[0]);
        } else if (agent.indexOf("mozilla/7.0") > -1 || agent.indexOf("netscape6") != -1 || agent.indexOf("mozilla/4.7") != -1 || agent.indexOf("mozilla/4.78") != -1 || agent.indexOf("mozilla/4.08") != -1 || agent.indexOf("mozilla/3") != -1) {
            browser = "Netscape";
        } else if (agent.contains("firefox")) {
            String substring = (uagent.substring(uagent.indexOf("Firefox")).split(" ")[0]).replace("/", ":");
            version = (substring.split(":")[1]);
            browser = (substring.split(":")[0]);
        } else if (agent.contains("bb10") && agent.contains("version")) {
            browser = uagent.substring(uagent.indexOf("BB10")).split(" ")[0];
            version = uagent.substring(uagent.indexOf("Version")).split(" ")[0].split("/")[1];
        } else if (agent.contains("safari") && agent.contains("version")) {
            browser = (uagent.substring(uagent.indexOf("Safari")).split(" ")[0]).split("/")[0];
            version = (uagent.substring(uagent.indexOf("Version")).split(" ")[0]).split("/")[1];
        } else if (agent.contains("rv")) {
            browser = "IE";
        } else {
            browser = "Browser";
        }

        // A version with more than two parts is cut to major.minor, so "120.0.6099.71" becomes
        // "120.0"; an empty version becomes a single space, as in "Browser: - -Unknown".
        if (!version.isEmpty()) {
            String[] verArr = version.split("\\.");
            if (verArr.length > 2)
                version = verArr[0] + "." + verArr[1];
        } else {
            version = " ";
        }

        //Merge browser name version in single string
        fullInfo = browser + ":" + version + "- -" + os;
        //decrease the length to 40
        if (fullInfo.length() > 40) {
            fullInfo = fullInfo.substring(0, 40);
        }
        return fullInfo;
    }

    /**
     * Also stores the remote address on usr.ipAddress. The key joins usr.timestamp, the
     * User-Agent, the Host header (cleared if it equals the remote address), an empty socket part
     * and identityKey. The result is the decimal String.hashCode of that key, which can be
     * negative; a missing Host header throws NullPointerException.
     */
    protected String computeClientHash(HttpServletRequest req, UserProfile usr) {
        //Compute Client Hash

        String hashKey = "", clientHost = "", clientSocket = "", clientAddress = "";

        String useragent = req.getHeader("User-Agent");
        clientHost = req.getHeader("host");
        clientSocket = "";
        clientAddress = req.getRemoteAddr();
        usr.ipAddress = clientAddress;

        if (clientHost.equalsIgnoreCase(clientAddress))
            clientHost = "";

        hashKey = usr.timestamp + useragent + clientHost + clientSocket + identityKey(usr, clientAddress);
        return hashKey.hashCode() + "";
    }

    /**
     * Returns the client address unchanged; a subclass can override it to change what
     * computeClientHash mixes in.
     */
    protected String identityKey(UserProfile usr, String clientAddress) {
        return clientAddress;
    }

    /**
     * The input is URL-decoded first, so "+" becomes a space. Only b, br and em survive with no
     * attributes, and other tags are dropped while their text is kept, so "<b
     * onclick=x>hi</b><i>yo</i>" gives "<b>hi</b>yo". The cleaned text is parsed again, and the
     * inner HTML of its body is returned.
     */
    protected String cleanHtml(String html) {
        Whitelist white = new Whitelist();
        white.addTags(new String[]{"br"});
        white.addTags(new String[]{"b"});
        white.addTags(new String[]{"em"});
        String cleaned = Jsoup.clean(urlDecode(html), white);
        Document d = Jsoup.parse(cleaned);
        if (d.getElementsByTag("body").isEmpty()) {
            return d.outerHtml();
        } else {
            return d.getElementsByTag("body").html();
        }
    }

    @SneakyThrows
    protected void downloadToFile(String serveraddr, String postData, File[] files, boolean debug, boolean throwError, String toFileName) {
        InputStream instr = null;
        FileOutputStream outstr = null;
        try {
            instr = openUrlStream(serveraddr, postData, files, debug, throwError);
            outstr = new FileOutputStream(toFileName);
            int c = instr.read();
            while (c != -1) {
                outstr.write(c);
                c = instr.read();
            }
        } catch (Exception ex) {
            System.out.println("Exception:Connecting to Server " + ex.getMessage());
            if (debug) {
                ex.printStackTrace(System.out);
            }
            if (throwError) {
                throw ex;
            }
        } finally {
            if (instr != null) {
                try {
                    instr.close();
                } catch (IOException ex) {
                }
            }
            if (outstr != null) {
                try {
                    outstr.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * A GET that never throws: a connection failure gives "" (openUrlStream returns null), while a
     * failure during reading gives null.
     */
    protected String fetchUrlText(String serveraddr) {
        return requestUrlText(serveraddr, null, null, false, false);
    }

    @SneakyThrows
    protected String requestUrlText(String serveraddr, String postData, File[] files, boolean debug, boolean throwError) {
        InputStream instr = null;
        InputStreamReader inputStr = null;
        BufferedReader reader = null;
        String outstr = "";
        try {
            instr = openUrlStream(serveraddr, postData, files, debug, throwError);
            if (instr == null)
                return outstr;
            inputStr = new InputStreamReader(instr);
            reader = new BufferedReader(inputStr);

            String line = reader.readLine();
            while (line != null) {
                try {
                    outstr = outstr + line;
                    line = reader.readLine();
                } catch (Exception ex) {
                    throw ex;
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception:Connecting to Server " + ex.getMessage());
            if (debug) {
                ex.printStackTrace(System.out);
            }
            if (throwError) {
                throw ex;
            }
            return null;
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException ex) {
                }
        }
        return outstr;
    }

    /**
     * Returns the response stream, or null on failure when throwError is false. Any postData or at
     * least one file makes the request a POST; with files it is sent as multipart form data.
     */
    @SneakyThrows
    protected InputStream openUrlStream(String serveraddr, String postData, File[] files, boolean debug, boolean throwError) {
        URL url;
        HttpURLConnection urlService;
        /*Connect to server*/
        try {
            if (debug)
                System.out.println("Openng:" + serveraddr);
            url = new URL(serveraddr);
            if (serveraddr.startsWith("https")) {
                urlService = (HttpsURLConnection) url.openConnection();
            } else {
                urlService = (HttpURLConnection) url.openConnection();
            }

            if (postData != null || (files != null && files.length > 0)) {//Post overrides get request
                //Setup Connection header for Post request
                urlService.setRequestMethod("POST");
                urlService.setDoOutput(true);
                if (files == null || files.length == 0) {//For Normal POST
                    urlService.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // postData is written unchanged, so the caller must pass pairs that are
                    // already URL-encoded, such as "a=1&b=x%20y".
                    OutputStreamWriter writer = new OutputStreamWriter(urlService.getOutputStream());
                    if (debug)
                        System.out.println("Writing to output stream:" + postData);
                    writer.write(postData);
                    writer.flush();
                } else {//For Multipart POST Request with files and/or parameters
                    String boundary = Long.toHexString(System.currentTimeMillis()); // Just generate some unique value.
                    String CRLF = "\r\n"; // Line separator required by multipart/form-data.
                    urlService.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    PrintWriter writer = null;
                    OutputStream output = urlService.getOutputStream();

                    try {
                        String CharSet = "UTF-8";
                        writer = new PrintWriter(new OutputStreamWriter(output, CharSet), false);

                        //Send Normal Http Parameters
                        if (postData != null && !postData.isEmpty()) {
                            // Each "name=value" pair of postData becomes one text part; a pair
                            // with no '=' makes index [1] throw, and the catch blocks below handle
                            // that error.
                            String[] parameters = postData.split("&");
                            for (String param : parameters) {
                                String pName = param.split("=")[0];
                                String pValue = param.split("=")[1];
                                writer.append("--" + boundary).append(CRLF);
                                writer.append("Content-Disposition: form-data; name=\"" + pName + "\"").append(CRLF);
                                writer.append("Content-Type: text/plain; charset=" + CharSet).append(CRLF);
                                writer.append(CRLF);
                                writer.append(pValue).append(CRLF);
                            }
                        }

                        // Each file becomes a part named "binaryFile[]", whose content type is
                        // guessed from the file name's extension.
                        for (File file : files) {
                            writer.append("--" + boundary).append(CRLF);
                            writer.append("Content-Disposition: form-data; name=\"binaryFile[]\"; filename=\"" + file.getName() + "\"").append(CRLF);
                            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(file.getName())).append(CRLF); //Guess ContentType from filename
                            writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                            writer.append(CRLF);
                            // The writer's buffered header text must reach the stream before the
                            // raw file bytes are written straight to output, or the headers would
                            // follow the content.
                            writer.flush();

                            InputStream input = null;
                            try {
                                input = new FileInputStream(file);
                                byte[] buffer = new byte[1024];
                                for (int length = 0; (length = input.read(buffer)) > 0; ) {
                                    output.write(buffer, 0, length);
                                }
                                output.flush(); // Flush before continuing with writer
                            } finally {
                                if (input != null)
                                    try {
                                        input.close();
                                    } catch (IOException logOrIgnore) {
                                    }
                            }
                            // The CRLF after the file bytes closes that part before the next
                            // boundary line.
                            writer.append(CRLF);
                        }
                        writer.append("--" + boundary + "--").append(CRLF); // End of multipart/form-data.
                        writer.flush();
                    } finally {
                        // Closing the writer also closes the connection's output stream, which
                        // completes the request body before getResponseCode sends the request and
                        // reads the reply.
                        if (writer != null) writer.close();
                    }
                }
            }

            int response = urlService.getResponseCode();
            // HttpURLConnection reports -1 when the reply is not valid HTTP; 404 and 500 are
            // rejected here, and getInputStream throws IOException for other error codes.
            if (response == -1) {
                throw (new IOException("Invalid Server Response "));
            } else if (response == HttpURLConnection.HTTP_NOT_FOUND || response == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw (new IOException("Invalid Server Response: " + response));
            }

            return urlService.getInputStream();
        } catch (MalformedURLException ex) {
            System.out.println("MalformedURLException: " + ex.getMessage());
            if (debug) {
                ex.printStackTrace(System.out);
            }
            if (throwError) {
                throw ex;
            }
        } catch (IOException ex) {
            System.out.println("IOException:Connecting to Server " + ex.getMessage());
            if (debug) {
                ex.printStackTrace(System.out);
            }
            if (throwError) {
                throw ex;
            }
        } catch (Exception ex) {
            System.out.println("Exception:Connecting to Server " + ex.getMessage());
            if (debug) {
                ex.printStackTrace(System.out);
            }
            if (throwError) {
                throw ex;
            }
        }
        return null;
    }

    /**
     * Encodes the UTF-8 bytes of the text as a single Base64 line.
     */
    @SneakyThrows
    protected String base64Encode(String org) {
        return Base64.encodeBase64String(org.getBytes("UTF-8"));
    }

    @SneakyThrows
    protected String base64Decode(String base64str) {
        return new String(Base64.decodeBase64(base64str), "UTF-8");
    }

    /**
     * Extra attributes for an HTML input tag, padded with spaces at both ends so they can be
     * placed between other attributes.
     */
    public String noAutocompleteAttributes() {
        return " autocomplete=\"off\" onpaste=\"return false\" ondrop=\"return false\" ondrag=\"return false\" oncopy=\"return false\" ";
    }

    /**
     * Sets the password only when the archive is encrypted, then extracts every entry into
     * outpath; true means success, and any failure prints its stack trace and returns false.
     */
    public boolean unzipFile(String filepath, String outpath, String pwd) {
        try {
            ZipFile zipFile = new ZipFile(filepath);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(pwd);
            }
            zipFile.extractAll(outpath);
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return false;
    }

    public String resolvePath(ServletContext context, String file) {
        // getRealPath can return null when the application does not run from an unpacked
        // directory.
        return context.getRealPath("/" + file);
    }

    /**
     * Both System.out and System.err are pointed at one append-mode, auto-flushing stream on the
     * "System.out" file; the change applies to the whole JVM, though the redirected flag belongs
     * to this instance alone.
     */
    public void redirectStdOut() {
        if (redirected)
            return;

        File output = new File(resolvePath(getServletContext(), "System.out"));
        try {
            if (!output.exists()) {
                output.createNewFile();
            }
            FileOutputStream stream = new FileOutputStream(output, true);
            System.setOut(new PrintStream(stream, true));
            System.setErr(new PrintStream(stream, true));
            redirected = true;
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Gives the user a pending notice without database details, while the time, organisation id,
     * user id, servlet name and exception message go to the log file.
     */
    public void logSqlError(SQLException ex, UserProfile usr, String page) {
        usr.setPendingNotice("Query error has occured based on the data entered");
        logToFile("\n SQL Error Time: " + nowDateTimeString() + " ClientID: " + usr.getOrgId() + " UserID: " + usr.getUserId() + "\n Servlet: " + page + "\nException: " + ex.getMessage() + "\n\n");
        if (usr.debugMode)
            ex.printStackTrace(System.out);
    }

    /**
     * Deletes every listed file that still exists and ignores failures; the list is not cleared,
     * so a later call tries the same paths again.
     */
    public void deleteTempFiles(UserProfile usr) {
        if (usr.tempFiles != null && usr.tempFiles.size() > 0) {
            for (String item : usr.tempFiles) {
                try {
                    File file = new File(item);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Any failure, such as a request that is not multipart or a part that is missing, gives null.
     */
    public String[] saveUploadedPart(HttpServletRequest req, UserProfile usr, String name) {
        try {
            Part filePart = req.getPart(name); // Retrieves <input type="file" name="file">
            return savePart(usr, filePart);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Returns {declared file name, temporary path}, or null for a null part. "my photo.jpg" is
     * saved as something like tmp/_myphoto_482913.jpg, with spaces removed and a random number
     * from 0 to 1000000 added, and the path goes into usr.tempFiles for deleteTempFiles.
     */
    public String[] savePart(UserProfile usr, Part filePart) throws IOException {
        if (filePart == null)
            return null;
        String tmpPath = resolvePath(getServletContext(), "tmp/");
        // only the name: a folder part in the declared file name must not lead out of tmp/
        String fileName = new File(getPartFileName(filePart)).getName();
        String name = fileName;
        String ext = "";
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf('.'));
            ext = fileName.substring(fileName.lastIndexOf('.'));
        }
        String tmpFile = tmpPath + File.separator + "_" + name.replace(" ", "") + "_" + (Math.round(Math.random() * 1000000)) + ext;
        filePart.write(tmpFile);
        usr.tempFiles.add(tmpFile);
        return new String[]{fileName, tmpFile};
    }

    /**
     * For a segment such as ' filename="a.png"', the text starts two characters after '=' and
     * stops one before the end, which removes both quotes and gives "a.png"; with no filename
     * segment the result is "".
     */
    public String getPartFileName(Part part) {
        for (String cd : part.getHeader("content-disposition").split(";")) {
            if (cd.trim().startsWith("filename")) {
                return cd.substring(cd.indexOf("=") + 2, cd.length() - 1);
            }
        }
        return "";
    }

    @SneakyThrows
    public String uploadImage(HttpServletRequest req, UserProfile usr, String fileItem, String LOCATION, int MAXFILESIZE, boolean debug) {
        String imgName = "";
        try {
            String[] fileArr = saveUploadedPart(req, usr, fileItem);

            if (fileArr == null) {
                if (debug)
                    throwError("Could not read uploaded file:" + fileItem);
                return imgName;
            }

            String filename = fileArr[0], fileTmpPath = fileArr[1];
            File imageFile = new File(fileTmpPath);
            long fileSize = imageFile.length();
            if (fileSize > 0) {//Read file if found

                // An oversized file is rewritten at width 400 and, if still too large, at width
                // 200; there is no further attempt after that.
                if (fileSize > MAXFILESIZE) {
                    resizeImage(imageFile, 400, 400);
                    if (imageFile.length() > MAXFILESIZE) {
                        resizeImage(imageFile, 200, 200);
                    }
                }

                // Uses the last four characters as the extension, so ".jpeg" becomes "jpeg", fails
                // the match and becomes ".png"; for a name shorter than four characters the index
                // is negative and substringFrom returns the whole name.
                int pos = lengthOf(filename) - 4;
                String ext = substringFrom(filename, pos);
                if (!ext.toLowerCase().matches("\\.(png|jpg|gif|bmp)")) {
                    ext = ".png"; // stored in a public folder: never under a name the server would run
                }
                // The name is the current millis followed by a random 0 to 1000, then the
                // extension, for example "1700000000000" + "42" + ".png".
                imgName = "" + currentMillis() + Math.round(Math.random() * 1000) + replaceText(" ", "_", ext);

                String outputPath = resolvePath(getServletContext(), "/") + "/" + LOCATION + "/" + imgName;
                if (!imageFile.renameTo(new File(outputPath))) {
                    imgName = "";
                    if (debug)
                        throwError("File not successfuly moved to destination:" + fileItem);
                }
            } else {
                if (debug) {
                    if (fileSize == -1)
                        throwError("File not successfuly uploaded:" + fileItem);
                    if (fileSize == 0)
                        throwError("File not successfuly uploaded Size 0 for :" + fileItem);
                }
                imgName = "";
            }
        } catch (Exception ex) {
            if (debug)
                throw new UploadFailedException(ex.getMessage());
        }
        return imgName;
    }

    @SneakyThrows
    public void resizeImage(File imageFile, int width, int height) {
        BufferedImage img = ImageIO.read(imageFile);
        BufferedImage thumbnail = Scalr.resize(img, Scalr.Method.SPEED, Scalr.Mode.FIT_TO_WIDTH, width, height, Scalr.OP_ANTIALIAS);
        ImageIO.write(thumbnail, "png", imageFile);
    }

    /**
     * Gives 1 minus the edit distance divided by the longer length: "kitten" and "sitting" are 3
     * edits apart with a longer length of 7, so 4/7 ≈ 0.571. Comparison ignores case, and two
     * empty strings give 1.0.
     */
    public static double similarity(String s1, String s2) {
        String longer = s1, shorter = s2;
        if (s1.length() < s2.length()) { // longer should always have greater length
            longer = s2;
            shorter = s1;
        }
        int longerLength = longer.length();
        if (longerLength == 0) {
            return 1.0; /* both strings are zero length */
        }
        return (longerLength - levenshteinDistance(longer, shorter)) / (double) (longerLength);

    }

    // Case-insensitive Levenshtein edit distance
    public static int levenshteinDistance(String s0, String s1) {
        s0 = s0.toLowerCase();
        s1 = s1.toLowerCase();
        // A single row of costs is kept: costs[j] is the distance between the first i characters
        // of s0 and the first j of s1, so memory grows only with s1's length.
        int[] costs = new int[s1.length() + 1];
        for (int i = 0; i <= s0.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= s1.length(); j++) {
                if (i == 0)
                    costs[j] = j;
                else {
                    if (j > 0) {
                        // Before it is overwritten, costs[j-1] still holds the previous row's
                        // diagonal value; lastValue is the current row's left cell and costs[j] is
                        // the cell above, and the minimum of the three plus one gives the cost
                        // when the characters differ.
                        int newValue = costs[j - 1];
                        if (s0.charAt(i - 1) != s1.charAt(j - 1))
                            newValue = Math.min(Math.min(newValue, lastValue), costs[j]) + 1;
                        costs[j - 1] = lastValue;
                        lastValue = newValue;
                    }
                }
            }
            if (i > 0)
                costs[s1.length()] = lastValue;
        }
        return costs[s1.length()];
    }

    /**
     * StringBuilder.reverse keeps surrogate pairs in order, so characters outside the basic plane
     * survive reversal; null input throws NullPointerException.
     */
    public String reverseString(String str) {
        return (new StringBuilder(str)).reverse().toString();
    }

}//Servlet Ends
