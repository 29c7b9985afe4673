package com.taobao.tair.etc;

/**
 * Server address and expire time conversions.
 */
public class TairUtil {
    private static final int MAX_RELATIVE_EXPIRE = 30 * 24 * 3600;

    /**
     * "a.b.c.d:port" to the server id used in routing tables: the port in the high 32 bits, the
     * address bytes a, b, c, d from the lowest byte up.
     */
    public static long hostToLong(String host) {
        int colon = host.lastIndexOf(':');
        String[] parts = host.substring(0, colon).split("\\.");
        long ip = 0;
        for (int i = 3; i >= 0; i--) {
            ip = (ip << 8) | (Integer.parseInt(parts[i]) & 0xff);
        }
        long port = Long.parseLong(host.substring(colon + 1));
        return (port << 32) | ip;
    }

    /**
     * The reverse of hostToLong.
     */
    public static String idToAddress(long id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append((id >> (8 * i)) & 0xff).append(i < 3 ? "." : ":");
        }
        return sb.append(id >>> 32).toString();
    }

    /**
     * An expire time above 30 days is taken as an absolute time in seconds and turned into the
     * seconds left (at least 1); smaller values are already relative and stay.
     */
    public static int getDuration(int expire) {
        if (expire > MAX_RELATIVE_EXPIRE) {
            int left = expire - (int) (System.currentTimeMillis() / 1000);
            return left > 0 ? left : 1;
        }
        return expire;
    }
}
