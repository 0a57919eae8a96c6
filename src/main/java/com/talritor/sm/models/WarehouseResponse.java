package com.talritor.sm.models;

/**
 * A warehouse: its address and opening hours for the seven days of the week. Times are minutes
 * since midnight; 0 means unset.
 */
public class WarehouseResponse {
    public String address;
    public String addressComment;
    public int day1Start;
    public int day1End;
    public int day2Start;
    public int day2End;
    public int day3Start;
    public int day3End;
    public int day4Start;
    public int day4End;
    public int day5Start;
    public int day5End;
    public int day6Start;
    public int day6End;
    public int day7Start;
    public int day7End;
    public String scheduleComment;
}
