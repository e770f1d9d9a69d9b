package com.yahoo.platform.mobile.messaging.smart;

import com.yahoo.platform.mobile.push.Log;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * Default Time Based Smart Notification Processor
 */
public class TimeBasedSmartNotificationProcessor implements YISmartNotificationProcessor {
    @Override
    public YSmartNotification.YSmartNotificationTriggerInfo process(YSmartNotification smartNotification) {
        YSmartNotification.YSmartNotificationTriggerInfo triggerInfo;

        long triggerTime = -1;
        try {
            // A missing "meta" object or "smart" string throws JSONException, which leaves
            // triggerTime at -1 and so yields UNKNOWN.
            String smart = smartNotification.getJsonPayload().getJSONObject("meta").getString("smart");
            if (Log.sLevel <= 3) Log.d("TimeBasedProcessor", "smart info is " + smart);
            if (smart.length() > 0) {
                char firstChar = smart.charAt(0);

                // An unrecognized first character, or a string shorter than the format's fixed
                // part, leaves triggerTime at -1.
                switch (firstChar) {
                    case 'I':
                        // 1. Parsing Immediate Time Format
                        if (smart.length() == 1) {
                            triggerTime = parseImmediateTime();
                        }
                        break;
                    case 'L':
                        // 2. Parsing Local Time Trigger Format: L[h1][h2][m1][m2][t1]...
                        if (smart.length() >= 5) {
                            triggerTime = parseLocalTime(smart);
                        }
                        break;
                    case 'G':
                        // 3. Parsing GMT Time Trigger Format: G[y1][y2][M1][M2][D1][D2][h1][h2][m1][m2][t1]...
                        if (smart.length() >= 11) {
                            triggerTime = parseGMTtime(smart);
                        }
                        break;
                    case 'W':
                        // 4. Parsing Window Time Format: W[h1][h2][m1][m2][h3][h4][m3][m4][t1]...
                        // h1, h2: start time; h3, h4: end time;
                        if (smart.length() >= 9) {
                            triggerTime = parseWindowTime(smart);
                        }
                        break;
                }
            } else {
                if (Log.sLevel <= 5) Log.w("TimeBasedProcessor", "Empty smart info");
            }
        } catch (JSONException e) {
            if (Log.sLevel <= 5) Log.w("TimeBasedProcessor", "JSONException while processing smart notification");
        }

        // Both a real time and 0 (out of date) count as a successful parse and are wrapped with
        // the time-based constructor; only -1 falls through to UNKNOWN.
        if (triggerTime != -1) {
            if (Log.sLevel <= 4)  {
                if (triggerTime != 0) {
                    Log.i("TimeBasedProcessor", "Process smart notification successfully, trigger time is " + triggerTime);
                } else {
                    Log.i("TimeBasedProcessor", "Process smart notification successfully, this notification is out of date");
                }
            }
            triggerInfo = new YSmartNotification.YSmartNotificationTriggerInfo(triggerTime);
        } else {
            if (Log.sLevel <= 4)  Log.i("TimeBasedProcessor", "Unable to process smart notification");
            triggerInfo = new YSmartNotification.YSmartNotificationTriggerInfo(YSmartNotification.TriggerType.UNKNOWN);
        }
        return triggerInfo;
    }

    private static long parseImmediateTime() {
        if (Log.sLevel <= 3) Log.d("TimeBasedProcessor", "parseImmediateTime()");
        long triggerTime = System.currentTimeMillis();
        return triggerTime;
    }


