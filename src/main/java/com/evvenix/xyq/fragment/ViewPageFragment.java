/*
 * Hosts a ViewPager whose pages come from the fragments list through PageAdapter, plus two header
 * buttons that open the sliding activity's left or right menu. Page changes are forwarded to one
 * optional PageSelectedListener set by the owner. isFirstPage and isLastPage read the pager's
 * current item, so they need onCreateView to have run first. The buttons are wired in
 * onActivityCreated, after the views exist.
 */
package com.evvenix.xyq.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.SlidingActivity;

import java.util.ArrayList;

/*
 * 内容页面的父Fragment
 * */
public class ViewPageFragment extends Fragment{

    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private PageAdapter pagerAdapter;
    private ViewPager pager;
    private Button showLeftButton;
    private Button showRightButton;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 每个fragment对应的页面，传入xml
        View rootView = inflater.inflate(R.layout.view_pager, null);
        
        showLeftButton = (Button)rootView.findViewById(R.id.showLeft);
        showRightButton = (Button)rootView.findViewById(R.id.showRight);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        // getFragmentManager is the manager this fragment itself belongs to, so the pages are
        // added there and not to a child manager.
        pagerAdapter = new PageAdapter(getFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int index) {
                // Only the index is forwarded; without a listener, page changes are ignored.
                if(pageListener != null){ pageListener.onPageSelected(index); }
            }
        });
        return rootView;
    }
    
    // pager切换监听器
    public interface PageSelectedListener{
        public void onPageSelected(int index);
    }

    /**
     * Holds at most one listener: a later call replaces the earlier one, and null turns forwarding
     * off.
     */
    private PageSelectedListener pageListener;
    public void setOnPageChangeListener(PageSelectedListener listener){
        pageListener = listener;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                // The host activity must be a SlidingActivity, or the cast throws.
                SlidingActivity sliding = (SlidingActivity)getActivity();
                sliding.toggle();
            }
        });
        showRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
            	SlidingActivity sliding = (SlidingActivity)getActivity();
            	sliding.showRightMenu();
            }
        }); 
    }
 
    // 是否为第一页
    public boolean isFirstPage(){
        return pager.getCurrentItem() == 0;
    }
    // 是否为最后一页
    public boolean isLastPage(){
        // With an empty fragments list this compares against -1, so it is false for the pager's
        // item 0.
        return pager.getCurrentItem() == fragments.size() - 1;
    }
    
    /* 适配器 */
    public class PageAdapter extends FragmentPagerAdapter{
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            return fragments.size();
        }
        @Override
        public Fragment getItem(int position) {
            // A position past the end falls back to the first fragment instead of throwing; for
            // example, with two fragments, position 3 returns the fragment at index 0.
            return position < fragments.size() ? fragments.get(position) : fragments.get(0);
        }
    }
    
}
