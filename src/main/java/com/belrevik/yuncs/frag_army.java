/*
 * Lists the entries of an "armys" JSON array as rows with name, status, target, time, id and a
 * checkbox, and lets the user ask the host to act on one checked row. addjs stores the decoded
 * JSON in the static jsstr; a Handler loop started in onResume calls setlist, which builds the
 * adapter while the list is empty and afterwards refills the same rows through update. The save
 * button runs getsave, which confirms in a dialog and then broadcasts an Intent with action
 * RECEIVER_ACTION, "exe" set to 2 and the row id in "arg". jsstr and fid are static and so shared
 * by all instances.
 */
package com.belrevik.yuncs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class frag_army extends Fragment {
    private ListView lv;
    private Spinner sp1,sp2;
    private CheckBox ck1;
    private List<litem> mdata;
    private myadapter myadap;
    public final static String RECEIVER_ACTION = "yxs_receiver_save";
    private CustomViewpager mvp;
    public static String jsstr;
    private  int pos;
    public frag_army(CustomViewpager mvp,int pos){
        this.pos=pos;
        this.mvp=mvp;
    }
    public  void addjs(String js){

        // A null or empty argument keeps the previous jsstr.
        if (js==null || js.isEmpty())return;
        jsstr=new jmcls().gzdencode(js);
    }
    public PopupWindow popupWindow = new PopupWindow();
    private final Handler myh=new Handler();
    private String na1="",na2="",na3="",na4="",na5="";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vv= inflater.inflate(R.layout.view_list_army,container,false);
        lv=vv.findViewById(R.id.lv1);
        Button bt=vv.findViewById(R.id.savebt);
        mvp.setObjectForPosition(vv,pos);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getsave();


            }
        });
        return vv;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        // Polling: after setlist succeeds it refreshes every 10 s, otherwise it retries every 1 s.
        // Each onResume starts the loop and onPause ends it.
        myh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (setlist()) {

                    myh.postDelayed(this,10*1000);
                }else {
                    myh.postDelayed(this,1000);
                }
            }
        },1*1000);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Removing every pending message stops the polling loop; without it the runnable would
        // keep re-posting itself after the fragment leaves the screen.
        myh.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Static; the dialog's "是" button reads it when tapped, not when getsave ran, so it sends
     * whatever id the latest getsave stored.
     */
    public static String fid="";
    public String getsave() {
        fid="";
        String namen="";
        // Rows are scanned in order, and the scan stops at the first checked row or at the first
        // row with an empty name, so later rows are never considered. With rows [A unchecked, B
        // checked, C checked], fid becomes B's id and C is ignored.
        for(int idx=0;mdata!=null && idx<mdata.size();idx++) {
            litem ab=mdata.get(idx);
            if (ab.getcap().isEmpty()){
                break;
            }
            if (ab.getck()){
                fid=ab.getid();
                namen=ab.getcap();
                break;
            }
        }
        // Reached when nothing is checked, when mdata is still null, or when an empty-named row
        // came before any checked one.
        if (fid.isEmpty()){
            Toast.makeText(getActivity(),"先勾选一个，再点撤退",Toast.LENGTH_SHORT).show();
            return "";
        }
        final AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage("是否确定要撤退["+namen+"],id："+fid+"?");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent cmds=new Intent(RECEIVER_ACTION);
                cmds.putExtra("exe",2);
                cmds.putExtra("arg",fid);
                getActivity().sendBroadcast(cmds);

            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

        // Always returns an empty string; the choice reaches the host only through the broadcast.
        return "";
    }
    /**
     * Refills mdata in place so the adapter keeps the same list. A row whose id was checked before
     * the refresh stays checked.
     */
    public  void update(){
        if (jsstr==null||jsstr.isEmpty())return;
        if (mdata==null)return ;
        // Checked ids are collected before clearing, because clear drops the litem objects that
        // hold the checkbox state.
        List<String> cks=new ArrayList<>();
        for (litem ab:mdata) if (ab.getck()) cks.add(ab.getid());
        mdata.clear();
        try {
            Log.v("json:",jsstr);
            JSONObject json=new JSONObject(jsstr);

            for (int i = 0; i < json.getJSONArray("armys").length(); i++){
                JSONObject jsoa=(JSONObject)json.getJSONArray("armys").get(i);
                // getString throws when any of the five keys is missing; the loop then stops, only
                // rows read before that entry stay in the list, and the adapter is still notified.
                litem lfo=new litem(jsoa.getString("na"),jsoa.getString("sta"),jsoa.getString("mb"),jsoa.getString("time"),jsoa.getString("id"));
                lfo.setck(cks.contains(lfo.getid()));
                mdata.add(lfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myadap.notifyDataSetChanged();
    }
    /**
     * Returns false only when jsstr is null or empty, which makes the polling retry after 1 s;
     * parse errors or a missing list still return true and switch it to 10 s. A list that already
     * shows rows goes to update; otherwise mdata is rebuilt and a new adapter set, which repeats
     * on each tick while the array yields no rows.
     */
    public   boolean setlist(){
        if (jsstr==null || jsstr.isEmpty())return false;
        if (lv!=null && lv.getCount()>0) {
            update();
            return  true;
        }
        mdata= new ArrayList<>();

        try {
            Log.v("json:",jsstr);
            JSONObject json=new JSONObject(jsstr);
            for (int i = 0; i < json.getJSONArray("armys").length(); i++){
                JSONObject jsoa=(JSONObject)json.getJSONArray("armys").get(i);
                litem lfo=new litem(jsoa.getString("na"),jsoa.getString("sta"),jsoa.getString("mb"),jsoa.getString("time"),jsoa.getString("id"));
                mdata.add(lfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(lv==null) {
            // Falls back to a lookup in the activity's views when onCreateView has not set lv.
            lv = getActivity().findViewById(R.id.lv1);
        }
        try {
            if (lv!=null) {
                // The adapter gets the same list object as mdata, which is what lets update refill
                // it in place.
                myadap=new myadapter(getActivity(),mdata);
                myadap.notifyDataSetChanged();
                lv.setAdapter(myadap);
            }
        }catch (Exception e){

        }
        return  true;
    }
    /**
     * One row; ck is the checkbox state, which update carries across refreshes by matching ids.
     */
    class  litem{
        private String cap; //名字
        private String cap2; //状态
        private String cap3; //目标
        private String cap4; //时间
        private Boolean ck;
        private String id;//id
        public litem(String na,String sta,String mb,String time,String id)throws JSONException {
            this.id=id;
            this.ck=false;
            this.cap=na;
            this.cap2=sta;
            this.cap3=mb;
            this.cap4=time;
        }

        public void setcap(String cap) {
            this.cap = cap;
        }

        public void setcap2(String cap2) {
            this.cap2 = cap2;
        }

        public void setcap3(String cap3) {
            this.cap3 = cap3;
        }

        public void setcap4(String cap4) {
            this.cap4 = cap4;
        }

        public void setid(String id) {
            this.id = id;
        }

        public void setck(Boolean ck) {
            this.ck = ck;
        }
        public String getcap(){
            return cap;
        }
        public String getcap2(){return cap2;}
        public String getcap3(){
            return cap3;
        }

        public String getcap4() {
            return cap4;
        }

        public String getid(){
            return id;
        }
        public boolean getck(){return this.ck;}

    }
    class myadapter extends BaseAdapter {

        private LayoutInflater minflater;
        private List<litem> mdata;
        public  myadapter(Context context,List<litem> rdata){
            if (context==null)return ;
            this.minflater=LayoutInflater.from(context);
            this.mdata=rdata;

        }
        @Override
        public int getCount() {
            return mdata.size();
        }

        @Override
        public Object getItem(int position) {
            return mdata.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each row view is inflated once and its subviews are cached in a Viewitem stored as
            // its tag, so recycled views skip findViewById.
            Viewitem mview=null;
            if (convertView==null){
                convertView=minflater.inflate(R.layout.items_army,parent,false);
                mview=new Viewitem();
                mview.cap=convertView.findViewById(R.id.i_1);
                mview.cap2=convertView.findViewById(R.id.i_2);
                mview.cap3=convertView.findViewById(R.id.i_3);
                mview.cap4=convertView.findViewById(R.id.i_4);
                mview.ck=convertView.findViewById(R.id.ck);
                mview.id=convertView.findViewById(R.id.i_7);

                convertView.setTag(mview);
            }else{
                mview=(Viewitem )convertView.getTag();
            }
           final litem cm=mdata.get(position);
            mview.cap.setText(cm.getcap());
            mview.cap2.setText(cm.getcap2());
            mview.cap3.setText(cm.getcap3());
            mview.cap4.setText(cm.getcap4());
            mview.id.setText(cm.getid());
            // The checkbox's tag holds the id of the row its listener writes to; the listener is
            // replaced whenever that tag is not the same String object as this row's id, and the
            // new one writes into this row's litem.
            if (mview.ck.getTag()!=cm.getid())
            {
                mview.ck.setTag(cm.getid());
                mview.ck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        cm.setck(isChecked);
                    }
                });
            }
            // Runs after the listener is bound, so the change callback it may trigger writes this
            // row's own value back into cm.
            mview.ck.setChecked(cm.getck());



            return convertView;
        }
        class Viewitem{
            TextView cap,cap2,cap3,cap4,id;
            CheckBox ck;
        }

    }
}
