package com.talritor.sm.models;

import java.util.Date;

/**
 * A message or purchase row. type -1 marks the load-more placeholder, whose messageId is the
 * smallest id loaded so far. linkId is the id of the linked item, kept as text.
 */
public class SMMessage {
    public long messageId;
    public Date received;
    public int type;
    public boolean is_purchase;
    public String linkId;
    public String text;
}
