/*
 * Shows the rows of the "citys" array in the static JSON string jsstr as a checkable list, and
 * passes the user's choices on as broadcasts with action RECEIVER_ACTION, an int extra exe and a
 * string extra arg. addjs fills jsstr, and while the fragment is resumed a Handler runs setlist
 * every 8 seconds. The first successful setlist builds the rows and the adapter; later calls go
 * through update, which rebuilds the same list in place and keeps checks by id. The save button
 * sends exe 1 with the first checked row's cap5 after a confirm dialog, and the move button sends
 * exe 3 with typed coordinates.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class frag_city extends Fragment {
    public static final String RECEIVER_ACTION = "yxs_receiver_save";
    private Spinner sp1;
    private Spinner sp2;
    public PopupWindow popupWindow = new PopupWindow();
    private String na1 = "";
    private String na2 = "";
    private String na3 = "";
    private String na4 = "";
    private String na5 = "";
    private ListView lv = null;
    private List<litem> mdata;
    private myadapter myadap;
    private int pos =0;
    /**
     * Static, so every instance shares it. getsave clears it on each call, and the dialog's
     * positive listener reads it only when pressed.
     */
    public static String fid ="";
    private CheckBox ck1;
    private CustomViewpager mvp;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the fragment.
     */
    private final Handler myh = new Handler();
    /**
     * Static and shared by every instance. setlist and update read its "citys" array, where each
     * element needs the string keys na, lv, lm, fy, xy, time and id.
     */
    public static String jsstr;

    public frag_city(CustomViewpager vp,int pos){
        this.pos = pos;
        mvp = vp;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vv = inflater.inflate(R.layout.view_list_city, container, false);
        lv = vv.findViewById(R.id.lv1);
        Button btsave = vv.findViewById(R.id.savebt);
        // Hands the inflated view to the pager under the position given at construction.
        mvp.setObjectForPosition(vv, pos);
        btsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getsave();
            }
        });

        final Button mbtjh = vv.findViewById(R.id.movebt);
        mbtjh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ss = "";
                EditText eds = getActivity().findViewById(R.id.edxy);
                // Full-width commas become ASCII commas, so "12，34" becomes "12,34".
                ss = eds.getText().toString().replace("，",",")  ;
                // The comma must be at index 1 or later: "12,34" (index 2) passes, while ",5"
                // (index 0) and text with no comma (-1) show the toast and stop.
                if(ss.indexOf(",")<1){
                    Toast.makeText(getActivity(), "坐标输入的格式不对", Toast.LENGTH_SHORT).show();
                    return;
                }
                // "0,0" passes the comma check but is never broadcast.
                if(!ss.isEmpty() && !ss.equals("0,0")){
                    Intent it = new Intent(RECEIVER_ACTION);
                    it.putExtra("exe", 3);
                    it.putExtra("arg", ss);
                    getActivity().sendBroadcast(it);
                }
            }
        });
        return vv;
    }
    /**
     * One list row: the constructor takes the values of na, lv, lm, fy, xy, time and id, in that
     * order, as cap through cap6 and id.
     */
    class litem {
        private String cap ;
        private String cap2 ;
        private String cap3;
        private String cap4 ;
        private String cap5 ;
        private String cap6 ;
        private String id;
        /**
         * Set by the row checkbox. update builds new litem objects and carries each check over by
         * id.
         */
        private Boolean ck = false;
        public litem(String ss,String ss2,String ss3,String ss4,String ss5,String ss6,String ids) throws JSONException{
            id = ids;
            cap=ss;
            cap2=ss2;
            cap3=ss3;
            cap4=ss4;
            cap5=ss5;
            cap6=ss6;
        }
        public void setcap(String ss){cap=ss;}
        public void setcap2(String ss){cap2=ss;}
        public void setcap3(String ss){cap3=ss;}
        public void setcap4(String ss){cap4=ss;}
        public void setcap5(String ss){cap5=ss;}
        public void setcap6(String ss){cap6=ss;}
        public void setid(String i){id=i;}
        public void setck(Boolean b){ck=b;}
        public String getcap(){return cap;}
        public String getcap2(){return cap2;}
        public String getcap3(){return cap3;}
        public String getcap4(){return cap4;}
        public String getcap5(){return cap5;}
        public String getcap6(){return cap6;}
        public String getid(){return id;}
        public boolean getck(){return ck;}
    }
    /**
     * Null or empty input leaves jsstr as it was. Otherwise it is replaced with the output of the
     * jmcls decode, which the next setlist tick picks up.
     */
    public void addjs(String js){
        if(js!=null && !js.isEmpty()){
            jsstr=new jmcls().gzdencode(js);
        }
    }
    class myadapter extends BaseAdapter {
        private LayoutInflater minflater;
        private List<litem> mdata;
        public myadapter(Context context, List<litem> data) {
            // With a null context, minflater and mdata both stay null.
            if(context==null) return;
            minflater = LayoutInflater.from(context);
            mdata = data;
        }
        @Override
        public int getCount() {
            return mdata.size();
        }
        @Override
        public Object getItem(int arg0) {
            return mdata.get(arg0);
        }
        @Override
        public long getItemId(int arg0) {
            return arg0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Viewitem viewitem=null;
            if(convertView==null){
                convertView = minflater.inflate(R.layout.items_city, parent,false);
                viewitem=new Viewitem();
                viewitem.cap= convertView.findViewById(R.id.i_1);
                viewitem.cap2= convertView.findViewById(R.id.i_2);
                viewitem.cap3= convertView.findViewById(R.id.i_3);
                viewitem.cap4= convertView.findViewById(R.id.i_4);
                viewitem.cap5= convertView.findViewById(R.id.i_5);
                viewitem.cap6= convertView.findViewById(R.id.i_6);
                viewitem.ck=convertView.findViewById(R.id.ck);
                viewitem.id= convertView.findViewById(R.id.i_7);
                convertView.setTag(viewitem);
            }else{
                viewitem=(Viewitem) convertView.getTag();
            }
            final litem item = mdata.get(position);
            viewitem.cap.setText(item.getcap());
            viewitem.cap2.setText(item.getcap2());
            viewitem.cap3.setText(item.getcap3());
            viewitem.cap4.setText(item.getcap4());
            viewitem.cap5.setText(item.getcap5());
            viewitem.cap6.setText(item.getcap6());
            viewitem.id.setText(item.getid());

            // The checkbox is tagged with its row's id, and a new listener bound to this row's
            // item is attached only when the tag differs. The listener writes each change back
            // into the item's ck.
            if(viewitem.ck.getTag() !=item.getid()){
                viewitem.ck.setTag(item.getid());
                viewitem.ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.setck(isChecked);
                    }
                });
            }
            // The listener is already attached at this point, so setChecked also writes the state
            // back into item.
            viewitem.ck.setChecked(item.getck());
            return convertView;
        }
        class Viewitem{
            TextView cap,cap2,cap3,cap4,cap5,cap6,id;
            CheckBox ck;
        }
    }

    /**
     * Uses the first checked row that comes before any row with an empty cap5, and returns "" on
     * every path.
     */
    public String getsave(){
        fid = "";
        String ss= "";
        for (int i = 0; mdata != null && i < mdata.size(); i++) {
            final litem li = mdata.get(i);
            // A row with an empty cap5 ends the search, so rows after it are never used.
            if(li.getcap5().isEmpty()){
                //这行说明，结束了，
                break;
            }
            if(li.getck()){
                //开始取数据；
                fid=li.getcap5();
                // With cap "A", cap3 "B" and cap5 "10,20", the dialog asks about "[B]A" at
                // "10,20".
                ss="["+ li.getcap3()+"]"+li.getcap();
                break;
            }
        }
        // No checked row was found, so the user is told to check one first and no dialog is shown.
        if(fid.isEmpty()){
            Toast.makeText(getActivity(), "先勾选一个主城，再点进攻", Toast.LENGTH_SHORT).show();
            return "";
        }
        AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage("是否确定要讨伐"+ss+",坐标:"+fid+"?");
        builder.setPositiveButton("是",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent it = new Intent(RECEIVER_ACTION);
                it.putExtra("exe", 1);
                it.putExtra("arg", fid);
                getActivity().sendBroadcast(it);
            }
        });
        builder.setNegativeButton("否",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
        return "";
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Returns false only while jsstr is null or empty. Otherwise it returns true, even when
     * parsing fails part way.
     */
    public boolean setlist() {
        if (jsstr == null || jsstr.isEmpty()) {
            return false;
        }
        // Once the list shows rows, it refreshes in place instead of building a new list and
        // adapter.
        if(lv != null && lv.getCount()>0){
            update();
            return true;
        }
        // A new list is built here. On a JSONException, the rows added before the failing element
        // stay in it.
        mdata = new ArrayList<>();
        try {
            Log.v("json:", jsstr);
            JSONObject oo= new JSONObject(jsstr);
            for (int i = 0; i < oo.getJSONArray("citys").length(); i++) {
                JSONObject o=(JSONObject) oo.getJSONArray("citys").get(i);
                litem li = new litem(o.getString("na"),o.getString("lv"),o.getString("lm"),o.getString("fy"),o.getString("xy"),o.getString("time"),o.getString("id"));
                mdata.add(li);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When onCreateView has not run yet, the list is looked up in the activity's view tree.
        if(lv==null){
            lv = getActivity().findViewById(R.id.lv1);
        }
        try{
            if(lv != null) {
                myadap = new myadapter(getActivity(), mdata);
                myadap.notifyDataSetChanged();
                lv.setAdapter(myadap);
            }
        }catch(Exception ee){

        }
        return true;
    }
    public void delpost() {
    }
    /**
     * Does nothing until setlist has created mdata. It also relies on myadap having been built by
     * setlist over this same list object.
     */
    public void update() {
        if (jsstr == null || jsstr.isEmpty() || mdata == null) {
            return;
        }
        // The ids of checked rows are saved first, because the rows are replaced with new litem
        // objects whose ck starts false.
        List<String> cks = new ArrayList<>();
        for (litem li : mdata) if (li.getck()) cks.add(li.getid());
        mdata.clear();
        try {
            Log.v("json:", jsstr);
            JSONObject oo= new JSONObject(jsstr);
            for (int i = 0; i < oo.getJSONArray("citys").length(); i++) {
                JSONObject o=(JSONObject) oo.getJSONArray("citys").get(i);
                litem li = new litem(o.getString("na"),o.getString("lv"),o.getString("lm"),o.getString("fy"),o.getString("xy"),o.getString("time"),o.getString("id"));
                li.setck(cks.contains(li.getid()));
                mdata.add(li);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter holds a reference to this same list, so clearing and refilling it and then
        // notifying is enough to redraw.
        myadap.notifyDataSetChanged();
    }
    @Override
    public void onResume() {
        // The runnable reposts itself every 8000 ms, with the first run after 1000 ms. onPause
        // removes it, and the next onResume starts it again.
        Runnable myr = new Runnable() {
            @Override
            public void run() {
                // The return value is ignored, so the loop keeps polling even while jsstr is still
                // empty.
                setlist();
                myh.postDelayed(this, 8000);
            }
        };
        myh.postDelayed(myr, 1000);
        super.onResume();
    }
    @Override
    public void onPause() {
        // Passing null removes every pending callback and message on myh, which stops the 8-second
        // loop.
        myh.removeCallbacksAndMessages(null);
        super.onPause();
    }
    @Override
    public void onStart() {
        super.onStart();
    }

}
