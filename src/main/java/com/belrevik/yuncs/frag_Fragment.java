/*
 * Hosts a tab bar over a swipeable pager whose pages are built from a compressed JSON settings
 * description. addtab unpacks the Base64 text with gzdencode, walks the "settabs" array and picks
 * one child page class per entry from its "ftype", passing each page the whole decoded JSON and
 * its 1-based array index. Titles and pages are kept in two parallel lists that FragmentAdapter
 * serves by position. addtab reads v, so it must run after onCreateView; each call replaces the
 * lists and the adapter.
 */
package com.belrevik.yuncs;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class frag_Fragment extends Fragment {
    private View v;
    TabLayout mtab;
    public ViewPager mview;
    final static String RECEIVER_ACTION = "yxs_receiver_save";
    ArrayList<String> title;
    List<Fragment> list=null;
    /**
     * Not assigned in this class; the constructor ignores its js argument, so this stays empty.
     */
    public static String js="";
    List<xk_info> xk_list=null;
    private CustomViewpager mvp;

    private int pos;
    public  frag_Fragment(String js,CustomViewpager mvp,int pos){
        this.pos=pos;
        this.mvp=mvp;


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v =inflater.inflate(R.layout.setfile,container,false);
        mvp.setObjectForPosition(v,pos);
        return v;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Compresses the UTF-8 bytes with gzip and Base64-encodes them without line breaks; Base64
     * output is ASCII, so reading it as gb2312 gives the same characters. Any exception yields an
     * empty string.
     */
    public String   gzEncode(String str){
        try{
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes("utf-8"));
            gzip.close();
            byte []base64=Base64.encode(out.toByteArray(), Base64.NO_WRAP);
            return new String(base64,"gb2312");
        }catch(Exception e){
            return "";
        }
    }
    /**
     * Undoes the Base64 and gzip layers, copying 256 bytes at a time until read returns -1, and
     * reads the result as gb2312 text. Any failure, such as input that is not Base64 or not gzip
     * data, returns an empty string, which addtab's JSON parse then rejects, leaving no tabs.
     */
    public String gzdencode(String str){
        try{
            byte []base64=str.getBytes("gb2312");


            byte []gzipBytes=Base64.decode(base64, Base64.NO_WRAP);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(gzipBytes);
            GZIPInputStream gzip=new GZIPInputStream(in);
            byte[]buffer=new byte[256];
            int count;
            while((count=gzip.read(buffer))>=0){
                out.write(buffer,0,count);
            }
            return new String(out.toByteArray(),"gb2312");
        }catch (Exception err){
            return "";
        }
    }
    public  void addtab(String strjs) throws UnsupportedEncodingException {
        xk_list=new ArrayList<xk_info>();

         title=new ArrayList<String>();
        list=new ArrayList<Fragment>();
            try{
                String jstr=gzdencode(strjs);
                JSONObject json=new JSONObject(jstr);
                // A missing "settabs" or "name" throws and ends the loop; the name is read before
                // the page is created, so the pages and titles added so far still match.
                for (int i = 0; i < json.getJSONArray("settabs").length(); i++){
                    JSONObject jsoa=(JSONObject)json.getJSONArray("settabs").get(i);
                    xk_info lfo=new xk_info();
                    lfo.idx=i;
                    // An entry without "ftype" gets the default page type 0.
                    if (!jsoa.isNull("ftype"))lfo.ftype=jsoa.getInt("ftype");
                    else lfo.ftype=0;
                    lfo.na=jsoa.getString("name");
                    if (lfo.ftype==0){
                        lfo.ty="fragset";
                        // The index passed is the array position plus one, counted over skipped
                        // entries too: for ftype values [0, 9, 1] the pages get 1 and 3 and sit on
                        // tabs 0 and 1.
                        list.add(new fragset(jstr,i+1));
                    }
                    if (lfo.ftype==1 || lfo.ftype==2){
                        lfo.ty="frag_fuben";
                        list.add(new frag_fuben(jstr,i+1,lfo.ftype));
                    }
                    if (lfo.ftype==3){
                        lfo.ty="frag_wakuan";
                        list.add(new frag_wakuan(jstr,i+1,lfo.ftype));
                    }
                    if (lfo.ftype==4){
                        lfo.ty="frag_daguai";
                        list.add(new frag_daguai(jstr,i+1,lfo.ftype));
                    }
                    if (lfo.ftype==5){
                        lfo.ty="frag_jyzy";
                        list.add(new frag_jyzy(jstr,i+1,lfo.ftype));
                    }
                    // A page exists only for ftype 0 to 5, and the title and xk_list entry only
                    // with it, so titles stay with their pages.
                    if (lfo.ftype<0 || lfo.ftype>5) continue;
                    title.add(lfo.na);
                    xk_list.add(lfo);
                }
            }catch (JSONException err){
                err.printStackTrace();
            }
            // The child fragment manager nests the pages inside this fragment rather than in the
            // activity.
            FragmentAdapter fa=new FragmentAdapter(getChildFragmentManager());
            mview=v.findViewById(R.id.sview);
            mtab=v.findViewById(R.id.stab);
            mview.setAdapter(fa);
            mtab.setupWithViewPager(mview);
            mtab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });


    }
    /**
     * Per-tab record: idx is the entry's position in "settabs", and ty names the page class chosen
     * for its ftype.
     */
    class xk_info{
        String na;
        String ty;
        int ftype;
        int idx;
        int slp;
        int cmd;
        String subjs;
    }

    /**
     * Returns the prebuilt page instances instead of creating them, and relies on list and title
     * having the same length and order.
     */
    class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm); }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return title.get(position);
        }
    }


}
