package fenvaza.ivory.server.license;

import java.util.Calendar;

/**
 * Twelve-character key: a four-digit year, then month, day and year of expiry, e.g.
 * "197706152024".
 */
public class LicenseKey {
    private String key;
    private int year = 1977;
    private Calendar expiry;

    public LicenseKey(String keyTxt) {
        parseKey(keyTxt);
    }

    public String getKey() {
        return key;        
    }

    public void parseKey(String key) {
        // A key of any other length, or one that does not parse, leaves key null, so hasKey() is
        // false.
        if ((key != null) && (key.length() == 12)) {
            try {
                this.year = Integer.parseInt(key.substring(0, 4));
                setYear(this.year);
                int month = Integer.parseInt(key.substring(4, 6));
                int day = Integer.parseInt(key.substring(6, 8));
                int year = Integer.parseInt(key.substring(8, 12));

                Calendar cal = Calendar.getInstance();
                // The month is passed to Calendar as-is, so it is taken as zero-based; setExpiry
                // writes it back the same way, so the text stays consistent.
                cal.set(year, month, day);
                setExpiry(cal);

                this.key = key;
            } catch (Exception e) {
                this.key = null;
            }
        } else
            this.key = null;
    }

    public int getYear() {
        return this.year;
    }

    public void setYear(int year) {
        if (this.key == null)
            this.key = String.valueOf(year)+"        ";
        else
            this.key = String.valueOf(year)+this.key.substring(4);
        this.year = year;
    }

    public Calendar getExpiry() {
        return this.expiry;
    }

    public void setExpiry(Calendar expiry) {
        String month = twoDigits(expiry.get(Calendar.MONTH));
        String day = twoDigits(expiry.get(Calendar.DAY_OF_MONTH));
        // The year text has four digits here, so the key stays twelve characters long.
        String year = twoDigits(expiry.get(Calendar.YEAR));

        if (this.key == null)
            this.key = "    "+month+day+year;
        else
            this.key = this.key.substring(0, 4)+month+day+year;
        this.expiry = expiry;
    }

    public boolean hasKey() {
        return this.key != null;
    }

    /**
     * Years before 1981 mark the old key version; create() always writes 1977.
     */
    public boolean isOldVersion() {
        return this.year < 1981;
    }
    /**
     * Determines whether the current date is after the key's expiry date.
     *
     * @return boolean true is key has expired
     */
    public boolean isExpired() {
        Calendar now = Calendar.getInstance();
        return now.after(this.expiry);
    }

    /**
     * Number of days between the key's expiry date and the current date.
     *
     * @return int number of days left on trial key
     */
    public int daysLeft() {
        return CalendarUtils.daysBetween(this.expiry, Calendar.getInstance());
    }

    /**
     * Extend the trial key for another 30 days and save it.
     * 
     * @return true
     */
    public boolean extend(LicenseInfo license, int year, String licensePath) {
        Calendar base;
        if (hasKey())
            base = this.expiry;
        else
            base = license.getExpiry();

        // Uses this.expiry whether or not a key exists, so it needs an expiry set. A past expiry
        // restarts the 30 days from today.
        if (!this.expiry.after(Calendar.getInstance())) {
            base = Calendar.getInstance();
        }

        // This changes the Calendar in place, which may be the key's or the license's own expiry.
        base.add(Calendar.DAY_OF_MONTH, 30);

        setYear(year);
        setExpiry(base);
        // Always returns true, even if saving fails.
        LicenseManager.saveKey(this.key, licensePath);
        return true;
    }

    /**
     * Create the trial key expiring 30 days from today's date.
     *
     * @return true if key is created
     */
    public boolean create(String licensePath) {
        setYear(1977);
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_MONTH, 30);
        setExpiry(now);
        return LicenseManager.saveKey(this.key, licensePath);
    }

    /**
     * Format a date field with one or two digits to have two digits with a leading zero.
     *
     * @param date int representing the date field
     * @return String a 2-digit number
     */
    private String twoDigits(int date) {
        String str = null;
        if (date < 10)
            str = "0"+new Integer(date).toString();
        else
            str = new Integer(date).toString();
        return str;
    }

}