    /**
     * Reads HHmm from characters 1–4 and treats anything after them as TTL minutes. For example,
     * "L0930" means 09:30 with the default 1440-minute TTL, and "L093090" means 09:30 with a
     * 90-minute TTL.
     */
    private static long parseLocalTime(String smartInfoString) {
        long triggerTime = -1;
        String localHourString = smartInfoString.substring(1, 3);
        String localMinuteString = smartInfoString.substring(3, 5);
        String ttlString = null;
        if (smartInfoString.length() > 5) {
            ttlString = smartInfoString.substring(5, smartInfoString.length());
        }
        try {
            int localHour = Integer.valueOf(localHourString).intValue();
            int localMinute = Integer.valueOf(localMinuteString).intValue();
            // A TTL that is negative or not numeric throws NumberFormatException, which the catch
            // below turns into -1.
            int ttlMinute = getTTLminutefromTTLstring(ttlString);

            if (isValidTime(Calendar.HOUR_OF_DAY, localHour) && isValidTime(Calendar.MINUTE, localMinute)) {
                long currentTime = System.currentTimeMillis();
                triggerTime = getTriggerTimeForTTL(currentTime, localHour, localMinute, ttlMinute);
                if (Log.sLevel <= 3)
                    Log.d("TimeBasedProcessor", "parseLocalTime(), hour is " + localHour + ", minute is " + localMinute + ", ttl is " + ttlMinute);
            } else {
                if (Log.sLevel <= 5)
                    Log.w("TimeBasedProcessor", "parseLocalTime(), invalid time, hour is " + localHour + ", minute is " + localMinute);
            }
        } catch (NumberFormatException e) {
            if (Log.sLevel <= 5)
                Log.w("TimeBasedProcessor", "NumberFormatException while parsing local time based smart notification");
            return triggerTime;
        }
        return triggerTime;
    }

    /**
     * With no TTL suffix the result is 1440 (one day), and values above 1440 are clamped to it, so
     * "3000" gives 1440. A negative value throws so that callers return -1.
     */
    private static int getTTLminutefromTTLstring(String ttlString) throws NumberFormatException {
        int ttlminute = 24 * 60;
        if (ttlString != null) {
            ttlminute = Integer.valueOf(ttlString).intValue();
            if (ttlminute < 0) {
                if (Log.sLevel <= 5)
                    Log.w("TimeBasedProcessor", "ttl minute is " + ttlminute + ", ttl value should not be < 0");
                throw new NumberFormatException("ttl value < 0");
            } else if (ttlminute > 24 * 60) {
                ttlminute = 24 * 60;
            }
        }
        return ttlminute;
    }

    /**
     * Picks today's HH:mm:00 if now is no later than HH:mm:59 today, otherwise tomorrow's
     * HH:mm:00. That time is returned only if it lies within ttlMinute of now; otherwise 0 is
     * returned. For example, at 10:00 with a target of 09:30 the choice is tomorrow's 09:30, 1410
     * minutes away: a 60-minute TTL gives 0, while the default 1440 returns it.
     */
    private static long getTriggerTimeForTTL(long currTime, int hour, int minute, int ttlMinute) {
        long triggerTime = 0;
        long ttlTime = convertMinutesToMilliseconds(ttlMinute);
        long localTimeToday = getTodayTimeByCalendar(hour, minute, 0);
        long localTimeTomorrow = getTomorrowTimeByCalendar(hour, minute, 0);
        long localTimePivot = getTodayTimeByCalendar(hour, minute, 59);
        // The 59-second pivot lets a request made during the target minute itself resolve to
        // today's HH:mm:00, which is a few seconds in the past, instead of jumping to tomorrow.
        long initialTime = currTime <= localTimePivot ? localTimeToday : localTimeTomorrow;
        // The comparison is strict, so a target exactly ttlMinute away yields 0.
        if (currTime + ttlTime > initialTime) {
            triggerTime = initialTime;
            if (currTime <= localTimeToday) {
                if (Log.sLevel <= 3)
                    Log.d("TimeBasedProcessor", "getTriggerTimeForTTL(), trigger at today, hour is " + hour + ", minute is " + minute);
            } else {
                if (Log.sLevel <= 3)
                    Log.d("TimeBasedProcessor", "getTriggerTimeForTTL(), trigger at tomorrow, hour is " + hour + ", minute is " + minute);
            }
        }
        return triggerTime;
    }


