/*
 * A plain hour-and-minute value; toString joins them with a colon and no zero padding, so 9:05
 * prints as 9:5.
 */
package com.melmelio.core.util;

public class Hour {

    public int hourOfDay; //24-hours clock (0 - 23)
    public int minute;

    public Hour(){
        hourOfDay=0;
        minute=0;
    }

    public Hour(int hourOfDay, int minute){
        this.hourOfDay=hourOfDay;
        this.minute=minute;
    }

    @Override
    public String toString() {
        return hourOfDay + ":" + minute;
    }
}
