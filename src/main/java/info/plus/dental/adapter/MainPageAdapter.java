/*
 * Feeds a ViewPager two fragments that the caller builds: the login page at position 0 and the
 * content list at position 1. getItem returns the same stored instances each time.
 */
package info.plus.dental.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import info.plus.dental.fragment.Fragment_Contents;
import info.plus.dental.fragment.Fragment_Login;

/**
 * 로그인 페이지, 콘텐츠리스트 페이지의 메인 페이지 Adapter
 */
public class MainPageAdapter extends FragmentPagerAdapter {

    /**
     * Parameter
     */
    int pagerCount;                     // ViewPager의 페이지 갯수
    Fragment_Login fragmentLogin;       // 로그인 페이지 Fragment
    Fragment_Contents fragmentContents; // 콘텐츠 리스트 페이지 Fragment

    public MainPageAdapter(FragmentManager fm, int p_pagerCount, Fragment_Login p_fragmentLogin, Fragment_Contents p_fragmentContents) {
        super(fm);

        pagerCount = p_pagerCount;
        fragmentLogin = p_fragmentLogin;
        fragmentContents = p_fragmentContents;
    }

    @Override
    public Fragment getItem(int p_position) {
        Fragment tmp_fragment = null;

        // Any position other than 0 or 1 returns null.
        if(p_position == 0) {
            tmp_fragment = fragmentLogin;
        } else if(p_position == 1) {
            tmp_fragment = fragmentContents;
        }

        return tmp_fragment;
    }

    @Override
    public int getCount() {
        // The page count is the caller's value. Above 2, the pager reaches positions that getItem
        // answers with null; a count of 1 leaves the content page unreachable.
        return pagerCount;
    }

}
