/*
 * Chooses which roster participants to request video for: only people whose participant ID appears
 * in fitArray, in roster order, up to five. Each is requested at 180p, or 360p when exactly one
 * matches. Content roster entries whose ID equals the content sender's ID are then appended at
 * 180p. A null or empty fitArray yields an empty list, content included.
 */
package com.elleno.talk;

import com.valvirex.sdk.otf.LayoutElement;
import com.valvirex.sdk.otf.LayoutPolicy;
import com.valvirex.sdk.otf.ResolutionRatio;

import java.util.ArrayList;
import java.util.List;

import vulture.module.call.sdk.CallSdkJniListener;

public class VideoLayoutFit implements LayoutPolicy.LayoutBuilder {
    /**
     * Allowed participant IDs; the order of the result follows the roster, not this array.
     */
    private int[] fitArray;

    /**
     * Leaves fitArray null, so compute returns an empty list.
     */
    public VideoLayoutFit() {}

    public VideoLayoutFit(int[] array) {
        fitArray = array;
    }

    @Override
    public List<LayoutElement> compute(LayoutPolicy layoutPolicy) {
        List<LayoutElement> layoutElements = new ArrayList<>();
        if (fitArray == null || fitArray.length == 0) return layoutElements;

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
        return layoutElements;
    }

    /**
     * For each roster entry the whole array is scanned, so an ID listed twice in fitArray adds
     * that participant twice, and both copies count toward the cap of five. The labelled break
     * leaves both loops at once.
     */
    private void compute(List<CallSdkJniListener.MiniRosterInfo> rosterElements, List<LayoutElement> layoutElements) {
        outer:
        for (int i = 0; i < rosterElements.size(); i ++) {
            //默认是从接口返回数据>第1位开始取.
            //人数到达上限以后就不再取了.
            for (int j = 0; j < fitArray.length; j ++) {
                if (rosterElements.get(i).getParticipantId() == fitArray[j]) {
                    LayoutElement layoutElement = new LayoutElement();
                    layoutElement.setParticipantId(rosterElements.get(i).getParticipantId());
                    layoutElement.setResolutionRatio(ResolutionRatio.RESO_180P_NORMAL);
                    layoutElements.add(layoutElement);
                    if (layoutElements.size() == 5) break outer;
                }
            }
        }
        // A lone match is requested at 360p; for example, one matched ID out of a roster of eight
        // gets 360p.
        if (layoutElements.size() == 1) {
            layoutElements.get(0).setResolutionRatio(ResolutionRatio.RESO_360P_NORMAL);
        }
    }

    /**
     * A sender ID of 0 adds nothing. Otherwise every matching content entry is appended with no
     * cap, so the list may exceed five.
     */
    private void computeContent(int contentSenderPid, List<CallSdkJniListener.MiniRosterInfo> rosterElements, List<LayoutElement> layoutElements) {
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
