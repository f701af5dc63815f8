/*
 * Stand-in for the maker's library de.bramezo.util, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.util;

/**
 * Small helpers.
 */
public class Utilities
{
    /**
     * Compares dotted numeric versions: positive when b is the newer one, negative when a is,
     * 0 when both are the same. A missing part counts as 0.
     */
    public static int compareVersions(String a, String b)
    {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++)
        {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int res = Long.compare(Long.parseLong(sb), Long.parseLong(sa));
            if(res != 0)
            {
                return res;
            }
        }
        return 0;
    }
}
