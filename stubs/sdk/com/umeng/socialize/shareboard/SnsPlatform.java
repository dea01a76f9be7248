// Stand-in for Umeng socialize's SnsPlatform: one entry of the share board, handed to the
// ShareBoardlistener with the platform the user picked.
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SnsPlatform {

    public final SHARE_MEDIA platform;
    public final String showWord;

    public SnsPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        this.showWord = platform.getShowWord();
    }
}
