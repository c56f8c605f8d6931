/*
 * Edits one list of settings strings for the entry of the static JSON js whose "ty" matches the
 * type given at construction. onActivityCreated calls setlist, which loads the spinner choices and
 * the list rows from that entry's comma-separated fields. The add button checks the typed level
 * and attack value against a table of minimums, then puts the spinner value and the three fields,
 * joined by hyphens, at the top of the list. The delete button removes checked rows after
 * confirmation. The save button turns the list into JSON through getsave and broadcasts it with
 * the extra "save".
 */
package com.belrevik.yuncs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

public class frag_daguai extends Fragment {
    public static final String RECEIVER_ACTION = "yxs_receiver_save";
    private EditText ed1,ed2,ed3;
    private Spinner sp1;
    public ListView lv;
    public PopupWindow popupWindow = new PopupWindow();
    private String na1 = "";
    private String na2 = "";
    private String na3 = "";
    private String na4 = "";
    private String na5 = "";
    private List<litem> mdata;
    private myadapter myadap;
    private int zone ;
    private int fty ;
    /**
     * Static, so a newly constructed instance replaces the text every other instance reads in
     * setlist.
     */
    public static String js ;
    private CheckBox ck1;
    /**
     * Holds the same view that onCreateView returns.
     */
    private View vv;

