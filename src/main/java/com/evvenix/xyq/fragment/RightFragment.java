/*
 * Inflates the right-hand panel layout and does no further setup; onActivityCreated only calls
 * through to the base class.
 */
package com.evvenix.xyq.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvenix.xyq.R;

/*
 *  右侧页面
 *  
 */
public class RightFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 每个fragment对应的页面，传入xml
        return inflater.inflate(R.layout.right, null);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
}
