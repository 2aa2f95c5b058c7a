/* Stand-in for Tencent TRTC (LiteAVSDK_TRTC), a vendor cloud: no room service here. */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) { super(context); }
}