    /**
     * Characters 1–2 are the year within 2000–2099, followed by month, day, hour and minute, two
     * digits each, in GMT; anything after character 10 is expiry minutes.
     */
    private static long parseGMTtime(String smartInfoString) {
        long triggerTime = -1;
        String GMTyearString = "20" + smartInfoString.substring(1, 3);
        String GMTmonthString = smartInfoString.substring(3, 5);
        String GMTdateString = smartInfoString.substring(5, 7);
        String GMThourString = smartInfoString.substring(7, 9);
        String GMTminuteString = smartInfoString.substring(9, 11);
        String expireTTLString = null;
        if (smartInfoString.length() > 11) {
            expireTTLString = smartInfoString.substring(11, smartInfoString.length());
        }
        try {
            int GMTyear = Integer.valueOf(GMTyearString).intValue();
            int GMTmonth = Integer.valueOf(GMTmonthString).intValue();
            int GMTdate = Integer.valueOf(GMTdateString).intValue();
            int GMThour = Integer.valueOf(GMThourString).intValue();
            int GMTminute = Integer.valueOf(GMTminuteString).intValue();

            // compute expire time for this notification
            int expireTTLminute = 0;
            if (expireTTLString != null) {
                expireTTLminute = Integer.valueOf(expireTTLString).intValue();
                if (expireTTLminute < 0) {
                    if (Log.sLevel <= 5)
                        Log.w("TimeBasedProcessor", "ttl minute is " + expireTTLminute + ", ttl value should not be < 0");
                    throw new NumberFormatException("ttl value < 0");
                }
            }


            // Day of month is checked only against 1–31, so a day past the end of a shorter month
            // is accepted, and the lenient Calendar rolls it into the following month.
            if (isValidTime(Calendar.YEAR, GMTyear) && isValidTime(Calendar.MONTH, GMTmonth) && isValidTime(Calendar.DAY_OF_MONTH, GMTdate)
                    && isValidTime(Calendar.HOUR_OF_DAY, GMThour) && isValidTime(Calendar.MINUTE, GMTminute)) {
                long currTime = System.currentTimeMillis();
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                // The month in the string is 1-based, while Calendar months are 0-based, hence the
                // -1.
                calendar.set(GMTyear, GMTmonth - 1, GMTdate, GMThour, GMTminute, 0);
                long validPostTime = calendar.getTimeInMillis();
                calendar.set(GMTyear, GMTmonth - 1, GMTdate, GMThour, GMTminute, 59);
                long validPostTimePivot = calendar.getTimeInMillis();
                // Until the end of the target minute (second 59) the notification is scheduled for
                // the start of that minute.
                if (currTime <= validPostTimePivot) { // not expired
                    triggerTime = validPostTime;
                    if (Log.sLevel <= 3)
                        Log.d("TimeBasedProcessor", "parseGMTtime(), trigger at GMT year " + GMTyear + ", month " + GMTmonth + ", day " + GMTdate + ", hour " + GMThour + ", minute " + GMTminute);
                } else { // expired
                    long expireTimeDuration = convertMinutesToMilliseconds(expireTTLminute);
                    // For example, with a 30-minute expiry, a check 10 minutes after the pivot
                    // fires now, while a check 40 minutes after it returns 0.
                    if (currTime < validPostTimePivot + expireTimeDuration) { // still within the expire window
                        triggerTime = currTime;
                        if (Log.sLevel <= 3)
                            Log.d("TimeBasedProcessor", "parseGMTtime(), trigger at current time");
                    } else {
                        triggerTime = 0;
                    }
                }
            } else {
                if (Log.sLevel <= 5)
                    Log.w("TimeBasedProcessor", "parseGMTtime(), invalid time, year is " + GMTyear + ", month is " + GMTmonth + ", day is " + GMTdate + ", hour is " + GMThour + ", minute is " + GMTminute);
            }
        } catch (NumberFormatException e) {
            if (Log.sLevel <= 5)
                Log.w("TimeBasedProcessor", "NumberFormatException while parsing GMT time based smart notification");
            return triggerTime;
        }
        return triggerTime;
    }


