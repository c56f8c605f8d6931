/*
 * Edits a list of coordinate entries for one settings group. Rows are loaded from a shared JSON
 * string; the user can add a row from a type, a level and an "x,y" text, delete the checked rows,
 * and broadcast the whole list on save. onCreateView wires the controls, and setlist, called from
 * onActivityCreated, reads the first "sets" element whose "ty" equals the constructor's type and
 * splits its "selectpets" into rows. Each row keeps display fields plus one comma-joined record
 * string, and getsave writes that record with a check flag. The add, delete and save handlers and
 * the adapter all work on the same list, and the check boxes write their state straight into it.
 */
package com.belrevik.yuncs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class frag_jyzy extends Fragment{
	/**本 frag对应的json字符串*/
    public static String js;
    
    /**
     * Same action as the other fragments use, so a single receiver gets saves from all of them.
     */
    public static final String RECEIVER_ACTION = "yxs_receiver_save";
    private int zone;
    private int fty;
    private List<litem> mdata;
	private myadapter myadap;
	public ListView lv;
	private CheckBox ck1;
	private Spinner sp1;
	private View vv;
	
	public json_config jc;
	
	public PopupWindow popupWindow=new PopupWindow();
	private String na1 = "";
	private String na2 = "";
	private String na3 = "";
	private String na4 = "";
	private String na5 = "";

    
    /**
     * fty chooses the "sets" element that setlist turns into rows.
     */
    public frag_jyzy(String js,int zone,int fty){
    	this.js = js;
    	this.zone   = zone;
    	this.fty    = fty;
    	Log.v("saodan:", js);
    }
    
    @Override
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // view_list_jyzy must hold the list, the coordinate field, the type and level spinners,
        // and the add, delete and save buttons looked up below.
        View v = inflater.inflate(R.layout.view_list_jyzy, container, false);
        vv = v;
        
        lv = v.findViewById(R.id.lv);
        
        
        Button savebt = v.findViewById(R.id.savebt);
        final EditText edzb = v.findViewById(R.id.ed_xy);
        Button delbt = v.findViewById(R.id.delbt);
        Button addbt = v.findViewById(R.id.addbt);
    	final Spinner sty = v.findViewById(R.id.sp_type);
        final Spinner slv = v.findViewById(R.id.sp_lv);

        
        addbt.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View view) {                                
            	// The level is the selected spinner row id plus 2, so the row with id 0 gives
            	// level 2.
            	long levelid = slv.getSelectedItemId()+2;
            	// The type text is the selected item's toString; it becomes the prefix of the row
            	// caption.
            	String ty = sty.getSelectedItem().toString();            	
            	
            	// checkzb shows its own toast on bad input, so the handler only returns.
            	if ( !checkzb(edzb.getText().toString()) ) return;
            	String zb = edzb.getText().toString();
            	// checkzb also accepts a full-width comma, so it is turned into an ASCII comma
            	// before splitting, and the spaces that checkzb trims are dropped.
            	zb = zb.replace("，", ",").replace(" ", "");
            	// checkzb has already required two integer parts, so zz[0] and zz[1] exist here.
            	String [] zz = zb.split(",");
            	// Example: type "A", id 0 and input "12，34" give "ALV:2,2,12,34,0", the same five
            	// fields as a loaded item's id.
            	String tmsg = ty+"LV:"+levelid+","+levelid + "," + zz[0] + "," + zz[1] + ","+0;
            	// 同一坐标不重复添加
            	for(int i=0;i<mdata.size();i++ ){
            		String sb2 = mdata.get(i).getsb2();
            		if ( sb2.equals(zz[0]+","+zz[1])){
            			Toast.makeText(getActivity(),"该坐标["+zz[0]+","+zz[1]+"]已经存在,不要重复添加!",Toast.LENGTH_SHORT).show();
            			return;            			
            		}
            	}
            	
                // The try is there because the litem constructor declares JSONException; any
                // exception here is ignored, and no row is added.
                try{
                	
                	
					litem ti = new litem(ty+"LV:"+levelid,String.valueOf(levelid),zz[0]+","+zz[1],"0",tmsg,false);
                	// New rows go to the top, unchecked, with star value "0"; notifyDataSetChanged
                	// redraws through the adapter, which shares mdata.
                	mdata.add(0,ti);
                	myadap.notifyDataSetChanged();
                }catch(Exception e){};
            }            
        });
        
        
        delbt.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View view) {                                
            	// Walking from the end means a removal only shifts rows already visited, so
            	// neighbouring checked rows are all removed: with rows 1 and 2 checked, row 2 goes
            	// first, then row 1, and none is skipped.
            	for(int i=mdata.size()-1;i>=0;i--){
                    if ( mdata.get(i).getck() == true ){
                    	mdata.remove(i);
                    }	                	
                }
                
                
                // One redraw after all the removals.
                myadap.notifyDataSetChanged();
                
                
                
            }            
        });
        
        savebt.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View view) {                                
            	
            	// Built at click time, so it includes the adds, deletes and ticks made since
            	// loading.
            	String tmsg = getsave();
            	Intent intent = new Intent(RECEIVER_ACTION);
            	intent.putExtra("save", tmsg);
                getActivity().sendBroadcast(intent);                
            	Toast.makeText(getActivity(),"保存设置",Toast.LENGTH_SHORT).show();	                 
            }            
        });
        
        
        
        
        
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);
          
          Log.v("produce:", "CALL setlist");
          
          // Here because the adapter needs getActivity(), and lv was set in onCreateView.
          setlist();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    /**
     * Every row up to the first empty caption becomes one object keyed "jiyi_id_" plus its index,
     * whose value is the row's record sb4 followed by its flag. The objects are joined by commas
     * in list order and wrapped as {"savelist":[...]}. Example: one checked row with record
     * "ALV:2,2,12,34,0" gives {"savelist":[{"jiyi_id_0":"ALV:2,2,12,34,0,-1"}]}; an empty list
     * gives {"savelist":[]}.
     */
    public String getsave(){
    	
        String tstr = "";
        for(int i=0;i<mdata.size();i++){
        	litem ti = mdata.get(i);
        	if ( ti.getcap().isEmpty()){
        		break;
        	}
        	// 勾选项记为 -1，未勾选为 0
        	String ck = "0";
        	if ( ti.getck() == true) ck = "-1";
        	if ( i==mdata.size()-1) tstr += "{\"jiyi_id_"+i+"\":\""+ti.getsb4()+","+ck +"\"}";
        	else tstr += "{\"jiyi_id_"+i+"\":\""+ti.getsb4()+","+ck +"\"},";
        }  
        
        // A trailing comma only remains when the walk stopped at an empty caption after writing a
        // row with a comma; cutting it keeps the array valid JSON.
        if ( tstr.length() >0 ){
        	if ( tstr.substring(tstr.length()-1).equals(",") ){
            	tstr = tstr.substring(0,tstr.length()-1);
            }
        }
        
        
        tstr = "{\"savelist\":["+tstr+"]}";
        return tstr;
    }
    
    
    public void setlist(){
		// A fresh list on each call; both branches rebuild the adapter around it, so add and
		// delete never work on a list other than the one shown.
		mdata = new ArrayList<litem>();
    	// With an empty js the list stays empty, but it gets its adapter for add, delete and save.
    	if ( js.isEmpty()){
    		lv.setAdapter(myadap = new myadapter(getActivity(), mdata));
    		return;
    	}
		
		JSONObject json;  
		try {
                Log.v("json:",""+js);
				json = new JSONObject(js);  
	            // Only the first set whose "ty" equals fty is read; if none matches, the list
	            // stays empty.
	            for (int i = 0; i < json.getJSONArray("sets").length(); i++){
	                JSONObject obj = (JSONObject) json.getJSONArray("sets").get(i);
	                if ( obj.getInt("ty") == fty ){
	                	na1 = obj.getString("petna");
	                	String savlist = obj.getString("selectpets");
	                	// Rows in "selectpets" are separated by "&".
	                	String[] tsv = savlist.split("&");
	                	
	                	// 每项以逗号分隔：名称,等级,星级,x,y,勾选
	    				for(int idx = 0;idx < tsv.length;idx++){
	    					// A blank piece ends the parsing, so with "a&&b" the entry b is
	    					// dropped; a trailing "&" leaves no piece, because split drops
	    					// trailing empty strings.
	    					if ( tsv[idx].trim().isEmpty() ) break;
	    					// Each entry needs at least six comma fields, and the sixth must be an
	    					// integer.
	    					String[] sl = tsv[idx].split(",");
	    					// The record reorders the fields to name, level, x, y, star, the order
	    					// addbt builds. Example: "A,2,1,12,34,5" gives record "A,2,12,34,1",
	    					// coordinate "12,34" and star "1", and the row is checked because 5 is
	    					// not 0.
	    					String id = sl[0] +","+sl[1]+","+sl[3]+","+sl[4]+","+sl[2];
	    					String zzb = sl[3]+","+sl[4];	    					
	    					boolean ck = false;
	    					// Any non-zero flag checks the row, so the -1 that getsave writes
	    					// loads back as checked.
	    					if ( Integer.parseInt(sl[5])!=0) ck= true;
	    					litem ti = new litem(sl[0],sl[1], zzb, sl[2], id, ck);
	    	            	mdata.add(ti);
	                	}
	                	break;	                	
	                }
	            }				
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		// Reached also after a JSONException, so rows parsed before it are kept and shown.
		myadap = new myadapter(getActivity(), mdata);
        myadap.notifyDataSetChanged();    	   
        lv.setAdapter(myadap);    	
    }
    
    /**
     * Accepts "x,y" split by one ASCII comma or, failing that, one full-width comma, and requires
     * both trimmed parts to parse as int. Each failure shows a toast and returns false, and the
     * parsed numbers are not kept. Example: " 12 , 34" passes, "12,34,56" fails the format check,
     * and "a,34" fails on x.
     */
    public Boolean checkzb(String str){
    	boolean  rt = true;
    	String    tmsg = "";
    	String[] sld = str.split(",");
    	if (sld.length != 2){
	    	// Only tried when the ASCII split does not give exactly two parts, so a text that
	    	// mixes both commas is judged by its ASCII one.
	    	sld = str.split("，");
	    	if ( sld.length != 2 ){
		    	tmsg = "格式错误！必须是 x,y 格式，只能有一个逗号";
                Toast.makeText(getActivity(), tmsg,Toast.LENGTH_SHORT).show();     
                return false;
	    	}
    	}
    	// Always true at this point, since each other case has returned.
    	if ( sld.length == 2 ){
    		String x = sld[0].trim();
    		String y = sld[1].trim();
    		try{
    			Integer.parseInt(x);
    		}catch(Exception e){
    			tmsg = "X坐标缺失，请输入有效数字";
    			Toast.makeText(getActivity(), tmsg,Toast.LENGTH_SHORT).show();     
                return false;
    		}
    		try{
    			Integer.parseInt(y);
    		}catch(Exception e){
    			tmsg = "y坐标缺失，请输入有效数字";
    			Toast.makeText(getActivity(), tmsg,Toast.LENGTH_SHORT).show();     
                return false;
    		}
    	}
    	return rt;
    }
    
    
    /**
     * Binds each litem to an item_jyzy row: caption, level, coordinate and star go into four text
     * views and the tick into ck, and views are recycled through a holder kept in the row's tag.
     */
    class myadapter extends BaseAdapter{  

        private LayoutInflater minflater;
        private List<litem> mdata;
        public myadapter(Context ct,List<litem> sd){
        	minflater = LayoutInflater.from(ct);
        	mdata = sd;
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
        public View getView(int position,View convertView,ViewGroup parent)
        {            
            Viewitem vi = null;
            if(convertView == null){
                vi = new Viewitem();
                convertView = minflater.inflate(R.layout.item_jyzy, parent, false);
                vi.cap = convertView.findViewById(R.id.v1);
                vi.sb1 = convertView.findViewById(R.id.v2);
                vi.sb2 = convertView.findViewById(R.id.v3);
                vi.sb3 = convertView.findViewById(R.id.v4);
                vi.ck = convertView.findViewById(R.id.ck);
                convertView.setTag(vi);
            }
            else
            {
                 vi = (Viewitem) convertView.getTag();
            }
            final litem item = mdata.get(position);            
                        
            vi.cap.setText(item.getcap());            
            vi.sb1.setText(item.getsb1());
            vi.sb2.setText(item.getsb2());
            vi.sb3.setText(item.getsb3());
            // 复用的行换了数据项时，重新绑定勾选监听
            if ( vi.ck.getTag() != item.getcap() ){
                vi.ck.setTag(item.getcap());
                vi.ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    	item.setck(isChecked);
                    }});
            }        
            // Set after the listener is bound, so any callback it fires writes the item's own
            // value back to that item.
            vi.ck.setChecked(item.getck());            
            return convertView;
        }     
        private class Viewitem{
        	TextView cap;
        	TextView sb1;
        	TextView sb2;
        	TextView sb3;
        	CheckBox ck;
        }
    }
    
    
    /**
     * One row: cap is the shown type and level, sb1 the level, sb2 the "x,y" coordinate, sb3 the
     * star value, sb4 the record that getsave writes, and ck the tick.
     */
    class litem{
    	private String cap;   	
    	private String sb1;
    	private String sb2;
    	private String sb3;
    	private String sb4;
    	private Boolean ck;
    	
    	public litem(){
    		
    	}; 
    	public litem(String cap,String sb1,String sb2,String sb3,String sb4,boolean ck) throws JSONException{
    		this.cap = cap; 
    		this.sb1 = sb1;
    		this.sb2 = sb2;
    		this.sb3 = sb3;
    		this.sb4 = sb4;
    		this.ck = ck;
    	}
    	public void setcap(String s){
    		this.cap = s;
    	}
    	public void setsb1(String s){
    		this.sb1 = s;
    	}
    	public void setsb2(String s){
    		this.sb2 = s;
    	}
    	public void setsb3(String s){
    		this.sb3 = s;
    	}
    	public void setsb4(String s){
    		this.sb4 = s;
    	}  
    	public void setck(Boolean ck){
    		this.ck = ck;
    	}
    	public String getsb1(){
    		return this.sb1;
    	}
    	public String getsb2(){
    		return this.sb2;
    	}
    	public String getsb3(){
    		return this.sb3;
    	}
    	public String getsb4(){
    		return this.sb4;
    	}
    	public String getcap(){
    		return this.cap;
    	}
    	public boolean getck(){
    		return this.ck;
    	}
    	
    }
}