    /**
     * js must not be null, because setlist calls isEmpty on it.
     */
    public frag_daguai(String jss,int zones,int ty){
        js=jss;
        zone=zones;
        fty=ty;
        Log.v("buyselljs:",js);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vv = inflater.inflate(R.layout.view_list_daguai, container, false);
        lv = vv.findViewById(R.id.lv);
        sp1 = vv.findViewById(R.id.sp1);
        ed1 = vv.findViewById(R.id.edlv);
        ed2 = vv.findViewById(R.id.edgj);
        ed3 = vv.findViewById(R.id.edch);

        Button btsave = vv.findViewById(R.id.savebt);
        btsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sa = getsave();
                Intent it = new Intent(RECEIVER_ACTION);
                it.putExtra("save", sa);
                getActivity().sendBroadcast(it);
                Toast.makeText(getActivity(), "保存设置", Toast.LENGTH_SHORT).show();
            }
        });
        Button btadd = vv.findViewById(R.id.addbt);
        btadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sy;
                // Minimum attack for each level from 0 to 5. Level 6 and above use the last value.
                int[] galv={30000,50000,110000,130000,170000,200000,300000};
                try {
                    int iylv = Integer.parseInt(ed1.getText().toString());
                    int igjl = Integer.parseInt(ed2.getText().toString());
                    // Example: level 2 needs at least galv[2] = 110000, so an attack of 100000
                    // shows the warning, and level 7 needs 300000.
                    int inlv =galv[6];
                    if(iylv < 6){
                        inlv = galv[iylv];
                    }
                    if(igjl < inlv){
                        sy = "你设置打怪物等级" + (iylv+1) +"以上的怪物，攻击最低要大于"+inlv+",否则会找不到怪！";
                        Toast.makeText(getActivity(), sy, Toast.LENGTH_LONG).show();
                        return;
                    }
                }catch(Exception ee){
                    sy = "等级和攻击力需要输入数字！";
                    Toast.makeText(getActivity(), sy,Toast.LENGTH_LONG).show();
                    return;
                }
                // Example: spinner value "X" with fields 3, 150000 and 5 gives "X-3-150000-5".
                final String sd = sp1.getSelectedItem().toString() + "-" + ed1.getText() +"-" + ed2.getText() +"-" + ed3.getText();
                int inum =0;
                for(int i =0 ;i<mdata.size();i++){
                    litem item = mdata.get(i);
                    // Duplicates are matched ignoring case, and a match stops the add.
                    if(item.cap.equalsIgnoreCase(sd)){
                        Toast.makeText(getActivity(), "已经有重复的添加了，先删除原来的", Toast.LENGTH_LONG).show();
                        inum =1;
                        break;
                    }
                }
                if(inum == 0){
                    try{
                        litem li = new litem(sd);
                        // New entries go to index 0, so they appear first and come first in
                        // getsave.
                        mdata.add(0,li);
                        myadap.notifyDataSetChanged();
                        Toast.makeText(getActivity(), "添加成功！", Toast.LENGTH_SHORT).show();
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        });
        Button btdel = vv.findViewById(R.id.delbt);
        btdel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int inum =0;
                for(int i =0 ;i<mdata.size();i++){
                    litem item = mdata.get(i);
                    if(item.getck()){
                        inum=inum+1;
                    }
                }
                if(inum==0){
                    Toast.makeText(getActivity(), "请选择要删除的列表勾起来", Toast.LENGTH_LONG).show();
                    return;
                }
                // Nothing is removed until the positive button is pressed, and the rows checked at
                // that moment are the ones removed.
                if(inum>0){
                    AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
                    builder.setTitle("提示");
                    builder.setMessage("你确定要删除这"+inum+"条记录吗?");
                    builder.setNegativeButton("否",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setPositiveButton("是",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Walks from the end, so removing a row never shifts the index of a
                            // row not yet visited.
                            for(int i =mdata.size()-1;i>=0;i--){
                                litem item = mdata.get(i);
                                if(item.getck()){
                                    mdata.remove(i);
                                    myadap.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
        this.vv = vv;
        return vv;
    }
    public String getsave(){
        String ss1="";
        String ss= "";
        // Stops at the first empty entry. A comma follows every entry except the one at the last
        // list index, and the one left when it stops early is cut after the loop.
        for (int i = 0; i < mdata.size(); i++) {
            //对list进行操作
            final litem item = mdata.get(i);
            // An empty entry ends the saved string, so entries after it are left out.
            if(item.getcap().isEmpty()){
                break;
            }
            if(i==mdata.size()-1){
                ss = ss + item.getcap() ;
            }else{
                ss = ss + item.getcap() + ",";
            }
        }
        if(ss.endsWith(",")) ss = ss.substring(0, ss.length()-1);
        // With na1 "p" and entries "a","b" the result is {"savelist":[{"p":"a,b"}]}. Both values
        // are quoted as JSON strings, so a typed quote or backslash is escaped.
        ss1="{" + JSONObject.quote(na1) +":" + JSONObject.quote(ss) +"}";
        ss="{\"savelist\":[" + ss1 +"]}";
        return ss;
    }
    /**
     * One saved entry. Only the one-argument constructor sets ck, so every row built here starts
     * unchecked.
     */
    class litem {
        private Boolean ck ;
        private String cap;
        private String nub;
        private String id;
        public litem(String ss) throws JSONException{
            cap=ss;
            ck=false;
        }
        public litem(){
        }
        public void setcap(String ss){cap=ss;}
        public void setck(Boolean s){ck=s;}
        public String getcap(){return cap;}
        public boolean getck(){return ck;}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v("produce:", "CALL setlist");
        setlist();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Always replaces mdata with a new list before parsing, so entries added but not saved are
     * lost when it runs again.
     */
    public void setlist() {
        mdata = new ArrayList<>();
        // With empty js the list stays empty, for delete and save.
        if(js.isEmpty()){
            return;
        }
        try {
            Log.v("json:", js);
            JSONObject oo= new JSONObject(js);
            // The first set whose "ty" equals fty is used, and the loop breaks after it. When none
            // matches, the list stays empty and na1 keeps its previous value.
            for (int i = 0; i < oo.getJSONArray("sets").length(); i++) {
                JSONObject o=(JSONObject) oo.getJSONArray("sets").get(i);
                if(o.getInt("ty")==fty){
                    // This key becomes the JSON key for the list in getsave.
                    na1 = o.getString("petna");
                    //下拉
                    String[] sp = o.getString("selectpets").split(",");
                    //列表
                    String[] item = o.getString("petval").split(",");
                    //下拉设置
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item,sp);
                    sp1.setAdapter(adapter);
                    // An empty petval splits into one empty entry, and getsave stops at it.
                    for(int k=0;k<item.length;k++){
                        litem li = new litem(item[k]);
                        mdata.add(li);
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myadap = new myadapter(getActivity(), mdata);
        //保证刷新
        myadap.notifyDataSetChanged();
        lv.setAdapter(myadap);
    }
    class myadapter extends BaseAdapter {
        private LayoutInflater minflater;
        private List<litem> mdata;
        public myadapter(Context context, List<litem> data) {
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
                convertView = minflater.inflate(R.layout.pet_items, parent,false);
                viewitem=new Viewitem();
                viewitem.cap= convertView.findViewById(R.id.txt1);
                viewitem.ck=convertView.findViewById(R.id.ck1);
                convertView.setTag(viewitem);
            }else{
                viewitem=(Viewitem) convertView.getTag();
            }
            final litem item = mdata.get(position);
            viewitem.cap.setText(item.getcap());
            //复选
            if(viewitem.ck.getTag() !=item.getcap()){
                viewitem.ck.setTag(item.getcap());
                viewitem.ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.setck(isChecked);
                    }
                });
            }
            // The listener is attached first, so this call also writes the state back into
            // item.ck.
            viewitem.ck.setChecked(item.getck());
            return convertView;
        }
        private class Viewitem{
            TextView cap;
            CheckBox ck;
        }
    }
}
