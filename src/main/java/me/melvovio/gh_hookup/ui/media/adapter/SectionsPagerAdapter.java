/*
 * Supplies the five tabs of a shared-items screen: media, documents, links, locations and
 * contacts. The owner creates the adapter with empty lists and passes each category's SharedModel
 * list in through the public setters. The pager then calls getCount, getPageTitle and getItem, and
 * getItem hands the list held for that tab to the matching fragment's newInstance. Titles are
 * picked by index in TAB_TITLES, while fragments are picked by the MediaOrganizedListActivity
 * position constants, so the two orders must agree.
 */
package me.melvovio.gh_hookup.ui.media.adapter;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import me.melvovio.gh_hookup.MediaOrganizedListActivity;
import me.melvovio.gh_hookup.R;
import me.melvovio.gh_hookup.ui.media.SharedContactsFragment;
import me.melvovio.gh_hookup.ui.media.SharedDocumentFragment;
import me.melvovio.gh_hookup.ui.media.SharedLinksFragment;
import me.melvovio.gh_hookup.ui.media.SharedLocationFragment;
import me.melvovio.gh_hookup.ui.media.SharedMediaFragment;
import me.melvovio.gh_hookup.util.model.SharedModel;

@SuppressWarnings("FieldCanBeLocal")
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Indexed by pager position, and its length is the page count, so a new tab needs a title here
     * and a case in getItem.
     */
    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.txt_media, R.string.txt_documents, R.string.txt_links, R.string.txt_location, R.string.txt_contacts};

    private final Context mContext;

    /**
     * Each list starts empty, so a tab built before its setter runs gets an empty list.
     */
    private List<SharedModel> sharedMediaList;
    private List<SharedModel> sharedDocumentList;
    private List<SharedModel> sharedLinksList;
    private List<SharedModel> sharedLocationList;
    private List<SharedModel> sharedContactList;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        // Only the visible page's fragment is moved to RESUMED; the other pages stay STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        sharedMediaList = new ArrayList<>();
        sharedDocumentList = new ArrayList<>();
        sharedLinksList = new ArrayList<>();
        sharedLocationList = new ArrayList<>();
        sharedContactList = new ArrayList<>();
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position yet, so
        // a list set after that tab's fragment exists does not reach it. A position that matches
        // none of the four constants gets the media fragment.
        switch (position) {
            case MediaOrganizedListActivity.POSITION_DOCUMENT:
                return SharedDocumentFragment.newInstance(getSharedDocumentList());
            case MediaOrganizedListActivity.POSITION_LINK:
                return SharedLinksFragment.newInstance(getSharedLinksList());
            case MediaOrganizedListActivity.POSITION_LOCATION:
                return SharedLocationFragment.newInstance(getSharedLocationList());
            case MediaOrganizedListActivity.POSITION_CONTACT:
                return SharedContactsFragment.newInstance(getSharedContactList());
            default:
                return SharedMediaFragment.newInstance(getSharedMediaList());
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // An index outside TAB_TITLES throws ArrayIndexOutOfBoundsException; getCount keeps the
        // pager in range.
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }

    private List<SharedModel> getSharedMediaList() {
        return sharedMediaList;
    }

    /**
     * Keeps the caller's list reference; it is read only when the media fragment is next created.
     */
    public void setSharedMediaList(List<SharedModel> sharedMediaList) {
        this.sharedMediaList = sharedMediaList;
    }

    private List<SharedModel> getSharedDocumentList() {
        return sharedDocumentList;
    }

    public void setSharedDocumentList(List<SharedModel> sharedDocumentList) {
        this.sharedDocumentList = sharedDocumentList;
    }

    private List<SharedModel> getSharedLinksList() {
        return sharedLinksList;
    }

    public void setSharedLinksList(List<SharedModel> sharedLinksList) {
        this.sharedLinksList = sharedLinksList;
    }

    private List<SharedModel> getSharedLocationList() {
        return sharedLocationList;
    }

    public void setSharedLocationList(List<SharedModel> sharedLocationList) {
        this.sharedLocationList = sharedLocationList;
    }

    private List<SharedModel> getSharedContactList() {
        return sharedContactList;
    }

    public void setSharedContactList(List<SharedModel> sharedContactList) {
        this.sharedContactList = sharedContactList;
    }
}
