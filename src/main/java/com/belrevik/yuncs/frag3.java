/*
 * Shows a tappable list of commands read from a JSON array string, and sends the chosen one to the
 * host activity through the setcmd_send callback captured in onAttach. Each array entry gives the
 * row label in "na", the command number in "scmd" and, optionally, a "confirm" text that routes
 * the tap through a yes/no dialog first. setbutton fills the list from js and must run after
 * onCreateView, which creates lv. showpopu separately shows a small popup that closes itself after
 * five seconds.
 */
package com.belrevik.yuncs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class  frag3 extends Fragment {
    private CustomViewpager mvp;
    /**
     * Static, so every frag3 instance shares it; each constructor call replaces it, and setbutton
     * and the click handler both read whatever it holds at that moment.
     */
    public static String js;
    public setcmd_send msend;
    private int pos;
    public PopupWindow popupWindow;
    public  ListView lv;
    public  frag3(String js,CustomViewpager mvp,int pos){
        frag3.js=js;
        this.pos=pos;
        this.mvp=mvp;
    }
    public  interface setcmd_send{
        void setcmd(int cmd,String msg);
    }
    public  void showalert(String msg,final  int abcmd){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage(msg);
        // The button that sends the command is the negative one, labelled "是"; the positive "否"
        // button only closes the dialog.
        builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                msend.setcmd(abcmd,"确认成功");
            }
        });
        builder.setPositiveButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });
        builder.show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.viewpager3,container,false);
        lv=v.findViewById(R.id.lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stays 0 if parsing fails before "scmd" is read, so a bad entry still sends
                // command 0 with the row text.
                int acmd=0;
                String msgtxt;
                try {
                    // The array is parsed again on every tap, so a row position matches its entry
                    // only while js is the same string that setbutton last listed.
                    JSONArray ja=new JSONArray(js);
                    acmd=ja.getJSONObject(position).getInt("scmd");
                    // With a "confirm" text the command is sent only from the dialog, and the
                    // return skips the direct send below.
                    if (!ja.getJSONObject(position).isNull("confirm") ){
                        showalert(ja.getJSONObject(position).getString("confirm"),acmd);
                        return ;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Rows come from simple_list_item_1, so each row view is a TextView holding the
                // "na" label.
                msgtxt=((TextView)view).getText().toString();
                msend.setcmd(acmd,msgtxt);

            }
        });
        mvp.setObjectForPosition(v,pos);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // If the activity does not implement setcmd_send, the cast exception is caught and
            // msend stays null.
            msend=(setcmd_send)context;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public  void setbutton(){
        if (lv==null)return ;
        ArrayList<String> arrlist=new ArrayList<>();
        Log.v("frag3_info",js);
        try {
            JSONArray ja = new JSONArray(js);
            // An entry without "na" ends the loop there; labels read before it are still shown.
            for (int i=0;i<ja.length();i++){
                arrlist.add(ja.getJSONObject(i).getString("na"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayAdapter<String> arr2=new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1,arrlist);
        arr2.notifyDataSetChanged();
        lv.setAdapter(arr2);
    }
    /**
     * popupWindow is not assigned in this class, so a caller must set it first. The Handler binds
     * to the calling thread's looper, so this runs on the UI thread; the background is set after
     * showing, and update applies it to the open window.
     */
    public  void showpopu()
    {
        Log.v("width",this.getActivity().getWindowManager().getDefaultDisplay().getWidth()+","+this.getActivity().getWindowManager().getDefaultDisplay().getHeight());
        popupWindow.setHeight(200);
        popupWindow.setWidth(200);
        popupWindow.setFocusable(true);
        View vw= LayoutInflater.from(getActivity()).inflate(R.layout.popup,null);
        popupWindow.setContentView(vw);
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        //设置弹出窗体的背景
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.update();
        Handler popuph=new Handler();
        popuph.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.dismiss();
            }
        },5000);

    }

}