    /**
     * Characters 1–4 give the window start and 5–8 the window end, both as local HHmm, and any
     * rest is TTL minutes. For example, "W09001700" spans 09:00:00 to 17:00:59 today: a time
     * inside it fires now, and a time outside it waits for the next 09:00, bounded by the TTL.
     */
    private static long parseWindowTime(String smartInfoString) {
        long triggerTime = -1;
        String startTimeHourString = smartInfoString.substring(1, 3);
        String startTimeMinuteString = smartInfoString.substring(3, 5);
        String endTimeHourString = smartInfoString.substring(5, 7);
        String endTimeMinuteString = smartInfoString.substring(7, 9);
        String ttlString = null;
        if (smartInfoString.length() > 9) {
            ttlString = smartInfoString.substring(9, smartInfoString.length());
        }

        try {
            int startTimeHour = Integer.valueOf(startTimeHourString).intValue();
            int startTimeMinute = Integer.valueOf(startTimeMinuteString).intValue();
            int endTimeHour = Integer.valueOf(endTimeHourString).intValue();
            int endTimeMinute = Integer.valueOf(endTimeMinuteString).intValue();
            int ttlMinute = getTTLminutefromTTLstring(ttlString);

            if (!isValidTime(Calendar.HOUR_OF_DAY, startTimeHour) || !isValidTime(Calendar.MINUTE, startTimeMinute)
                    || !isValidTime(Calendar.HOUR_OF_DAY, endTimeHour) || !isValidTime(Calendar.MINUTE, endTimeMinute)) {
                if (Log.sLevel <= 5)
                    Log.w("TimeBasedProcessor", "parseWindowTime(), invalid time, start hour is " + startTimeHour +
                            ", start minute is " + startTimeMinute + ", end hour is " + endTimeHour + ", endMinute is " + endTimeMinute);
            } else {
                long startTime = getTodayTimeByCalendar(startTimeHour, startTimeMinute, 0);
                long endTime = getTodayTimeByCalendar(endTimeHour, endTimeMinute, 59);
                // A window whose start is later than its end, such as one crossing midnight, is
                // rejected and leaves triggerTime at -1.
                if (startTime > endTime) {
                    if (Log.sLevel <= 3)
                        Log.d("TimeBasedProcessor", "parseWindowTime(), start time is later than end time");
                } else {
                    long currTime = System.currentTimeMillis();
                    if (currTime < startTime || currTime > endTime) {
                        // For example, at 18:00 with the default TTL the result is tomorrow's
                        // 09:00; with a TTL under 900 minutes the result is 0.
                        triggerTime = getTriggerTimeForTTL(currTime, startTimeHour, startTimeMinute, ttlMinute);
                    } else {
                        triggerTime = currTime;
                    }
                }
                if (Log.sLevel <= 3)
                    Log.d("TimeBasedProcessor", "parseWindowTime(), start hour is " + startTimeHour + ", start minute is " + startTimeMinute + ", end hour is " + endTimeHour + ", endMinute is " + endTimeMinute + ", ttlMinute is " + ttlMinute);
            }
        } catch (NumberFormatException e) {
            if (Log.sLevel <= 5)
                Log.w("TimeBasedProcessor", "NumberFormatException while parsing window time based smart notification");
            return triggerTime;
        }
        return triggerTime;
    }

    private static long getTodayTimeByCalendar(int hourOfDay, int minute, int second) {
        Calendar todayCalendar = getCalendarForToday(hourOfDay, minute, second);
        long todayTimeInMillisecond = todayCalendar.getTimeInMillis();
        return todayTimeInMillisecond;
    }

    /**
     * Keeps the current date and milliseconds from the default-zone Calendar and overwrites only
     * the hour, minute and second.
     */
    private static Calendar getCalendarForToday(int hourOfDay, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar;
    }

    private static long getTomorrowTimeByCalendar(int hourOfDay, int minute, int second) {
        Calendar tomorrowCalendar = getCalendarForTomorrow(hourOfDay, minute, second);
        long tomorrowTimeInMillisecond = tomorrowCalendar.getTimeInMillis();
        return tomorrowTimeInMillisecond;
    }

    private static Calendar getCalendarForTomorrow(int hourOfDay, int minute, int second) {
        Calendar calendar = getCalendarForToday(hourOfDay, minute, second);
        // Adding one DATE keeps the clock fields and carries over month and year ends.
        calendar.add(Calendar.DATE, 1);
        return calendar;
    }

    private static final long convertMinutesToMilliseconds(int minutes) {
        // The long literal makes the product long-valued; for example, 1440 minutes gives
        // 86,400,000 ms.
        return 60 * 1000L * minutes;
    }

    private static boolean isValidTime(int field, int time) {
        // Fields without a case, and values outside the listed ranges, are invalid; years must lie
        // in 2014–2046.
        boolean isValid = false;
        switch (field) {
            // currently does not consider leap year
            case Calendar.YEAR:
                if (time >= 2014 && time <= 2046) isValid = true;
                break;
            case Calendar.MONTH:
                if (time >= 1 && time <= 12) isValid = true;
                break;
            case Calendar.DAY_OF_MONTH:
                if (time >= 1 && time <= 31) isValid = true;
                break;
            case Calendar.HOUR_OF_DAY:
                if (time >= 0 && time <= 23) isValid = true;
                break;
            case Calendar.MINUTE:
                if (time >= 0 && time <= 59) isValid = true;
                break;
        }
        return isValid;
    }
}
