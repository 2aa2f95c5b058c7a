/*
 * Chooses which roster participants to request video for by taking people in roster order up to
 * maxCount at 180p. A roster with exactly one person gets 360p. Content roster entries matching
 * the content sender's ID are then appended at 180p. A maxCount of 0 returns an empty list and
 * logs it, so no content is requested either.
 */
package com.elleno.talk;

import com.valvirex.sdk.otf.LayoutElement;
import com.valvirex.sdk.otf.LayoutPolicy;
import com.valvirex.sdk.otf.ResolutionRatio;
import com.elleno.util.Logger;

import java.util.ArrayList;
import java.util.List;

import vulture.module.call.sdk.CallSdkJniListener;

public class VideoLayoutMax implements LayoutPolicy.LayoutBuilder {
    /**
     * The default cap when the no-arg constructor is used.
     */
    private int maxCount = 5;

    public VideoLayoutMax() {}

    public VideoLayoutMax(int max) {
        maxCount = max;
    }

    @Override
    public List<LayoutElement> compute(LayoutPolicy layoutPolicy) {
        List<LayoutElement> layoutElements = new ArrayList<>();
        // Only exactly 0 short-circuits; a negative value makes Math.min negative, so no people
        // are added unless the roster has one person.
        if (maxCount == 0) {
            Logger.t("RtcThird", "layout compute empty");
            return layoutElements;
        }

        CallSdkJniListener.PostRosterInfo rosterInfo = layoutPolicy.getRosterInfo();
        if (rosterInfo != null) {
            List<CallSdkJniListener.MiniRosterInfo> rosterElements = rosterInfo.getPeopleRosterElements();
            if (rosterElements != null && rosterElements.size() > 0) {
                //valid info
                compute(rosterElements, layoutElements);
            }
            rosterElements = rosterInfo.getContentRosterElements();
            if (rosterElements != null && rosterElements.size() > 0) {
                computeContent(rosterInfo.getContentSenderPid(), rosterElements, layoutElements);
            }
        }
        // Logs the final count, people and content together.
        Logger.t("RtcThird", "layout compute: " + layoutElements.size());
        return layoutElements;
    }

    private void compute(List<CallSdkJniListener.MiniRosterInfo> rosterElements, List<LayoutElement> layoutElements) {
        // A single person bypasses maxCount and gets the higher 360p resolution.
        if (rosterElements.size() == 1) {
            LayoutElement layoutElement = new LayoutElement();
            layoutElement.setParticipantId(rosterElements.get(0).getParticipantId());
            layoutElement.setResolutionRatio(ResolutionRatio.RESO_360P_NORMAL);
            layoutElements.add(layoutElement);
        } else {
            // Example: with maxCount 5, a roster of 8 yields the first 5 entries and a roster of 3
            // yields all 3.
            int min = Math.min(maxCount, rosterElements.size());
            for (int i = 0; i < min; i ++) {
                //默认是从接口返回数据>第1位开始取.
                //人数到达上限以后就不再取了.
                LayoutElement layoutElement = new LayoutElement();
                layoutElement.setParticipantId(rosterElements.get(i).getParticipantId());
                layoutElement.setResolutionRatio(ResolutionRatio.RESO_180P_NORMAL);
                layoutElements.add(layoutElement);
            }
        }
    }

    private void computeContent(int contentSenderPid, List<CallSdkJniListener.MiniRosterInfo> rosterElements, List<LayoutElement> layoutElements) {
        // A sender ID of 0 adds nothing. Otherwise each content entry with that ID is appended,
        // outside the maxCount cap.
        if (contentSenderPid != 0) {
            int min = rosterElements.size();
            for (int i = 0; i < min; i++) {
                if (rosterElements.get(i).getParticipantId() == contentSenderPid) {
                    LayoutElement layoutElement = new LayoutElement();
                    layoutElement.setParticipantId(rosterElements.get(i).getParticipantId());
                    layoutElement.setResolutionRatio(ResolutionRatio.RESO_180P_NORMAL);
                    layoutElements.add(layoutElement);
                }
            }
        }
    }
}
