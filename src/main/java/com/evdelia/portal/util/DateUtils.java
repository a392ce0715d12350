/*
 * Static date helpers built on Calendar and SimpleDateFormat. They shift the current or a given
 * date by whole days, format and parse in the yyyy-MM-dd pattern, and count calendar days between
 * two instants in the local time zone. Each call creates its own formatter, so no formatter is
 * shared between threads.
 */
package com.evdelia.portal.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtils {
	private static final Logger log = LoggerFactory.getLogger(DateUtils.class);

	public static final String sdfyyyyMMdd = "yyyy-MM-dd";
	public static final String sdfyyyyMMddHHmmss = "yyyy-MM-dd HH:mm:ss";
	
	
	/**
	 * Adds the given number of days to now (a negative number goes back). Year, month and day are
	 * joined with dashes and no zero padding, so the fifth day of the third month ends in -3-5.
	 * Calendar months start at 0, which is why 1 is added.
	 */
	public static String getAfterDate(int date) {
		Calendar calendar=Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, date);
		//获取date天后的日期
		int year=calendar.get(Calendar.YEAR);
		int month=calendar.get(Calendar.MONTH)+1;
		int day=calendar.get(Calendar.DAY_OF_MONTH);
		return String.format("%s-%s-%s",year,month,day);
	}
	
	/**
	 * Parses with the yyyy-MM-dd pattern, so the result is local midnight and any trailing time
	 * text is ignored by parse. A parse failure becomes a RuntimeException without the cause.
	 */
	public static Date toDateYMDHMS(String str) {  
        SimpleDateFormat sdf = new SimpleDateFormat(sdfyyyyMMdd);  
        try {  
            return sdf.parse(str);  
        } catch (ParseException e) {  
        	throw new RuntimeException("格式化时间失败");
        }  
    } 
	
	/**
	 * Returns an empty string for null instead of throwing.
	 */
	public static String toStringYMD(Date date) {
        if(date == null){
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(sdfyyyyMMdd);
        return sdf.format(date);
    }
	
	/**
     * 获取指定日期
     * @param now 指定时间
     */
    public static String getDesignDateStr(Date now,String format,int day) {
        // A null now falls back to the current time. Calendar.DATE rolls the month and year as
        // needed, so adding 1 to the last day of a month gives the first day of the next.
        Calendar calendar = Calendar.getInstance();
        if (null != now) {
            calendar.setTime(now);
        }
        calendar.add(Calendar.DATE,day);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(calendar.getTime());
    }
	

    /**
     * 获取指定格式转化的Date，直接指定转化，不进行字符串处理
     */
    public static Date getDesignDate(Date now,String format,int day) {

        // Applies the same shift as getDesignDateStr but returns the Date itself, so format has no
        // effect on the result.
        Calendar calendar = Calendar.getInstance();
        if (null != now) {

            calendar.setTime(now);
        }
        calendar.add(Calendar.DATE, day);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = calendar.getTime();

        return date;
    }
    
    public static Long getDifferenceTime(Date date1, Date date2) {

        Calendar c = Calendar.getInstance();
        Calendar c1 = Calendar.getInstance();
         
        c.setTime(date1);
        c1.setTime(date2);
        
        // 按本地时区的毫秒数整除一天，得到相差的天数
        long d1=(date1.getTime()+c.get(Calendar.ZONE_OFFSET)+c.get(Calendar.DST_OFFSET))/(1000*60*60*24);
        long d2=(date2.getTime()+c1.get(Calendar.ZONE_OFFSET)+c1.get(Calendar.DST_OFFSET))/(1000*60*60*24);
        // Example: date1 at 23:00 and date2 at 01:00 on the next local day give 1, though they are
        // only two hours apart. If date2 is earlier, the count is negative. A null argument fails
        // at setTime.
        return d2-d1;
    }
    /**
     * Prints the date two days ahead, then today's date, then the day count between now and that
     * parsed date, which comes out as 2.
     */
    public static void main(String[] args) {
    	String vipEndDate = DateUtils.getAfterDate(2);
        System.out.println(vipEndDate);
        Date date2 = DateUtils.toDateYMDHMS(vipEndDate);
        String startDate = DateUtils.toStringYMD(new Date());
        
        System.out.println(startDate);
        Long differenceTime = DateUtils.getDifferenceTime(new Date(), date2);
        System.out.println(differenceTime);
	}
}
