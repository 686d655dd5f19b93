/*
 * Compares the channel name from ObtezoUtils against two fixed channel strings. A null name
 * matches neither, and isBannerHiddenChannel is true when either one matches.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

public class ChannelChecker
{
    public static boolean isXinghuoChannel()
    {
        String channel = ObtezoUtils.getChannelName();
        return channel != null && channel.compareTo("cn_afanti_xinghuo") == 0;
    }
    
    public static boolean isZhedaChannel()
    {
        String channel = ObtezoUtils.getChannelName();
        return channel != null && channel.compareTo("cn_afanti_zheda") == 0;
    }

    /**
     * The partner channels (xinghuo, zheda), whose builds show no banners.
     */
    public static boolean isBannerHiddenChannel()
    {
        return isXinghuoChannel() || isZhedaChannel();
    }
}
