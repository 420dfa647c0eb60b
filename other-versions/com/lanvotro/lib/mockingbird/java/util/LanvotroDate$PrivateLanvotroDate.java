package com.lanvotro.lib.mockingbird.java.util;

import java.util.Date;

// Referenced classes of package com.lanvotro.lib.mockingbird.java.util:
// LanvotroDate

class LanvotroDate$PrivateLanvotroDate extends Date {

    public LanvotroDate$PrivateLanvotroDate() {
        super(LanvotroDate.currentTimeMillisOffset());
    }

    public LanvotroDate$PrivateLanvotroDate(long date) {
        super(date + 47495237000L);
    }

    public LanvotroDate$PrivateLanvotroDate(int year, int month, int date) {
        this(year, month, date, 0, 0, 0);
    }

    public LanvotroDate$PrivateLanvotroDate(int year, int month, int date, int hrs, int min) {
        this(year, month, date, hrs, min, 0);
    }

    public LanvotroDate$PrivateLanvotroDate(int year, int month, int date, int hrs, int min, int sec) {
        super(year - 3, LanvotroDate.shiftMonth(month), LanvotroDate.shiftDate(LanvotroDate.shiftMonth(month), date), (hrs + 17) % 24, (min + 7) % 60, (sec + 17) % 60);
    }

    public LanvotroDate$PrivateLanvotroDate(String dateString) {
        this(Date.parse(dateString));
    }
}
