/*
 * Shows single-choice lists, either from a caller's items or as a directory browser, and reports
 * the picked entry through SPChoiceCallback. listSubFiles fills mItems and the root and current
 * directories, build and setSingleChoiceItems display them, and a tap reaches onClosePopup through
 * SPPopup.onClick and close. In browser mode, picking a file returns its absolute path. Picking a
 * directory, a storage label or [..] opens a fresh SPPopupChoice for that path, carrying over the
 * callback, root and suffix filter.
 */
package com.garvira.comm.view;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SPPopupChoice extends SPPopup {
    private SPChoiceCallback mCallback = null;
    private CharSequence[] mItems = null;
    /**
     * Both stay null for plain lists, which is how onClosePopup tells the two modes apart.
     */
    private String mRootDir = null;
    private String mCurrentDir = null;
    private String[] mSuffixes = null;

    protected SPPopupChoice(SPChoiceCallback callback) {
        // No SPPopupClosedListener is set, so results go only through mCallback.
        super(null);
        mCallback = callback;
    }

    public static SPPopupChoice singleChoice(Context context, CharSequence title, CharSequence[] items, int selected, SPChoiceCallback callback) {
        SPPopupChoice choice = new SPPopupChoice(callback);
        choice.mItems = items;
        choice.build(context, title, null, null,
                null, "取消", null)
                .setSingleChoiceItems(items, selected, choice)
                .show();
        return choice;
    }

    public static SPPopupChoice choiceFile(Context context, String[] suffixes, SPChoiceCallback callback) {
        SPPopupChoice choice = new SPPopupChoice(callback);
        // A null root makes listSubFiles pick its default root, which also becomes the dialog
        // title.
        choice.listSubFiles(null, null, suffixes);
        choice.build(context, choice.mRootDir, null, null,
                null, "取消", null)
                .setSingleChoiceItems(choice.mItems, 0, choice)
                .show();
        return choice;
    }

    private void listSubFiles(String root, String currentSubDir, String[] suffixes) {
        mSuffixes = suffixes;
        // Without an external card path the root is the internal SD card path; otherwise it is
        // "/", which lists the two storage labels.
        if (TextUtils.isEmpty(root) || root.equals("/"))
            mRootDir = SPFileUtil.getExtSdCardPath(null) == null ? SPFileUtil.getSdCardPath() : "/";
        else
            mRootDir = root;
        mCurrentDir = TextUtils.isEmpty(currentSubDir) ? mRootDir : currentSubDir;
        if (mCurrentDir.equals("/")) {
            mItems = new String[2];
            mItems[0] = "[内部存储]";
            mItems[1] = "[SD 卡]";
        } else {
            List<String> filelist = new ArrayList<String>();
            File[] files = new File(mCurrentDir).listFiles();
            File fchild;
            String filename;
            boolean found;

            if (files != null) {
                for (File file : files) {
                    // Names with a leading dot and unreadable entries are skipped; directories are
                    // shown in brackets.
                    if (file.getName().startsWith(".") || !file.canRead() ) continue;
                    fchild = file;
                    if (fchild.isDirectory()) {
                        filename = "[" + file.getName() + "]";
                        filelist.add(filename);
                    } else if (fchild.isFile()) {
                        // With a non-empty suffix list, a file is kept when its name ends with, or
                        // wildcard-matches, any entry, and it is added once at the first hit. With
                        // no list, every file is kept.
                        if (mSuffixes != null && mSuffixes.length > 0) {
                            found = false;
                            for (int i = 0; i < mSuffixes.length; ++i) {
                                if (file.getName().endsWith(mSuffixes[i])
                                        || SPStringUtil.wildcardMatches(file.getName(), mSuffixes[i])) {
                                    filelist.add(file.getName());
                                    found = true;
                                    break;
                                }
                            }
                            if (found) continue;
                        } else
                            filelist.add(file.getName());
                    }
                }
            }
            // Natural String order puts bracketed directories between names, e.g. "Zeta.txt" <
            // "[docs]" < "a.txt", because '[' sits between upper and lower case letters. [..] is
            // inserted after sorting so it stays first, and only below the root.
            Collections.sort(filelist);
            if (!mRootDir.equals(mCurrentDir)) {
                filelist.add(0, "[..]");
            }
            mItems = filelist.toArray(new String[filelist.size()]);
        }
    }

    @Override
    protected void onClosePopup(int which) {
        // Button results are negative (the cancel button gives -2) and are dropped here, as are
        // out-of-range indices.
        if (mItems == null || which < 0 || which >= mItems.length || mCallback == null)
            return;
        if (TextUtils.isEmpty(mRootDir) || TextUtils.isEmpty(mCurrentDir)) {
            mCallback.OnPopupChoicedIndex(which, mItems[which]);
            return;
        }
        String filename = mItems[which].toString();
        File file;
        // Brackets are stripped before resolving, so "[docs]" under /a becomes /a/docs.
        if (filename.startsWith("[") && filename.endsWith("]"))
            file = new File(mCurrentDir + "/" + filename.substring(1, filename.length() - 1));
        else
            file = new File(mCurrentDir + "/" + filename);

        if (file.isFile()) {
            mCallback.OnPopupChoicedIndex(which, file.getAbsolutePath());
            return;
        }
        String subdir = null;
        if (filename.equals("[内部存储]"))
            subdir = SPFileUtil.getSdCardPath();
        else if (filename.equals("[SD 卡]"))
            subdir = SPFileUtil.getExtSdCardPath(null);
        else if (filename.equals("[..]"))
            subdir = (mCurrentDir.equals(SPFileUtil.getSdCardPath())
                    || mCurrentDir.equals(SPFileUtil.getExtSdCardPath(null))) ? mRootDir : (new File(mCurrentDir).getParent());
        else if (file.isDirectory())
            subdir = file.getAbsolutePath();
        if (subdir != null) {
            SPPopupChoice newone = new SPPopupChoice(mCallback);
            newone.listSubFiles(mRootDir, subdir, mSuffixes);
            // onClick already dismissed the previous dialog, so each navigation step replaces it
            // with a new popup on the same context. The new popup is titled with the new path and
            // preselects the first item.
            newone.build(mDialog.getContext(), subdir, null, null,
                    null, "取消", null)
                    .setSingleChoiceItems(newone.mItems, 0, newone)
                    .show();
        }
    }

    /**
     * The interface of Choice callback while popup closed.
     */
    public interface SPChoiceCallback {
        /**
         * whichItem is the list index. choiceItem is the item text for plain lists, or the
         * absolute path of a chosen file in browser mode.
         */
        public void OnPopupChoicedIndex(int whichItem, CharSequence choiceItem);
    }
}
