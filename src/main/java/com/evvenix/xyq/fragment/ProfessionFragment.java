/*
 * Grid screen listing the entries from ProfessionCache by name. Tapping one opens
 * ProfessionUniteActivity with that entry's id as the "roleid" extra. The adapter reads the
 * fragment's own list, so the grid and the click handler index the same data by position. Resume
 * and pause report this fragment's start and end to UmengUtil.
 */
package com.evvenix.xyq.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.evvenix.base.AppUtils;
import com.evvenix.base.ProfessionCache;
import com.evvenix.base.UmengUtil;
import com.evvenix.model.ProfessionModel.ProfessionMasterModel;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.ProfessionUniteActivity;

import java.util.ArrayList;

public class ProfessionFragment extends BaseFragment {

    private ArrayList<ProfessionMasterModel> professions;
    private GridView gridView;

    public ProfessionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profession, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView cattype = (TextView) rootView.findViewById(R.id.cattype);
        cattype.setText("门派选择");

        gridView = (GridView) rootView.findViewById(R.id.pro_grid);

        professions = ProfessionCache.getProfessions();

        // With a null or empty cache, neither the adapter nor the click listener is set. The grid
        // then stays empty, and getCount never runs against a null list.
        if (professions != null && professions.size() > 0) {
            ProfessionAdapter mAdapter = new ProfessionAdapter();
            gridView.setAdapter(mAdapter);

            gridView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes professions directly, which matches the cells because
                    // getItem and getView read the same list.
                    ProfessionMasterModel profesMasterModel = professions.get(position);
                    Bundle extras = new Bundle();
                    extras.putString("roleid", profesMasterModel.getId());
                    AppUtils.openActivityWithExtras(activity, ProfessionUniteActivity.class, extras);
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        UmengUtil.onFragmentStart(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengUtil.onFragmentEnd(this);
    }

    private class ProfessionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return professions.size();
        }

        @Override
        public Object getItem(int position) {
            return professions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so the click handler goes by position rather than id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A recycled view from the grid is reused, and a new cell is inflated only when none
            // is given.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                view = inflater.inflate(R.layout.gridcell, null);
            }

            ProfessionMasterModel professionItem = professions.get(position);

            TextView cell_name = (TextView) view.findViewById(R.id.cell_name);

            // If reading the name fails, the exception is caught and printed, and the cell keeps
            // its earlier text. On a recycled cell, that text is the previous entry's name.
            try {
                cell_name.setText(professionItem.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

}
