package com.talritor.sm.models;

import app.api.HeaderItem;
import app.api.HeaderType;

/**
 * One message of a support thread, shown as a SUPPORT row.
 */
public class SupportResponse implements HeaderItem {
    public String username;
    public String title;
    public String text;

    @Override
    public HeaderType getType() {
        return HeaderType.SUPPORT;
    }
}
