package com.talvato.android.quinoa.lib;

/**
 * Time units. X.numMs(n) is n units of X in milliseconds, X.asSeconds(n) n units of X in seconds
 * and X.fromSeconds(s) s seconds in units of X.
 */
public enum TimeConstants
{
    MILLISECOND(1),
    SECOND(1000),
    MINUTE(60 * 1000),
    HOUR(60 * 60 * 1000),
    DAY(24 * 60 * 60 * 1000);

    private final double ms;

    TimeConstants(double ms)
    {
        this.ms = ms;
    }

    public long numMs()
    {
        return (long) ms;
    }

    public long numMs(long n)
    {
        return (long) (n * ms);
    }

    public long asSeconds(long n)
    {
        return (long) (n * ms / 1000);
    }

    public long fromSeconds(long seconds)
    {
        return (long) (seconds * 1000 / ms);
    }
}
