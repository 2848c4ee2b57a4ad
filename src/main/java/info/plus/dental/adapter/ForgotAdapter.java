/*
 * Supplies a ViewPager with four fragments that the caller builds and passes in, together with the
 * page count. getItem returns those same stored instances every time it is asked, rather than
 * creating new fragments. Each index maps to one fragment in a fixed order.
 */
package info.plus.dental.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import info.plus.dental.fragment.Fragment_Forgot;
import info.plus.dental.fragment.Fragment_ForgotID;
import info.plus.dental.fragment.Fragment_ForgotPW;
import info.plus.dental.fragment.Fragment_NewPW;

/**
 * 아이디/비밀번호 찾기 메인 페이지의 Page adapter
 */
public class ForgotAdapter extends FragmentPagerAdapter {

    /**
     * Parameter
     */
    int pagerCount;                             // ViewPager의 항목수
    Fragment_Forgot fragmentForgot;             // 아이디/비밀번호 찾기 메인화면 Fragment
    Fragment_ForgotID fragmentForgotID;         // 아이디 찾기 Fragment
    Fragment_ForgotPW fragmentForgotPW;         // 비밀번호 찾기 Fragment
    Fragment_NewPW fragmentNewPW;               // 새로운 비밀번호 입력 Fragment

    public ForgotAdapter(FragmentManager fm, int p_pagerCount, Fragment_Forgot p_fragmentForgot, Fragment_ForgotID p_fragmentForgotID, Fragment_ForgotPW p_fragmentForgotPW, Fragment_NewPW p_fragmentNewPW) {
        super(fm);
        pagerCount = p_pagerCount;
        fragmentForgot = p_fragmentForgot;
        fragmentForgotID = p_fragmentForgotID;
        fragmentForgotPW = p_fragmentForgotPW;
        fragmentNewPW = p_fragmentNewPW;
    }

    @Override
    public Fragment getItem(int p_position) {
        Fragment tmp_fragment = null;

        // Positions run as password reset, password lookup, main page, ID lookup. This puts the
        // main page at index 2, with both password pages to its left and ID lookup to its right.
        // Any position outside 0 to 3 falls through and returns null.
        if(p_position == 0) {
            tmp_fragment = fragmentNewPW;
        } else if(p_position == 1) {
            tmp_fragment = fragmentForgotPW;
        } else if(p_position == 2) {
            tmp_fragment = fragmentForgot;
        } else if(p_position == 3) {
            tmp_fragment = fragmentForgotID;
        }

        return tmp_fragment;
    }

    @Override
    public int getCount() {
        // The count is taken from the constructor without a check. With a value above 4, the pager
        // asks getItem for positions that it answers with null.
        return pagerCount;
    }

}
