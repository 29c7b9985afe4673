package com.taobao.tair.etc;

import java.io.Serializable;

/**
 * A counter value: the transcoder writes it in the counter form that the server increments.
 */
public class IncData implements Serializable {
    private static final long serialVersionUID = 4591210350587271402L;

    /**
     * TairTranscoder writes count as a 4-byte int and decodes it back as a plain Integer, not an
     * IncData.
     */
    private int count;

    public IncData(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
