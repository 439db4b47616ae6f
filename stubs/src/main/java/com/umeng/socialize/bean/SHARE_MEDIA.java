// Stand-in for Umeng share's SHARE_MEDIA (not served by any registry): the share targets the app
// offers on its share board.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE
}
