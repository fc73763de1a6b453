/*
 * Holds one record: a hash, a name, a date as a long and an enable flag, all set by the
 * constructor and publicly mutable.
 */
package ru.eltero.android;

public class MyHard {

    public String hash;
    public String name;
    public long date;
    public boolean enable;

    MyHard(String hash, String name, long date, boolean enable)
    {
        this.hash = hash;
        this.name = name;
        this.date = date;
        this.enable = enable;
    }
}
